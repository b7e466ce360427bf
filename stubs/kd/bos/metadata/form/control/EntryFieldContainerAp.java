// Stand-in of the platform's EntryFieldContainerAp element of an entry grid: a container of entry columns.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldContainerAp extends ContainerAp<Object> {
}
