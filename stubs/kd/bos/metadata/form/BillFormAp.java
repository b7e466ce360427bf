// Stand-in of the platform's BillFormAp root element.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp<Object> {
}
