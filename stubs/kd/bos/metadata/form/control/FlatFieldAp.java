// Stand-in of the platform's flat field control element.
package kd.bos.metadata.form.control;

public class FlatFieldAp extends FieldAp {
}
