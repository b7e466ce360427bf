/*
 * Builds the default list-grid columns for one entity field from the tree nodes that the field
 * itself produces. For basedata and referenced-bill fields, buildListGridColumn keeps only the
 * node whose Id is the field key, a dot, and the display property. For other fields it keeps the
 * first node, plus the second one for date and time range fields. Results are appended to column,
 * so a second build call on the same instance adds duplicates, and getColumn returns the live
 * list.
 */
package kd.bos.designer.batchedit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.IChildElement;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.IRefBillField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

/**
 * <p>列表字段的构建</p>
 */
public class ListGridColumnBuilder {

    /**
     * 字段
     */
    private final Field<?> field;

    /**
     * 构建出来的列
     */
    private final List<Map<String, Object>> column;

    /**
     * 是否全量增加子节点
     */
    private boolean isAllNode = true;

    /**
     * 增加子节点的层级如果不是全量时
     */
    private int level = 3;

    /**
     * 增加是否包含分录下的字段
     */
    private boolean isIncludeEntry = false;

    public ListGridColumnBuilder(Field<?> field) {
        this.field = field;
        this.column = new ArrayList<>(10);
    }

    public List<Map<String, Object>> getColumn() {
        return column;
    }

    /**
     * Replaces the tree options; the one-argument constructor uses all nodes, level 3, and no
     * entry fields.
     */
    public ListGridColumnBuilder(Field<?> field,
                                 boolean isAllNode,
                                 int level,
                                 boolean isIncludeEntry) {
        this(field);
        this.isAllNode = isAllNode;
        this.level = level;
        this.isIncludeEntry = isIncludeEntry;
    }

    public void buildListGridColumn() {
        // IBasedataField is tested before IRefBillField, so a field implementing both takes the
        // basedata path.
        if (field instanceof IBasedataField) {
            List<Map<String, Object>> entityTreeNodes = ((IBasedataField) field).createEntityTreeNodes(isAllNode, level);
            // 基础资料字段特殊处理
            buildDefaultBaseDataColumn(entityTreeNodes);
        } else if (field instanceof IRefBillField) {
            List<Map<String, Object>> entityTreeNodes = ((IRefBillField) field).createEntityTreeNodes(isAllNode, level);
            // Every IRefBillField reaching this line is cast to RefBillField to read its display
            // property.
            String displayProp = ((RefBillField) field).getDisplayProp();
            buildDefaultColumn(entityTreeNodes, displayProp);
        } else {
            if (field != null) {
                // Any other non-null field must implement IChildElement; a null field produces no
                // columns.
                List<Map<String, Object>> entityTreeNodes = ((IChildElement) field).createEntityTreeNodes(isAllNode, level, isIncludeEntry);
                if (entityTreeNodes.size() > 0) {
                    // 放入默认列
                    column.add(entityTreeNodes.get(0));
                    // Range fields contribute their second node as well, when the tree has one.
                    if (field instanceof DateRangeField || field instanceof TimeRangeField) {
                        if (entityTreeNodes.size() > 1) {
                            // 日期类型或时间段类型，再次放入默认列
                            column.add(entityTreeNodes.get(1));
                        }
                    }
                }
            }
        }
    }


    /**
     * 构建基础资料默认字段
     */
    private void buildDefaultBaseDataColumn(List<Map<String, Object>> entityTreeNodes) {

        // Only these two classes supply a display property; for any other IBasedataField,
        // displayProp stays null and no column is added.
        String displayProp = null;
        if (field instanceof AbstractBasedataField) {
            displayProp = ((AbstractBasedataField) field).getDisplayProp();
        } else if (field instanceof MulBasedataField) {
            displayProp = ((MulBasedataField) field).getDisplayProp();
        }

        if (displayProp != null) {
            buildDefaultColumn(entityTreeNodes, displayProp);
        }
    }

    /**
     * 构建默认的字段
     */
    private void buildDefaultColumn(List<Map<String, Object>> entityTreeNodes, String displayProp) {
        // For example, key "customer" and display property "name" give "customer.name"; only the
        // first node with that Id is added, and if none matches, column stays empty.
        String columnField = field.getKey() + "." + displayProp;
        for (Map<String, Object> entityTreeNode : entityTreeNodes) {
            String id = (String) entityTreeNode.get("Id");
            if (id != null && id.equals(columnField)) {
                column.add(entityTreeNode);
                break;
            }
        }
    }
}
