/*
 * Lets a user pick a layout for a designer property and sends the chosen layout number back to the
 * form that opened it. When the data is created, it takes the form number from the first entry of
 * the "context" custom parameter. It then queries bos_formmeta for the layouts that share that
 * form's master and have the requested model type, and fills one entry row per layout. For mobile
 * lists it shows mobile bill layouts instead. Clicking btnok returns the focused row's number
 * along with the itemId, metaType and propertyName it was given, then closes the view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LayoutSelectorPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String ENTRYKEY = "entryentity";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";
    private static final String BOS_FORMMETA = "bos_formmeta";

    @Override
    public void initialize() {
        // The listener is registered during initialization; without it, clicks on btnok never
        // reach click.
        Button btn = (Button) getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equalsIgnoreCase("btnok")) {
            closeAndReturn();
        }
    }

    private void closeAndReturn() {
        AbstractGrid grid = (AbstractGrid) getView().getControl("entryentity");
        // A negative focus row means no row is selected; nothing is returned and the view stays
        // open.
        int rowIndex = grid.getEntryState().getFocusRow();

        if (rowIndex >= 0) {
            String layoutNubmer = (String) getModel().getValue(NUMBER, rowIndex);
            Map<String, Object> para = new HashMap<String, Object>(16);
            // The three identifying parameters are sent back unchanged so the parent can tell
            // which item and property the value belongs to.
            para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
            para.put("value", layoutNubmer);
            getView().returnDataToParent(para);
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter param = getView().getFormShowParameter();
        String domainModelType = (String) param.getCustomParam("modelType");

        // Only the Key of the first context entry is used as the form number, so the context list
        // must hold at least one entry.
        List<Map<String, Object>> context = (List) getView().getFormShowParameter().getCustomParams().get("context");
        String key = (String) context.get(0).get("Key");

        List<Map<String, Object>> layouts = getBillLayoutWithoutExtByFormId(key, domainModelType);
        layouts = layouts == null ? new ArrayList<>() : layouts;

        String listType = (String) getView().getFormShowParameter().getCustomParams().get("_Type_");

        // For a mobile list, the layouts found with the passed model type are discarded and
        // replaced by those of model type MobileBillFormModel. Each id is added once, so an id
        // that appears twice in that result gives only one row.
        if ("MobileListFormAp".equals(listType)) {
            List<Map<String, Object>> mobileLayouts = getBillLayoutWithoutExtByFormId(key, "MobileBillFormModel");
            layouts.clear();
            if (null != mobileLayouts && !mobileLayouts.isEmpty()) {
                Set<String> existLayoutIds = new HashSet<>(16);
                for (Map<String, Object> layout : layouts) {
                    existLayoutIds.add((String) layout.get("id"));
                }
                for (Map<String, Object> layout : mobileLayouts) {
                    String id = (String) layout.get("id");
                    if (existLayoutIds.add(id)) {
                        layouts.add(layout);
                    }
                }
            }
        }

        // With no layouts, the entry keeps whatever rows it already had.
        if (layouts.isEmpty()) {
            return;
        }

        IDataModel model = this.getModel();
        model.getEntryEntity("entryentity").clear();
        // The rows are cleared and recreated in one batch, so row i matches the i-th layout.
        model.batchCreateNewEntryRow("entryentity", layouts.size());

        int i = 0;
        for (Map<String, Object> layout : layouts) {
            ILocaleString name = (ILocaleString) layout.get("name");
            Object number = layout.get("number");
            model.setValue(NUMBER, number, i);
            model.setValue("name", name.getLocaleValue(), i);
            // The row index is stored as entityid, and i advances only after it is read, so row 0
            // gets entityid 0, row 1 gets 1, and so on.
            model.setValue("entityid", i, i++);
        }
    }

    private List<Map<String, Object>> getBillLayoutWithoutExtByFormId(String formId, String domainModelType) {
        List<Map<String, Object>> layouts = new ArrayList<>(10);
        QFilter f = new QFilter(NUMBER, "=", formId);
        QFilter[] filters = {f};
        DynamicObject formData = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA,
                "id, number,name,basedatafield, masterid", filters);

        // When masterid is blank, the id referenced by basedatafield is used as the master
        // instead.
        String masterid = formData.getString("masterid");
        if (StringUtils.isBlank(masterid)) {
            masterid = formData.getDynamicObject("basedatafield").getString("id");
        }

        // Keeps forms that point at the same master through basedatafield but whose id differs
        // from it, that have the given model type, and whose type is not "2".
        filters = new QFilter[]{QFilter.of("id <> basedatafield").and(new QFilter("basedatafield", "=", masterid))
                .and(new QFilter("modeltype", "=", domainModelType)).and(new QFilter(TYPE, "!=", "2"))
        };

        DynamicObject[] formDatas = BusinessDataServiceHelper.load(BOS_FORMMETA, "id, number, name", filters);
        for (DynamicObject form : formDatas) {
            Map<String, Object> layout = new HashMap<>();
            layout.put("id", form.getString("id"));
            layout.put(NUMBER, form.getString(NUMBER));
            layout.put("name", form.get("name"));
            layouts.add(layout);
        }

        return layouts;
    }

}
