// Stand-in of the platform's entry column element.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
