// Stand-in of the platform's check-box group of common filter columns.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class CommonCheckBoxGroupFilterColumnAp extends ContainerAp<Object> {
}
