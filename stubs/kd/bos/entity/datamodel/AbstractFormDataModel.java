// Stand-in of the platform's form data model base.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Appends one entry row per row of the setter, filled with its values; gives the new rows' indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
