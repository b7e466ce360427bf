// The stand-in host's list view: the rows of the bill's entity that pass the list's filters, and the rows the user selected.
// A form file's "list" {"tree", "toolbar", "columns"} adds a tree beside the list (built in initializeTree, a node click
// builds the node's filter and lists the rows anew), the toolbar whose items the list plug-ins hear, and the columns.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

public class HostListView extends HostView implements IListView, kd.bos.mvc.list.ListView, kd.bos.list.ITreeListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private List<String> filters = new ArrayList<>();
    private final TreeModel treeModel = new TreeModel();
    private List<QFilter> treeFilters = new ArrayList<>();
    private QFilter listFilter;
    private final List<String> columns = new ArrayList<>();
    private final Map<String, Object> comboItems = new LinkedHashMap<>();
    /** The entry primary key of each row of an entry-level list ("list": {"entry"}). */
    private final List<Object> entryPks = new ArrayList<>();
    /** The filters the user chose in the list's filter panel. */
    private final List<QFilter> userFilters = new ArrayList<>();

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

    /** Loads the rows again: the show parameter's, the tree node's and the list's filters; the plug-ins set the filters
     *  (their custom filters join them) and may give their own data provider. */
    public void refresh() {
        List<QFilter> qFilters = new ArrayList<>();
        if (getFormShowParameter() instanceof kd.bos.list.ListShowParameter) {
            qFilters.addAll(((kd.bos.list.ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        qFilters.addAll(treeFilters);
        if (listFilter != null) {
            qFilters.add(listFilter);
        }
        qFilters.addAll(userFilters);
        SetFilterEvent filterEvent = new SetFilterEvent(this, qFilters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (Object p : new ArrayList<>(getPlugins())) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(filterEvent);
            }
        }
        for (QFilter f : filterEvent.getCustomQFilters()) {
            if (!qFilters.contains(f)) {
                qFilters.add(f);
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
        String entry = listDef().getString("entry");
        rows = entry != null ? entryRows(type, entry, qFilters) : new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        filters = new ArrayList<>();
        for (QFilter f : qFilters) {
            filters.add(f.toString());
        }
        selected.clear();
    }

    /** The rows of an entry-level list: one per entry row of the stored bills that pass the filters (tested on the
     *  bill holding that entry row alone), with the bill's header fields and the entry row's fields as "entry.field". */
    private List<DynamicObject> entryRows(DynamicObjectType type, String entry, List<QFilter> qFilters) {
        List<DynamicObject> list = new ArrayList<>();
        entryPks.clear();
        DynamicObjectType entryType = type.getProperty(entry) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
            ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) type.getProperty(entry)).getDynamicCollectionItemPropertyType()
            : null;
        for (DynamicObject bill : Host.data().query(getEntityId())) {
            if (!bill.containsProperty(entry)) {
                continue;
            }
            for (DynamicObject item : bill.getDynamicObjectCollection(entry)) {
                DynamicObject one = DataStore.copy(bill);
                one.getDynamicObjectCollection(entry).removeIf(r -> !java.util.Objects.equals(r.getPkValue(), item.getPkValue()));
                if (!QFilter.testAll(one, qFilters.toArray(new QFilter[0]))) {
                    continue;
                }
                DynamicObject row = new DynamicObject(type);
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : type.getProperties()) {
                    if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                        row.set(p.getName(), listValue(p, bill.containsProperty(p.getName()) ? bill.get(p.getName()) : null));
                    }
                }
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : entryType == null
                        ? new ArrayList<kd.bos.dataentity.metadata.dynamicobject.DynamicProperty>() : entryType.getProperties()) {
                    row.set(entry + "." + p.getName(), listValue(p, item.containsProperty(p.getName()) ? item.get(p.getName()) : null));
                }
                list.add(row);
                entryPks.add(row.get(entry + ".id"));
            }
        }
        return list;
    }

    /** A stored value as the list's field holds it (of the field's type). */
    private static Object listValue(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p, Object v) {
        return p instanceof kd.bos.entity.property.FieldProp ? ((kd.bos.entity.property.FieldProp) p).convert(v) : v;
    }

    /** The user filters the list: the filters go to the plug-ins' setFilter and the list shows its rows again. */
    public void filter(List<QFilter> filters) {
        userFilters.clear();
        userFilters.addAll(filters);
        refresh();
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

    /** The user double-clicks a row: it is selected, the plug-ins hear it, and unless one cancels, its bill opens to edit. */
    public void openRow(int index) {
        selectRows(new int[] {index});
        kd.bos.list.events.ListRowClickEvent click = new kd.bos.list.events.ListRowClickEvent(this, index);
        forEachList(p -> p.listRowDoubleClick(click));
        if (click.isCancel()) {
            return;
        }
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(rows.get(index).getPkValue());
        p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        kd.bos.list.events.BeforeShowBillFormEvent before = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        forEachList(l -> l.beforeShowBill(before));
        showForm(p);
    }

    private ListSelectedRow selectedRow(int index) {
        ListSelectedRow row = new ListSelectedRow(rows.get(index).getPkValue());
        String billNo = billNoField();
        row.setBillNo(billNo == null ? null : rows.get(index).getString(billNo));
        row.setRowKey(index);
        row.setEntryPrimaryKeyValue(index < entryPks.size() ? entryPks.get(index) : null);
        DynamicObject obj = rows.get(index);
        row.setNumber(obj.containsProperty("number") ? obj.getString("number") : null);
        row.setName(obj.containsProperty("name") ? obj.getString("name") : null);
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

    /** A click on a row's hyperlink cell: the row is selected and the plug-ins hear it. */
    public void hyperLinkClick(String fieldName, int index) {
        selectRows(new int[] {index});
        kd.bos.form.events.HyperLinkClickArgs click = new kd.bos.form.events.HyperLinkClickArgs(this, fieldName, index);
        forEachList(p -> p.billListHyperLinkClick(click));
    }

    /** The list's own filter (BillList.setFilter): the rows are listed anew. */
    public void setListFilter(QFilter filter) {
        listFilter = filter;
        refresh();
    }

    public kd.bos.entity.datamodel.IDataModel getListModel() {
        return getModel();
    }

    public kd.bos.list.ITreeModel getTreeModel() {
        return treeModel;
    }

    public kd.bos.form.control.TreeView getTreeView() {
        String tree = listDef().getString("tree");
        return tree == null ? null : getControl(tree);
    }

    public List<String> getColumns() {
        return columns;
    }

    public Map<String, Object> getComboItems() {
        return comboItems;
    }

    private com.alibaba.fastjson.JSONObject listDef() {
        com.alibaba.fastjson.JSONObject def = getFile().getJson().getJSONObject("list");
        return def == null ? new com.alibaba.fastjson.JSONObject() : def;
    }

    private void forEachList(java.util.function.Consumer<IListPlugin> call) {
        for (Object p : new ArrayList<>(getPlugins())) {
            if (p instanceof IListPlugin) {
                call.accept((IListPlugin) p);
            }
        }
    }

    @Override
    public void newRequest() {
        super.newRequest();
        kd.bos.form.control.TreeView tree = getTreeView();
        if (tree != null) {
            tree.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
                public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
                    nodeClicked(e);
                }
            });
        }
        Object toolbar = listDef().getString("toolbar") == null ? null : getControl(listDef().getString("toolbar"));
        if (toolbar instanceof kd.bos.form.control.Toolbar) {
            for (Object p : getPlugins()) {
                if (p instanceof kd.bos.form.control.events.ItemClickListener && p instanceof IListPlugin) {
                    ((kd.bos.form.control.Toolbar) toolbar).addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                }
            }
        }
    }

    /** Opening: the plug-ins may replace the entity type and the columns, and build the tree. */
    public void openList() {
        kd.bos.entity.MainEntityType type;
        try {
            type = EntityTypes.byNumber(getEntityId());
        } catch (IllegalArgumentException e) {
            type = (kd.bos.entity.MainEntityType) Host.data().type(getEntityId());
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(type);
        forEachList(p -> p.billListGetEntityType(typeArgs));
        kd.bos.entity.MainEntityType shown = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : type;
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : shown.getProperties()) {
            if (p instanceof kd.bos.entity.property.ComboProp) {
                List<String> values = new ArrayList<>();
                for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) p).getComboItems()) {
                    values.add(item.getValue());
                }
                comboItems.put(p.getName(), values);
            }
        }
        List<kd.bos.list.IListColumn> listColumns = new ArrayList<>();
        if (listDef().getJSONArray("columns") != null) {
            for (Object c : listDef().getJSONArray("columns")) {
                listColumns.add(new kd.bos.list.ListColumn(c.toString()));
            }
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs columnArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, listColumns);
        forEachList(p -> p.beforeCreateListColumns(columnArgs));
        for (kd.bos.list.IListColumn c : columnArgs.getListColumns()) {
            columns.add(c.getListFieldKey());
        }
        kd.bos.form.control.TreeView tree = getTreeView();
        if (tree != null) {
            for (Object p : getPlugins()) {
                if (p instanceof kd.bos.list.plugin.ITreeListPlugin) {
                    ((kd.bos.list.plugin.ITreeListPlugin) p).initializeTree(new java.util.EventObject(this));
                }
            }
            tree.deleteAllNodes();
            tree.addNode(treeModel.getRoot());
            Object current = treeModel.getCurrentNodeId();
            kd.bos.entity.tree.TreeNode node = current == null ? null : tree.findNode(current.toString());
            if (node != null) {
                tree.focusNode(node);
            }
        }
    }

    /** A click on a tree node: the plug-ins build the node's filter, the rows are listed anew, then the plug-ins hear it. */
    private void nodeClicked(kd.bos.form.control.events.TreeNodeEvent e) {
        kd.bos.list.events.BuildTreeListFilterEvent build = new kd.bos.list.events.BuildTreeListFilterEvent(this, e.getNodeId());
        for (Object p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.ITreeListPlugin) {
                ((kd.bos.list.plugin.ITreeListPlugin) p).buildTreeListFilter(build);
            }
        }
        treeFilters = new ArrayList<>(build.getQFilters());
        treeModel.setCurrentNodeId(e.getNodeId());
        refresh();
        for (Object p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.ITreeListPlugin) {
                ((kd.bos.list.plugin.ITreeListPlugin) p).treeNodeClick(e);
            }
        }
    }

    /** The tree list's model: root node and current node, kept by the view. */
    private static class TreeModel implements kd.bos.list.ITreeModel {
        private kd.bos.entity.tree.TreeNode root;
        private Object currentNodeId;

        public kd.bos.entity.tree.TreeNode getRoot() {
            return root;
        }

        public void setRoot(kd.bos.entity.tree.TreeNode root) {
            this.root = root;
        }

        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    }
}
