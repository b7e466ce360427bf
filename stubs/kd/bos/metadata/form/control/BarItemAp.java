// Stand-in of the platform's toolbar item element.
package kd.bos.metadata.form.control;

public class BarItemAp extends ButtonAp<Object> {
}
