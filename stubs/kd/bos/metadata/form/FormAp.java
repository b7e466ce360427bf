// Stand-in of the platform's form root element.
package kd.bos.metadata.form;

public class FormAp<T> extends ContainerAp<T> {
}
