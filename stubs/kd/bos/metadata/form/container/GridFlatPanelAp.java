// Stand-in of the platform's flat panel element of a grid.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class GridFlatPanelAp extends ContainerAp<Object> {
}
