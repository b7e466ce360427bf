/*
 * Holds the lookup tables that ListFieldSync reads while reconciling list metadata: list item Id
 * to entity field Id for grid columns and for scheme filter fields, and list item Id to range
 * side. The constructor starts every collection empty, so syncing with a fresh instance changes
 * nothing. The getters return the live collections and the setters replace them whole, so a caller
 * can either fill the maps in place or swap them.
 */
package kd.bos.designer.batchedit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ListFieldSyncInfo {

    /**
     * Id -> FieldId
     */
    private Map<String, String> listGridFieldIdMap;

    /**
     * Id -> FieldId
     */
    private Map<String, String> listSchemeFilterFieldIdMap;

    /**
     * Id -> setType(start/end)
     */
    private Map<String, String> listRangeFieldIdMap;

    /**
     * 实体所有的字段id
     */
    private Set<String> fieldIds;

    public ListFieldSyncInfo() {
        listGridFieldIdMap = new HashMap<>(16);
        listSchemeFilterFieldIdMap = new HashMap<>(16);
        listRangeFieldIdMap = new HashMap<>(16);
        fieldIds = new HashSet<>(16);
    }

    public Map<String, String> getListGridFieldIdMap() {
        return listGridFieldIdMap;
    }

    public void setListGridFieldIdMap(Map<String, String> listGridFieldIdMap) {
        this.listGridFieldIdMap = listGridFieldIdMap;
    }

    public Map<String, String> getListSchemeFilterFieldIdMap() {
        return listSchemeFilterFieldIdMap;
    }

    public void setListSchemeFilterFieldIdMap(Map<String, String> listSchemeFilterFieldIdMap) {
        this.listSchemeFilterFieldIdMap = listSchemeFilterFieldIdMap;
    }

    public Map<String, String> getListRangeFieldIdMap() {
        return listRangeFieldIdMap;
    }

    public void setListRangeFieldIdMap(Map<String, String> listRangeFieldIdMap) {
        this.listRangeFieldIdMap = listRangeFieldIdMap;
    }

    public Set<String> getFieldIds() {
        return fieldIds;
    }

    public void setFieldIds(Set<String> fieldIds) {
        this.fieldIds = fieldIds;
    }
}
