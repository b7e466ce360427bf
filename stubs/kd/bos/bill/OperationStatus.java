// Stand-in of the platform's bill status: a new record, or a loaded one to edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
