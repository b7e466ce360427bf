/*
 * Shows a list of mobile bill forms and returns the chosen one to the parent property editor.
 * After the data is created it queries the metadata database for forms of model type
 * MobileBillFormModel, using names in the default locale, and fills the formlist grid. OK returns
 * the focused row's number together with the caller's itemId, metaType and propertyName. Reset
 * returns the same keys with a null value, and cancel just closes.
 */
package kd.bos.designer.property;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MobFormSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {
	private static final String ITEM_ID = "itemId";
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String NUMBER = "number";

	/**
	 * Button listeners must be registered before clicks can reach click; the grid also gets this
	 * as its row listener.
	 */
	public void initialize() {
		addClickListeners(new String[] { "btnok", "btncancel", "reset" });
		AbstractGrid grid = (AbstractGrid) getView().getControl("formlist");
		grid.addRowClickListener(this);
	}

	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if ("btnok".equalsIgnoreCase(c.getKey()))
			reurnData();
		else if ("btncancel".equalsIgnoreCase(c.getKey()))
			getView().close();
		else if ("reset".equals(c.getKey())) {
			// Reset sends the same keys as OK but with a null value, so the parent property is
			// cleared.
			Map<String, Object> para = new HashMap();
			para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
			para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
			para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
			para.put("value", null);
			getView().returnDataToParent(para);
			getView().close();
		}
	}

	/**
	 * The value sent back is the form's number, not its formid, taken from the focused grid row.
	 */
	private void reurnData() {
		AbstractGrid grid = (AbstractGrid) getView().getControl("formlist");
		int row = grid.getEntryState().getFocusRow();
		if (row >= 0) {
			IDataModel model = getModel();
			String key = (String) model.getValue("formid", row);
			String name = (String) model.getValue("name", row);
			Map<String, Object> para = new HashMap(16);
			para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
			para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
			para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
			para.put("value", model.getValue("number", row));
			getView().returnDataToParent(para);
			getView().close();
		}
	}

	public void afterCreateNewData(EventObject evt) {
		SqlParameter[] params = new SqlParameter[1];
		// 12 is java.sql.Types.VARCHAR; the locale is the default LCID, so names show only in that
		// language, and forms with no name row for it are left out by the inner join.
		params[0] = new SqlParameter(":FLOCALEID", 12, CultureInfoUtils.getDefaultLCId());
		String sql = "select b.FID, b.FNumber,a.FNAME, b.FMODELTYPE from T_META_FORMDESIGN_L a inner join T_META_FORMDESIGN b on a.FID = b.FID where b.FMODELTYPE = 'MobileBillFormModel' and a.FLOCALEID = ?";
		List<Map<String, Object>> formList = null;
		try {
			// Columns are read by position: FID, FNumber, FNAME, FMODELTYPE. modelType and isPC
			// are stored, but only number, name and id are copied to the grid.
			formList = (List<Map<String, Object>>) DB.query(DBRoute.meta, sql, params,
					new ResultSetHandler<List<Map<String, Object>>>() {
						public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
							List<Map<String, Object>> list = new ArrayList(10);
							while (rs.next()) {
								Map<String, Object> map = new HashMap();
								map.put("id", rs.getString(1));
								map.put("number", rs.getString(2));
								map.put("name", rs.getString(3));
								String modelType = rs.getString(4);
								map.put("modelType", modelType);
								map.put("isPC", Boolean.valueOf(false));
								list.add(map);
							}
							return list;
						}
					});
		} catch (Exception e) {
			// Any query failure is rethrown as a KDException with the SQL error code; its message
			// holds the error text and the SQL statement.
			String msg = String.format("error:%s;  sql:%s", new Object[] { e.getMessage(), sql });
			throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
		}
		// Rows are created in one batch and then filled by index in query order, so row i matches
		// formList element i; an empty result creates no rows.
		if (formList.size() > 0) {
			IDataModel model = getModel();
			model.batchCreateNewEntryRow("formlist", formList.size());
			int i = 0;
			for (Map<String, Object> form : formList) {
				model.setValue("number", form.get("number"), i);
				model.setValue("name", form.get("name"), i);
				model.setValue("formid", form.get("id"), i);
				i++;
			}
		}
	}

	public void entryRowClick(RowClickEvent event) {
	}

	public void entryRowDoubleClick(RowClickEvent event) {
	}
}
