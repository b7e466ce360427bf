/*
 * Edits a form's list of form variables in an entry grid and hands the result back to the opening
 * designer page. afterCreateNewData fills the grid from the "value" custom parameter, a list of
 * maps keyed Number, Name, Value, Desc and Type. Clicking btnok runs returnData, which checks
 * every row and stops at the first failing rule. It then looks for duplicate codes. Only when
 * every check passes does it build the result through getVariableInfo and getAlias, return it to
 * the parent together with the caller's itemId, metaType and propertyName, and close the view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单设计器: 表单变量
 */
public class FormVariablePlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String VALUE = "value";
    private static final String ENTRYENTITY = "entryentity";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        if (BTN_OK.equals(key)) {
            this.returnData();
        }
    }

    /**
     * Checks each row's code, name and numeric value in row order and returns at the first
     * failure. Because of that early exit, duplicate codes are reported only once every row passes
     * the per-row checks. The parent receives data only when the grid is empty or every check
     * passes.
     */
    private void returnData() {
        Map<String, Object> para = new HashMap<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRYENTITY);
        // An empty grid is not an error. The parent still gets its identifying keys, but with null
        // value and alias, so the property is cleared.
        if (rows == null || rows.isEmpty()) {
            para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
            para.put("value", null);
            para.put("alias", null);
            this.getView().returnDataToParent(para);
            this.getView().close();
            return;
        }
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
            String number = row.getString("number");
            String name = row.getString("name");
            String value = row.getString("value");
            // Pattern.matches must match the whole code, so any character other than an ASCII
            // letter, digit or underscore rejects it.
            String regex = "[a-z0-9A-Z_]+";
            // 编码校验
            if (StringUtils.isBlank(number)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“编码”不能为空，请检查。", "FormVariablePlugin_1", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            } else if (!Pattern.matches(regex, number)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“编码”必须由字母、数字或下划线构成。", "FormVariablePlugin_2", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            } else if (number.startsWith("_") || number.endsWith("_")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“编码”不能以下划线开头或结尾。", "FormVariablePlugin_3", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            } else if (Character.isDigit(number.charAt(0))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“编码”必须以字母开头。", "FormVariablePlugin_4", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }

            // 名称校验
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行”名称“不能为空，请检查。", "FormVariablePlugin_5", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }

            // 属性类型为“数字”，则数值必须为一个有效的数字格式
            if (StringUtils.isNotBlank(value)) {
                String type = row.getString("type");
                if ("1".equals(type)) {
                    // Whole numbers are tried first and decimals second. "12" passes the int
                    // parse, "3.5" fails it but passes the double parse, and "abc" fails both.
                    // Unlike the other messages, this one does not name the row.
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        try {
                            Double.valueOf(Double.parseDouble(value));
                        } catch (NumberFormatException e2) {
                            this.getView().showErrorNotification(ResManager.loadKDString("输入的数值不是有效的数值格式，请确认。", "FormVariablePlugin_7", BOS_DESIGNER_PLUGIN));
                            return;
                        }
                    }
                }
            }

            // 按编码分组收集行, 校验编码是否重复
            List<DynamicObject> dys;
            // Rows are grouped by their exact code, so codes that differ only in letter case count
            // as different.
            if (map.containsKey(number)) {
                dys = map.get(number);
                dys.add(row);
            } else {
                dys = new ArrayList<>(10);
                dys.add(row);
                map.put(number, dys);
            }
        }

        StringBuilder tips = new StringBuilder();
        // Every code shared by more than one row adds one message listing those rows' seq values.
        // For example, rows with seq 2 and 5 both coded "a" give "2、5、", trimmed to "2、5".
        // Messages follow HashMap order, not row order.
        for (List<DynamicObject> dynamicObjects : map.values()) {
            if (dynamicObjects.size() > 1) {
                StringBuilder index = new StringBuilder();
                for (DynamicObject dyn : dynamicObjects) {
                    index.append(dyn.get("seq")).append("、");
                }
                tips.append(String.format(ResManager.loadKDString("第%s行”编码“重复", "FormVariablePlugin_6", BOS_DESIGNER_PLUGIN),
                    index.substring(0, index.length() - 1))).append("；");
            }
        }

        if (StringUtils.isNotBlank(tips)) {
            // Each duplicate message ends in "；", and the last one is swapped for "。" so the
            // combined text ends as a sentence.
            String error = tips.replace(tips.length() - 1, tips.length(), "。").toString();
            this.getView().showErrorNotification(error);
            return;
        }
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        // The value is the full variable list and the alias is the comma-joined names, both read
        // fresh from the grid.
        para.put("value", this.getVariableInfo());
        para.put("alias", this.getAlias());
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private Object getVariableInfo() {
        // Builds one map per row with capitalized keys, the same keys afterCreateNewData reads, so
        // a saved list loads back into the grid unchanged. An empty or missing grid gives an empty
        // list, not null.
        List<Map<String, Object>> list = new ArrayList<>(0);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        if (rows == null || rows.isEmpty()) {
            return list;
        }
        list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("Number", row.getString("number"));
            map.put("Value", row.getString("value"));
            map.put("Name", row.getString("name"));
            map.put("Desc", row.getString("desc"));
            map.put("Type", row.getString("type"));
            list.add(map);
        }

        return list;
    }

    private String getAlias() {
        // Joins every row's name with commas and removes the trailing comma. Names "A" and "B"
        // give "A,B," and then "A,B". An empty grid gives an empty string.
        StringBuilder alias = new StringBuilder();

        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRYENTITY);
        if (rows == null || rows.isEmpty()) {
            return alias.toString();
        }
        for (DynamicObject row : rows) {
            String name = row.getString("name");
            alias.append(name).append(",");
        }
        if (StringUtils.isNotBlank(alias)) {
            alias.deleteCharAt(alias.length() - 1);
        }
        return alias.toString();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a List parameter is loaded, and each element is assumed to be a map. Any other
        // value leaves the grid empty.
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        if (value instanceof List) {
            List<Map<String, Object>> variableRows = (List) value;
            if (variableRows.size() > 0) {
                IDataModel model = this.getModel();
                // New data starts with an empty grid, so the batch-created rows sit at indexes 0
                // to n-1. That lets each source map be written at its own index i.
                model.batchCreateNewEntryRow(ENTRYENTITY, variableRows.size());
                for (int i = 0; i < variableRows.size(); i++) {
                    Map<String, Object> row = variableRows.get(i);
                    model.setValue("number", row.get("Number"), i);
                    model.setValue("name", row.get("Name"), i);
                    model.setValue(VALUE, row.get("Value"), i);
                    model.setValue("desc", row.get("Desc"), i);
                    model.setValue("type", row.get("Type"), i);
                }
            }
        }
    }
}
