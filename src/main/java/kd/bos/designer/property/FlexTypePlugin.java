/*
 * Offers the flex-field types stored in bos_flex for selection and returns the chosen one to the
 * parent form. A static map read from the system property "flextype.cloud.config" limits which
 * types each cloud may use; it is read once when the class loads and read again whenever that
 * configuration changes. afterBindData filters the loaded types, adds the rows to both the model
 * and the client grid, and selects the row matching the incoming "value". Confirming (button or
 * row double-click) returns the first selected row as Id and name.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ConfigurationUtil;

public class FlexTypePlugin extends AbstractFormPlugin implements RowClickEventListener {

    public static final String ENTRYENTITY = "entryentity";

    public static final String ID = "id";

    public static final String NAME = "name";

    private static final String BTN_OK = "btnok";

     /**
      * key：弹性域ID，value：允许的云列表
      */
    private static Map<String, List<String>> flexTypeCloudConfig;

    static {
        readFlexTypeCloudConfig();
        ConfigurationUtil.observeChange("flextype.cloud.config", (s, s2) -> readFlexTypeCloudConfig());
    }

    private static void readFlexTypeCloudConfig() {
    	String cacheBlackList = System.getProperty("flextype.cloud.config");
        // The property holds JSON for a map from type Id to cloud numbers; a blank value leaves
        // the map empty, and then no filtering takes place.
        if (StringUtils.isNotBlank(cacheBlackList)) {
            flexTypeCloudConfig = (Map) SerializationUtils.fromJsonString(cacheBlackList, Map.class);
        } else {
            flexTypeCloudConfig = new HashMap<>();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            returnData();
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        returnData();
    }

    private void returnData() {
        EntryGrid grid = this.getControl(ENTRYENTITY);
        // Only rows[0] is used, even when several rows are selected.
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择弹性域类型。","FlexTypePlugin_0","bos-designer-plugin",new Object[0]));
            return;
        }
        DynamicObject selectedData = getModel().getEntryRowEntity(ENTRYENTITY, rows[0]);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> map = new HashMap<>(5);
        map.put("itemId", params.get("itemId"));
        map.put("propertyName", params.get("propertyName"));
        map.put("metaType", params.get("metaType"));
        map.put("alias", selectedData.get(NAME));
        map.put("value", selectedData.get(ID));
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(map);
        // The parent gets a list with a single map, where alias is the type's name and value is
        // its Id.
        this.getView().returnDataToParent(list);
        this.getView().close();
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject[] list = BusinessDataServiceHelper.load("bos_flex", "id,name", new QFilter[0], "id asc");
        // With no types loaded, the grid is left empty and no default row is selected.
        if(list==null||list.length==0) {return;}
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object appId = params.get("bizappid");
        String cloudName = null;
        // Without a "bizappid" parameter, or when that app is not found, cloudName stays null.
        if (appId != null) {
            // 获取当前应用的云
            DynamicObject cloud = BusinessDataServiceHelper.loadSingle(appId.toString(), "bos_devportal_bizapp", "bizcloud");
            if (cloud != null) {
                cloudName = cloud.getDynamicObject("bizcloud").getString("number");
            }
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        // 根据配置校验弹性域是否允许使用
        for (DynamicObject data : list) {
            String id = data.getString("id");
            // With a non-empty configuration, only types listed in it whose cloud list includes
            // the current cloud are kept; unlisted types are hidden. For example, with the
            // configuration {"F1":["c1"]} and cloud "c1", F1 is shown and F2 is hidden. If
            // cloudName is null, nothing is shown.
            if (flexTypeCloudConfig != null && flexTypeCloudConfig.size() > 0) {
                if (flexTypeCloudConfig.containsKey(id)) {
                    List<String> typeClouds = flexTypeCloudConfig.get(id);
                    if (typeClouds != null && typeClouds.size() > 0 && cloudName != null && typeClouds.contains(cloudName)) {
                        dynamicObjectList.add(data);
                    }
                }
            } else {
                dynamicObjectList.add(data);
            }
        }

        // 缺省选中行
        Object defaultValue = params.get("value");
        // 分录控件
        EntryGrid grid = this.getControl(ENTRYENTITY);
        // 客户端视图代理
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        // 批量新增分录行
        int size = dynamicObjectList.size();
        // Rows are created in the model in one batch, and each is also pushed to the client with
        // appendRow.
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
        // 缺省选中行索引，-1 表示未找到
        int selectedRowIndex = -1;
        for (int i = 0; i < size; i++) {
            int rowIndex = rows[i];
            DynamicObject data = dynamicObjectList.get(i);
            if (defaultValue != null) {
                String id = data.getString(ID);
                // If several Ids matched, the last one would win; the Id is compared as a string
                // with the incoming default value.
                if (id.equals(defaultValue.toString())) {
                    selectedRowIndex = rowIndex;
                }
            }
            DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
            rowObj.set(ID, data.get(ID));
            rowObj.set(NAME, data.get(NAME));
            BindingContext bindCtx = new BindingContext(rowObj.getDataEntityType(), rowObj, rowIndex);
            List<Object> rowValues = grid.getRowBindValue(bindCtx);
            viewProxy.appendRow(grid.getKey(), rowValues);
        }
        // The value -1 means the incoming value is absent or matched no row shown after filtering,
        // and in that case nothing is selected.
        if (selectedRowIndex != -1) {
            EntryGrid flexEntry = this.getControl(ENTRYENTITY);
            flexEntry.selectRows(selectedRowIndex);
        }
    }

}
