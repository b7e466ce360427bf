// Stand-in of the platform's list column element, bound to a list field.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Object> {
    private String listFieldId;
    private int fieldFontSize;
    private String fieldForeColor;
    private boolean showTitle = true;
    private boolean autoTextWrap;

    private String order;

    /** The column's sort order (a SortType name). */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(String listFieldId) {
        this.listFieldId = listFieldId;
    }

    public int getFieldFontSize() {
        return fieldFontSize;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public String getFieldForeColor() {
        return fieldForeColor;
    }

    public void setFieldForeColor(String fieldForeColor) {
        this.fieldForeColor = fieldForeColor;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isAutoTextWrap() {
        return autoTextWrap;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    private String dataType;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    private String columnOrderAndFilter;

    /** How the column sorts and filters: 0 both, 1 neither, 2 sort only, 3 filter only. */
    public String getColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    public void setColumnOrderAndFilter(String columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    /** Binds the column to an entity tree node dragged onto the list: its field path. */
    public void setProperties(java.util.Map<String, Object> item) {
        Object id = item.get("Id");
        setListFieldId(id == null ? null : id.toString());
    }
}
