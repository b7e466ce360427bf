/*
 * Guards a list of dynamic plugin bindings. The list shows only rows that have an object type
 * number. Before a delete or status-convert runs, the selected rows are loaded and the operation
 * is cancelled if nothing is selected, nothing loads, or any row has a different isv value than
 * the current developer.
 */
package kd.bos.designer.dynplugin;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class DynPluginBindList extends AbstractListPlugin {
	
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	
	private static final String KEY_ISV = "isv";

	private static final String FORMID = "bos_dynpluginbind";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only these two operation kinds are checked; every other operation passes through
		// untouched.
		if(args.getSource() instanceof Delete || args.getSource() instanceof StatusConvert){
			IListView iListView = (IListView)getView();
			Object[] pkIds = iListView.getSelectedRows().getPrimaryKeyValues();
			if(pkIds==null || pkIds.length==0) {
				getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新后重试。", "DynPluginList_0", BOS_DESIGNER_PLUGIN, new Object[0]));
				args.setCancel(true);
				return;
			}
			MainEntityType dynPluginTargetBillType = EntityMetadataCache.getDataEntityType(FORMID);
			// Rows are loaded by primary key against the bos_dynpluginbind entity type, so each
			// value carries that bill's isv field.
			Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(pkIds, dynPluginTargetBillType);
			if(objs == null || objs.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新后重试。", "DynPluginList_0", BOS_DESIGNER_PLUGIN, new Object[0]));
				args.setCancel(true);
				return;
			}
			String curIsv = ISVService.getISVInfo().getId();
			for(Map.Entry<Object, DynamicObject> objMap : objs.entrySet()){
				DynamicObject dataObj = objMap.getValue();
				String objIsv = dataObj.get(KEY_ISV) == null ? "" : (String)dataObj.get(KEY_ISV);
				// A null current developer id lets every row through. Otherwise one mismatching
				// row cancels the whole batch: three rows selected with one from another developer
				// cancels all three.
				if(curIsv == null || curIsv.equals(objIsv))
					continue;
				getView().showTipNotification(ResManager.loadKDString("包含非当前开发商插件，不能删除。", "DynPluginList_1", BOS_DESIGNER_PLUGIN, new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent evt) {
		String filterFields = "objecttype.number";
		// Added to the existing filters, so only bindings whose object type number is set are
		// listed.
		evt.getQFilters()
				.add(new QFilter(filterFields, "is not null", null));
	}
}
