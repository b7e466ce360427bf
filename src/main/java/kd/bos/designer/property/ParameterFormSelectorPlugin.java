/*
 * Lists parameter form designs from the metadata database so the designer can bind one to a form
 * property, and returns the chosen form number to the parent view. When data is created, the
 * "propertyName" custom parameter selects which ParameterFormModel subtype is queried. Each
 * result's number, localized name and model type are written into the "formlist" entry. The OK
 * button and a row double-click both go through returnData, which rejects a choice not related by
 * inheritance to the previously configured value; reset returns a null value instead. Every reply
 * echoes itemId, metaType and propertyName from the show parameters, so the parent can match it to
 * the property that opened the dialog.
 */
package kd.bos.designer.property;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterFormSelectorPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String ENTRY_KEY = "formlist";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String NUMBER = "number";
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";

    @Override
    public void initialize() {
        // OK and reset are handled in click; the grid row listener serves the double-click
        // shortcut.
        addClickListeners("btnok", "reset");
        AbstractGrid grid = (AbstractGrid) this.getControl("formlist");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        String propertyName = (String) this.getView().getFormShowParameter().getCustomParam(PROPERTY_NAME);
        // The left join on the locale table keeps forms that have no name in the current language;
        // their name is null and the number is shown instead. "WHERE 1=1" lets each branch below
        // append plain " and ..." conditions.
        StringBuilder sql = new StringBuilder("select a.FID, a.FNumber,b.FNAME, a.FMODELTYPE,a.FEntityId,a.FInheritPath "
                + "from T_META_FORMDESIGN a left join T_META_FORMDESIGN_L b on a.FID = b.FID and b.FLOCALEID = ?  "
                + " WHERE 1=1 ");

        // Each known property name limits the list to one ParameterFormModel subtype and drops
        // rows whose ftype is '2'. Any other property name appends nothing, so all form designs
        // are listed.
        if ("UserOption".equals(propertyName)) {
            sql.append(" and a.FMODELTYPE = 'ParameterFormModel_option' and ftype != '2' ");
        } else if ("ListUserOption".equals(propertyName)) {
            sql.append(" and a.FMODELTYPE = 'ParameterFormModel_listoption' and ftype != '2' ");
        } else if ("BillParameter".equals(propertyName)) {
            sql.append(" and a.FMODELTYPE = 'ParameterFormModel_bill' and ftype != '2' ");
        } else if ("BillTypePara".equals(propertyName)) {
            sql.append(" and a.FMODELTYPE = 'ParameterFormModel_billtype' and ftype != '2' ");
        } 

        List<Map<String, Object>> formList;
        try {
            // The single placeholder is bound to the current language code from Lang.get(). A
            // SQLException while reading rows is wrapped in a KDException. Any failure of the
            // whole query is wrapped again with the SQL text in the message.
            formList = DB.query(DBRoute.meta, sql.toString(), new SqlParameter[]{new SqlParameter(":FLOCALEID", Types.VARCHAR, Lang.get().toString())},
                    (rs) -> {
                        List<Map<String, Object>> list = new ArrayList<>();
                        try {
                            while (rs.next()) {
                                Map<String, Object> map = new HashMap<>();
                                // Columns are read by position in select order: id, number, name,
                                // model type, entity id, inherit path.
                                map.put("id", rs.getString(1));
                                String number = rs.getString(2);
                                String name = rs.getString(3);
                                map.put(ParameterFormSelectorPlugin.NUMBER, number);
                                // The name falls back to the number when the localized name is
                                // blank.
                                map.put("name", StringUtils.isNotBlank(name) ? name : number);
                                String modelType = rs.getString(4);
                                map.put("modelType", modelType);
                                map.put("entityid", rs.getString(5));
                                map.put("inheritpath", rs.getString(6));
                                list.add(map);
                            }
                            return list;
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                        }
                    });
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
        if (formList.size() > 0) {
            // 分录行数少于表单数时，扩展行
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(ENTRY_KEY);
            // Creates as many rows as the form count exceeds the current row count; for example, 4
            // forms and 0 rows give 4 new rows. Forms are then written into indexes 0 upward in
            // query order.
            if (formList.size() - count > 0) {
                model.batchCreateNewEntryRow(ENTRY_KEY, formList.size() - count);
            }

            int i = 0;
            for (Map<String, Object> form : formList) {
                model.setValue(ParameterFormSelectorPlugin.NUMBER, form.get(ParameterFormSelectorPlugin.NUMBER), i);
                model.setValue("name", form.get("name"), i);
                model.setValue("modeltype", form.get("modelType"), i);
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Reset sends the same identifying keys as a normal choice, but its "value" is null, so
        // the reply carries no form number.
        if ("btnok".equals(key)) {
            this.returnData();
        } else if ("reset".equals(key)) {
            Map<String, Object> para = new HashMap<>();
            para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
            para.put("value", null);

            this.getView().returnDataToParent(para);
            this.getView().close();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        this.returnData();
    }

    public void returnData() {
        // Uses the model's current row index, not grid focus. Both a non-empty entry and a
        // non-negative index are required.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
        if (this.getModel().getEntryRowCount(ENTRY_KEY) > 0 && row >= 0) {
            Map<String, Object> para = new HashMap<>();
            String value = (String) this.getModel().getValue(ParameterFormSelectorPlugin.NUMBER, row);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The "value" show parameter holds the form number configured before the dialog
            // opened. checkData compares it with the new choice; a mismatch blocks the return with
            // an error naming the old value.
            String lastValue = (String) customParams.get("value");

            if (!this.checkData(lastValue, value)) {
                String hint = ResManager.loadKDString("选择参数需要和原先配置参数（%s）是继承关系", "ParameterFormSelectorPlugin_2",
                        "bos-designer-plugin");
                this.getView().showErrorNotification(String.format(hint, lastValue));
                return;
            }
            para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
            para.put("value", value);
            this.getView().returnDataToParent(para);
            this.getView().close();
        } else {
            this.getView().showErrMessage(
                    ResManager.loadKDString("未选中行", "ParameterFormSelectorPlugin_0", "bos-designer-plugin"),
                    ResManager.loadKDString("请选择行", "ParameterFormSelectorPlugin_1", "bos-designer-plugin"));
        }

    }

    /**
     * Allows the choice when there is no previous value, when the value is unchanged, or when
     * bos_formmeta does not yield exactly two records for the two numbers. Otherwise each record's
     * chain is its inheritpath followed by its own id, or just the id when inheritpath is blank.
     * The longer chain must start with the shorter one: chains "A,B" and "A,B,C" pass, while "A,B"
     * and "A,D" fail.
     */
    private boolean checkData(String value, String selectNumber) {
        if (StringUtils.isBlank(value) || value.equals(selectNumber)) {
            return true;
        }
        List<String> numbers = new ArrayList<>(2);
        numbers.add(selectNumber);
        numbers.add(value);
        QFilter qFilter = new QFilter(ParameterFormSelectorPlugin.NUMBER, "in", numbers);
        DynamicObjectCollection data = QueryServiceHelper.query("bos_formmeta", "id,inheritpath", new QFilter[]{qFilter});
        if (data.size() != 2) {
            return true;
        }
        List<String> inheritPaths = new ArrayList<>(2);
        for (DynamicObject object : data) {
            String id = object.getString("id");
            String inheritPath = object.getString("inheritpath");
            if (StringUtils.isNotBlank(inheritPath)) {
                inheritPaths.add(inheritPath + "," + id);
            } else
                inheritPaths.add(id);
        }
        if (inheritPaths.size() != 2) {
            return true;
        }

        String inheritPath1 = inheritPaths.get(0);
        String inheritPath2 = inheritPaths.get(1);
        // 取长度较长路径来判断，长度较长路径的对象需要包含较短路径
        if (inheritPath1.length() > inheritPath2.length()) {
            return inheritPath1.startsWith(inheritPath2);
        } else
            return inheritPath2.startsWith(inheritPath1);
    }
}
