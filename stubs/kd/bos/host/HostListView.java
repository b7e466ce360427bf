// The stand-in host's list view: the rows of the bill's entity that pass the list's filters, and the rows the user selected.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class HostListView extends HostView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private List<String> filters = new ArrayList<>();

    public HostListView(FormShowParameter parameter, FormFile file, HostView parent) {
        super(parameter, file, parent, false);
    }

    public String getBillFormId() {
        return getFile().getBillFormId();
    }

    private FormFile billFile() {
        return FormFile.exists(getBillFormId()) ? FormFile.load(getBillFormId()) : null;
    }

    /** The entity of the bill the list shows. */
    @Override
    public String getEntityId() {
        FormFile bill = billFile();
        String entity = bill == null ? null : bill.getJson().getString("entity");
        return entity != null ? entity : getBillFormId();
    }

    /** Loads the rows again: the plug-ins set the filters and may give their own data provider. */
    public void refresh() {
        List<QFilter> qFilters = new ArrayList<>();
        SetFilterEvent filterEvent = new SetFilterEvent(this, qFilters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (Object p : new ArrayList<>(getPlugins())) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(filterEvent);
            }
        }
        for (Object p : new ArrayList<>(getPlugins())) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
            : new ListDataProvider();
        FormFile bill = billFile();
        DynamicObjectType type = bill != null ? bill.buildEntityType() : EntityMetadataCache.getDataEntityType(getEntityId());
        provider.setListType(type);
        provider.setQFilters(qFilters);
        rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        filters = new ArrayList<>();
        for (QFilter f : qFilters) {
            filters.add(f.toString());
        }
        selected.clear();
    }

    /** The user selects rows by index; the first is the current row. */
    public void selectRows(int[] indexes) {
        selected.clear();
        for (int i : indexes) {
            if (i < 0 || i >= rows.size()) {
                throw new IndexOutOfBoundsException("list row " + i + " of " + rows.size());
            }
            selected.add(i);
        }
    }

    /** The user double-clicks a row: it is selected, and its bill opens to edit. */
    public void openRow(int index) {
        selectRows(new int[] {index});
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(rows.get(index).getPkValue());
        p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        showForm(p);
    }

    private ListSelectedRow selectedRow(int index) {
        ListSelectedRow row = new ListSelectedRow(rows.get(index).getPkValue());
        String billNo = billNoField();
        row.setBillNo(billNo == null ? null : rows.get(index).getString(billNo));
        row.setRowKey(index);
        return row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection list = new ListSelectedRowCollection();
        for (int i : selected) {
            list.add(selectedRow(i));
        }
        return list;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selectedRow(selected.get(0));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<String> getFilters() {
        return filters;
    }

    /** The selected rows, as stored. */
    @Override
    List<DynamicObject> operationData() {
        List<DynamicObject> list = new ArrayList<>();
        for (int i : selected) {
            DynamicObject obj = Host.data().load(getEntityId(), rows.get(i).getPkValue());
            if (obj != null) {
                list.add(obj);
            }
        }
        return list;
    }

    /** The list's operations also run the operation plug-ins of its bill. */
    @Override
    List<String> opPlugins(com.alibaba.fastjson.JSONObject operation) {
        List<String> list = new ArrayList<>(getFile().getOpPlugins(operation));
        FormFile bill = billFile();
        if (bill != null) {
            list.addAll(bill.getOpPlugins(null));
        }
        return list;
    }

    @Override
    String billNoField() {
        FormFile bill = billFile();
        return bill == null ? null : bill.getBillNoField();
    }

    /** After an operation that wrote data, the list shows the rows again. */
    @Override
    void operationDone(String type, OperationResult result) {
        if (HostOperation.WRITES.contains(type)) {
            refresh();
        }
    }
}
