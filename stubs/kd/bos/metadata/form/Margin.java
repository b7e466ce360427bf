// Stand-in of the platform's margin of a control style.
package kd.bos.metadata.form;

public class Margin extends BoxSides {
}
