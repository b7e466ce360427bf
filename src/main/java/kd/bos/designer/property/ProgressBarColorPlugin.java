/*
 * Backs a dialog that edits a list of progress thresholds, each paired with a color from a fixed
 * palette, and hands the edited list back to the form that opened it. afterCreateNewData fills the
 * color combo from colorMap and loads any rows passed in the "value" custom parameter.
 * propertyChanged deletes a row as soon as its progress is not a positive number or repeats
 * another row. On OK, close validates the rows again, copies each row into a map, sorts the maps
 * by ascending progress, turns progress into a string and stamps each map with a type and an id
 * before returning them; Cancel just closes.
 */
package kd.bos.designer.property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ProgressBarColorPlugin extends AbstractPropertyPlugin implements ClickListener {

    public static final String ENTRYENTITY = "entryentity";

    public static final String PROGRESS = "progress";

    public static final String COLOR = "color";

    /**
     * Shared palette: each key is a localized color name followed by its hex code and becomes a
     * combo caption, and each value is the bare hex code stored in the row. Being a HashMap, it
     * gives the combo items no fixed order.
     */
    public static final Map<String, String> colorMap = new HashMap<>();

    public static final String BTNOK = "btnok";

    public static final String BTNCANCEK = "btncancel";

    private static final String TYPE = "_Type_";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    static {
        colorMap.put(String.format("%s #EC262D",
            ResManager.loadKDString("红", "ProgressBarColorPlugin_0", "bos-designer-plugin", new Object[0])), "#EC262D");
        colorMap.put(String.format("%s #FD8D10",
            ResManager.loadKDString("橙", "ProgressBarColorPlugin_1", "bos-designer-plugin", new Object[0])), "#FD8D10");
        colorMap.put(String.format("%s #1F6DED",
            ResManager.loadKDString("蓝", "ProgressBarColorPlugin_2", "bos-designer-plugin", new Object[0])), "#1F6DED");
        colorMap.put(String.format("%s #2FB163",
            ResManager.loadKDString("绿", "ProgressBarColorPlugin_3", "bos-designer-plugin", new Object[0])), "#2FB163");

    }

    @Override
    public void initialize() {
        // Both buttons are routed to click below; without this registration neither OK nor Cancel
        // would react.
        addClickListeners(new String[]{BTNOK, BTNCANCEK});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit comboEdit = (ComboEdit) getView().getControl(COLOR);
        comboEdit.setComboItems(createColorItemList());

        // "value" is expected to be a list of maps keyed by progress and color; anything else,
        // including null, leaves the list empty and keeps the default entry rows untouched.
        Object value = getView().getFormShowParameter().getCustomParam("value");
        List<Map<String, Object>> progressBarColorList = new ArrayList<>(0);
        if (value instanceof List) {
            progressBarColorList = (List<Map<String, Object>>) value;
        }
        if (!progressBarColorList.isEmpty()) {
            // Existing rows are cleared so the passed list replaces the default rows instead of
            // being appended; batchCreateNewEntryRow returns one row index per map, and rowKey[i]
            // pairs the i-th map with the i-th new row.
            getModel().deleteEntryData(ENTRYENTITY);
            int[] rowKey = getModel().batchCreateNewEntryRow(ENTRYENTITY, progressBarColorList.size());
            int i = 0;
            for (Map<String, Object> map : progressBarColorList) {
                int index = rowKey[i];
                getModel().setValue(PROGRESS, map.get(PROGRESS), index);
                getModel().setValue(COLOR, map.get(COLOR), index);
                getModel().setValue("trueid", map.get("id"), index);
                i++;
            }


            // The first row is selected both on the client control and in the server-side entry
            // state so the two agree; this happens only when rows were loaded.
            IClientViewProxy viewProxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
            viewProxy.invokeControlMethod("entryentity", "selectRows", new Object[]{0});

            viewProxy.getEntryState("entryentity").selectRow(0);
        }
    }

    /**
     * Builds one visible, enabled combo item per colorMap entry, with the key as caption and the
     * hex code as value, e.g. a color name plus "#EC262D" shown, "#EC262D" stored.
     */
    private List<ComboItem> createColorItemList() {
        List<ComboItem> items = new ArrayList<>(colorMap.size());
        for (Map.Entry<String, String> colorEntry : colorMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(colorEntry.getKey()));
            item.setValue(colorEntry.getValue());
            item.setImageKey("");
            item.setItemVisible(true);
            item.setDisable(false);
            items.add(item);
        }
        return items;
    }

    @Override
    public void click(EventObject e) {
        // After the base handling, the control key decides: OK validates and returns data through
        // close, Cancel closes without returning anything.
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        if (BTNOK.equals(key)) {
            close();
        } else if (BTNCANCEK.equals(key)) {
            getView().close();
        }
    }

    /**
     * A failed check returns early and leaves the dialog open, with the tip already shown by
     * checkData.
     */
    private void close() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        @SuppressWarnings("unchecked")
        List<DynamicObject> lstItem = (List<DynamicObject>)entryEntity;
        if (!checkData(lstItem)) {
            return;
        }

        // size is the number of properties of the entry row type, so every row map carries all row
        // fields, such as progress, color and trueid, under their property names.
        int size = entryEntity.getDynamicObjectType().getProperties().size();

        List<Map<String, Object>> progressColorList = new ArrayList<>(lstItem.size());
        for (DynamicObject dynamicObject : lstItem) {
            Map<String, Object> map = new HashMap<>(size);

            Object progressVal = dynamicObject.get("progress");
            // Rows with a progress not greater than zero are dropped; a progress that is not a
            // BigDecimal is kept.
            if(progressVal instanceof BigDecimal) {
                if(((BigDecimal)progressVal).compareTo(BigDecimal.ZERO)<=0) {
                    continue;
                }
            }

            for (int i = 0; i < size; i++) {
                String propName = ((IDataEntityProperty) entryEntity.getDynamicObjectType().getProperties().get(i)).getName();
                Object obj = dynamicObject.get(propName);
                map.put(propName, obj);
            }

            progressColorList.add(map);
        }

        // Sorting needs progress still as BigDecimal, and the next loop turns it into a string, so
        // swapping these two steps would make the comparator throw a ClassCastException. Example:
        // rows with progress 30 and 10 come out as "10" then "30".
        sort(progressColorList);

        for (Map<String, Object> stringObjectMap : progressColorList) {
            Object o = stringObjectMap.get("progress");
            if (o != null) {
                stringObjectMap.put("progress", o.toString());
            }
        }

        // An existing trueid is reused as id, so a row keeps its identity across edits; a blank
        // one gets a fresh Uuid16 value.
        for (Map<String, Object> map : progressColorList) {
            String trueId = (String) map.get("trueid");
            String id;
            if (StringUtils.isBlank(trueId)) {
                id = Uuid16.create().toString();
            } else {
                id = trueId;
            }
            map.put(TYPE, "ProgressBarColor");
            map.put("id", id);
        }

        // The parent receives a one-element list whose map echoes itemId, metaType and
        // propertyName from the custom parameters and carries the sorted rows under "value".
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", progressColorList);

        List<Map<String, Object>> paras = new ArrayList<>();
        paras.add(para);

        getView().returnDataToParent(paras);
        getView().close();
    }

    /**
     * Stops at the first failing row and shows a tip: progress not greater than zero, a progress
     * already seen in an earlier row, or a null or empty color. A progress that is not a
     * BigDecimal skips both progress checks. The HashSet compares with equals, so 10 and 10.0
     * count as different here, although compareTo treats them as equal.
     */
    private boolean checkData(List<DynamicObject> items) {
        Set<BigDecimal> progressSet = new HashSet<>();
        for (DynamicObject item : items) {
            Object progress = item.get("progress");
            Object color = item.get("color");
            if (progress instanceof BigDecimal) {

                if(((BigDecimal)progress).compareTo(BigDecimal.ZERO)<=0) {
                    getView().showTipNotification(ResManager.loadKDString("进度值必须大于0。", "ProgressBarColorPlugin_7", "bos-designer-plugin", new Object[0]));
                    return false;
                }

                if (!progressSet.add((BigDecimal) progress)) {
                    getView().showTipNotification(ResManager.loadKDString("进度值不能重复。", "ProgressBarColorPlugin_9", "bos-designer-plugin", new Object[0]));
                    return false;
                }
            }
            if (null == color || (color instanceof String && ((String) color).length() == 0)) {
                getView().showTipNotification(ResManager.loadKDString("色值不能为空。", "ProgressBarColorPlugin_8", "bos-designer-plugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        // Only progress edits are checked; color changes pass straight through.
        if (PROGRESS.equals(name)) {

            // Only the first change in the change set is examined.
            ChangeData changeData = e.getChangeSet()[0];

            int rowIndex = changeData.getRowIndex();

            // A rejected value deletes the whole edited row rather than restoring the old value; a
            // cleared cell is null and so also fails this instanceof test.
            if(!(changeData.getNewValue() instanceof BigDecimal)){
                getView().showTipNotification(ResManager.loadKDString("输入类型错误", "ProgressBarColorPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]));
                getModel().deleteEntryRow(ENTRYENTITY, rowIndex);
                return;
            } else {
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();

                if(newValue == null || newValue.compareTo(BigDecimal.ZERO) <= 0){
                    getView().showTipNotification(ResManager.loadKDString("输入数值必须大于0", "ProgressBarColorPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
                    getModel().deleteEntryRow(ENTRYENTITY, rowIndex);
                    return;
                }

                // Every other row is compared with compareTo, so 10 and 10.00 count as duplicates
                // here, unlike in checkData's set.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);

                boolean hasSameProgress = false;
                for(int i=0;i<entryEntity.size();i++){
                    if(i==rowIndex){
                        // skip the row being edited
                        continue;
                    }
                    if(newValue.compareTo((BigDecimal)(entryEntity.get(i).getBigDecimal("progress")))==0){
                        hasSameProgress = true;
                        break;
                    }
                }

                if(hasSameProgress){
                    getView().showTipNotification(ResManager.loadKDString("不能输入重复的数值", "ProgressBarColorPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]));
                    getModel().deleteEntryRow(ENTRYENTITY, rowIndex);
                    return;
                }

            }
        }
    }

    /**
     * Sorts in place by ascending progress; every map must hold a non-null BigDecimal under
     * "progress", otherwise the comparator throws.
     */
    public void sort(List<Map<String, Object>> list) {

        list.sort((o1, o2) -> {
            BigDecimal bigDecimal1 = (BigDecimal) o1.get("progress");
            BigDecimal bigDecimal2 = (BigDecimal) o2.get("progress");
            return bigDecimal1.compareTo(bigDecimal2);
        });

    }

}
