// Stand-in of the platform's filter builder input: the entity type and the condition, and how to build.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private boolean checkInput;
    private boolean needParseBaseDataIds;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public FilterBuilderParameter setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
        return this;
    }

    public FilterBuilderParameter setNeedParseBaseDataIds(boolean needParseBaseDataIds) {
        this.needParseBaseDataIds = needParseBaseDataIds;
        return this;
    }
}
