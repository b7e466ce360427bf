// Stand-in of the platform's confirm box kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
