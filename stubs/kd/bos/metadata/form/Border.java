// Stand-in of the platform's border of a control style.
package kd.bos.metadata.form;

public class Border extends BoxSides {
}
