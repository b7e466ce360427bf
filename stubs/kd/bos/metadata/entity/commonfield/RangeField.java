// Stand-in of the platform's range fields' shared part: the keys and names of the range's start and end fields.
package kd.bos.metadata.entity.commonfield;

abstract class RangeField extends Field<Object> {
    private String startDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldKey;
    private String endDateFieldName;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getStartDateFieldName() {
        return startDateFieldName;
    }

    public void setStartDateFieldName(String startDateFieldName) {
        this.startDateFieldName = startDateFieldName;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getEndDateFieldName() {
        return endDateFieldName;
    }

    public void setEndDateFieldName(String endDateFieldName) {
        this.endDateFieldName = endDateFieldName;
    }

    /** The suffix of the default start and end keys: "date" gives _startdate / _enddate. */
    protected abstract String rangeSuffix();

    /** Two nodes: the start and the end of the range (their own keys, else the field key with the suffix). */
    @Override
    public java.util.List<java.util.Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level, boolean isIncludeEntry) {
        java.util.List<java.util.Map<String, Object>> nodes = new java.util.ArrayList<>();
        if (isIncludeEntry || !isInEntry()) {
            String name = getName() == null ? getKey() : getName().toString();
            nodes.add(entityTreeNode(startDateFieldKey != null ? startDateFieldKey : getKey() + "_start" + rangeSuffix(),
                startDateFieldName != null ? startDateFieldName : name, this));
            nodes.add(entityTreeNode(endDateFieldKey != null ? endDateFieldKey : getKey() + "_end" + rangeSuffix(),
                endDateFieldName != null ? endDateFieldName : name, this));
        }
        return nodes;
    }
}
