// Stand-in of the platform's entry grid element: its columns are its items.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
}
