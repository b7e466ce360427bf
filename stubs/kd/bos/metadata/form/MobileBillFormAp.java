// Stand-in of the platform's mobile bill form root element.
package kd.bos.metadata.form;

public class MobileBillFormAp extends FormAp {
}
