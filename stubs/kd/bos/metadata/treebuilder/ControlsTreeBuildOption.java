// Stand-in of the platform's controls-tree options.
package kd.bos.metadata.treebuilder;

public class ControlsTreeBuildOption extends TreeBuildOption {
}
