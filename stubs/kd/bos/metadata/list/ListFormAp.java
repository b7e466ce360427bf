// Stand-in of the platform's list form root element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class ListFormAp extends FormAp {
}
