// The stand-in host's data model: one data entity of the form's type, with entry rows; a changed value fires propertyChanged.
package kd.bos.host;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class HostModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    private final HostView view;
    private final MainEntityType type;
    private final boolean open;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** open: a bare page's model, which takes any key it is given. */
    public HostModel(HostView view, MainEntityType type, boolean open) {
        this.view = view;
        this.type = type;
        this.open = open;
        this.dataEntity = new DynamicObject(type);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        String entry = entryOf(key);
        return entry == null ? null : entryType(entry).getProperty(key);
    }

    /** The entry that holds a field (the one the form file puts it in first), or null for a header field. */
    public String entryOf(String fieldKey) {
        String declared = view == null ? null : view.getFile().getEntryOfField(fieldKey);
        if (declared != null && type.getProperty(declared) instanceof EntryProp) {
            return declared;
        }
        if (type.getProperty(fieldKey) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp && entryType(p.getName()).getProperty(fieldKey) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObjectType entryType(String entryKey) {
        DynamicProperty p = type.getProperty(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        int row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject target = dataEntity;
        int row = -1;
        if (entry != null) {
            row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry);
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("row " + row + " of entry " + entry);
            }
            target = rows.get(row);
        }
        IDataEntityProperty prop = entry == null ? type.getProperty(key) : entryType(entry).getProperty(key);
        if (prop == null) {
            if (!open) {
                throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
            }
            prop = type.registerProperty(new FieldProp(key, Object.class, null));
        }
        Object newValue = convert(prop, value);
        Object oldValue = target.get(prop.getName());
        if (same(prop, oldValue, newValue)) {
            return;
        }
        target.set(prop.getName(), newValue);
        dataChanged = true;
        if (initDepth == 0) {
            view.firePropertyChanged(prop, new ChangeData(row, target, oldValue, newValue));
        }
    }

    private Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            if ("".equals(value.toString()) || "0".equals(value.toString())) {
                return null;
            }
            return Host.data().load(((BasedataProp) prop).getBaseEntityId(), value);
        }
        return prop instanceof FieldProp ? ((FieldProp) prop).convert(value) : value;
    }

    private static boolean same(IDataEntityProperty prop, Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
        if (view != null) {
            beginInit();
            try {
                for (Map.Entry<String, Integer> e : view.getFile().getDefaultRows().entrySet()) {
                    batchCreateNewEntryRow(e.getKey(), e.getValue());
                }
            } finally {
                endInit();
            }
        }
        dataChanged = false;
    }

    /** Fills the model from a stored row (bill opened with a primary key): header values and entry rows by key. */
    public void load(DynamicObject stored) {
        if (stored == null) {
            throw new IllegalArgumentException("no stored " + type.getName() + " to load");
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!stored.containsProperty(p.getName())) {
                continue;
            }
            Object v = stored.get(p.getName());
            if (p instanceof EntryProp && v instanceof java.util.Collection) {
                for (Object r : (java.util.Collection<?>) v) {
                    DynamicObject row = getEntryEntity(p.getName()).addNew();
                    for (DynamicProperty f : entryType(p.getName()).getProperties()) {
                        if (((DynamicObject) r).containsProperty(f.getName())) {
                            row.set(f.getName(), convert(f, ((DynamicObject) r).get(f.getName())));
                        }
                    }
                }
            } else {
                dataEntity.set(p.getName(), convert(p, v));
            }
        }
        dataEntity.getDataEntityState().setFromDatabase(true);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey) - 1);
    }

    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, kd.bos.entity.datamodel.TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            for (String field : setter.getFields()) {
                setValue(field, setter.getValue(field, i), rows[i]);
            }
        }
        return rows;
    }

    /** Inserts a row after the given row (before the first when it is negative), with its entry id; gives the new row's
     *  index. */
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType itemType = entryType(entryKey);
        DynamicObject row = new DynamicObject(itemType == null ? new DynamicObjectType(entryKey) : itemType);
        row.setParent(dataEntity);
        if (row.getDynamicObjectType().getProperty("id") != null) {
            row.set("id", Host.data().newId());
        }
        int at = Math.max(0, Math.min(rowIndex + 1, rows.size()));
        rows.add(at, row);
        renumber(rows);
        currentRows.put(entryKey, at);
        if (initDepth == 0 && view != null) {
            view.fireAfterAddRow((EntryProp) type.getProperty(entryKey), at, row);
        }
        return at;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            renumber(rows);
            int current = getEntryCurrentRowIndex(entryKey);
            if (current >= rows.size()) {
                currentRows.put(entryKey, rows.size() - 1);
            }
            view.fireAfterDeleteRow(entryKey, rowIndex, rows.size());
        }
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] rows = rowIndexes.clone();
        java.util.Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, rows[i]);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryRowCount(entryKey) > 0 ? 0 : -1;
        }
        return row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public void clearNoDataRow() {
        // the host creates no empty rows of its own
    }

    public void moveEntryRowUp(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex > 0 && rowIndex < rows.size()) {
            rows.add(rowIndex - 1, rows.remove(rowIndex));
            renumber(rows);
            view.followMovedRow(entryKey, rowIndex, rowIndex - 1);
        }
    }

    public void moveEntryRowDown(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size() - 1) {
            rows.add(rowIndex + 1, rows.remove(rowIndex));
            renumber(rows);
            view.followMovedRow(entryKey, rowIndex, rowIndex + 1);
        }
    }
}
