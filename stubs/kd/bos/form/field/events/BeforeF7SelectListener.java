// Stand-in of the platform's listener called before a base-data editor opens or queries its picker.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
