/*
 * Handles the list of business extension cases: the "bindplugin" operation opens the plugin
 * binding form for one selected case. The static bindPlugin opens the bind form in edit mode on a
 * new main tab, keyed by the case's primary key, so other views can call it too.
 */
package kd.bos.designer.bizextplugin;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class BizExtCaseList extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate op = (FormOperate) args.getSource();
		if (StringUtils.equals(op.getOperateKey(), "bindplugin")) {
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			// Binding works on one case at a time; selecting more than one row shows a tip and
			// opens nothing.
			if (selectedRows != null && selectedRows.size() > 1) {
				this.getView().showTipNotification(
						ResManager.getKDString("BizExtCaseList_0", "bos-designer-plugin", new Object[0]));
				return;
			}
			// The primary key of the current row becomes the bind form's key, so the bind form
			// edits the same record.
			Object bizExtPointId = ((IListView) this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
			bindPlugin(this.getView(), bizExtPointId);
		}
	}

	/**
	 * Opens the "bos_bizextpluginbind" form for the given key in edit status; it relies only on
	 * the passed view, not on list state.
	 */
	public static void bindPlugin(IFormView view, Object bizExtPointId) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bos_bizextpluginbind");
		showParameter.setPkId(bizExtPointId);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(showParameter);
	}
}
