// Stand-in of the platform's padding of a control style.
package kd.bos.metadata.form;

public class Padding extends BoxSides {
}
