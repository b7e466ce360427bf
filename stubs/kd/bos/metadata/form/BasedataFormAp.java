// Stand-in of the platform's base-data form root element, a bill form root.
package kd.bos.metadata.form;

public class BasedataFormAp extends BillFormAp {
}
