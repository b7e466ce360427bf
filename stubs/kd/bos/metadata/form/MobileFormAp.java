// Stand-in of the platform's MobileFormAp root element.
package kd.bos.metadata.form;

public class MobileFormAp extends FormAp {
}
