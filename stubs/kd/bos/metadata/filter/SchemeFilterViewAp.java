// Stand-in of the platform's scheme filter container element.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class SchemeFilterViewAp extends ContainerAp<Object> {
}
