// Stand-in of the platform's sort setting of a list field.
package kd.bos.list;

public class FieldSort {
    private String fieldName;
    private String sortType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
