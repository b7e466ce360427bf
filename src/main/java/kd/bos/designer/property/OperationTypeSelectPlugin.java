/*
 * Shows the operation types a form may use in a grid and returns the chosen one to the calling
 * designer view. When new data is created, the target form's design metadata is read. Its model
 * type and the numbers of its business app and ancestor apps are gathered. The operation types
 * loaded for the service app are filtered by these values, sorted by sequence and written row by
 * row into the entry grid. The OK button and a row double-click both return the focused row's type
 * id and name to the parent view, after a group of entity-operation controls there is shown or
 * hidden.
 */
package kd.bos.designer.property;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

public class OperationTypeSelectPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
	// 分录标识
	private static final String KEY_ENTRY = "entryentity";
	/**
	 * 序号
	 */
	private static final String KEY_SEQ = "fid";

	/**
	 * 操作类型标识
	 */
	private static final String KEY_OP_TYPE_ID = "ftype";

	/**
	 * 操作名称
	 */
	private static final String KEY_NAME = "fname";

	/**
	 * 操作描述
	 */
	private static final String KEY_DESC = "fcode";

	/**
	 * 实体操作相关的操作参数
	 */
	private static final String[] entityOpParams = new String[] { "fvalidruledes",
			"fservice", "fserviceplugin", "fservicedesc", };

	/**
	 * Registers this plugin as click listener of the OK button and as row listener of the grid, so
	 * a confirm click and a row double-click both end in returnDataToParent.
	 */
	@Override
	public void initialize() {
		Button btn = this.getView().getControl("btnok");
		btn.addClickListener(this);

		EntryGrid entryGrid = this.getView().getControl("EntryEntity");
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		List<Map<String, Object>> context;
		String formId = null;

		// The form id comes from the "entityId" custom parameter when present. Otherwise it is the
		// "Id" of the first map in "MetaContext". The grid stays empty when that list is missing
		// or empty, or when its first map has no "_Type_" key.
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		if (entityId != null) {
			formId = entityId;
		} else {
			context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
			if (context == null || context.isEmpty()) {
				return;
			}

			if (!context.get(0).containsKey("_Type_")) {
				return;
			}
			formId = (String) context.get(0).get("Id");
		}

		// 读入formModel
		@SuppressWarnings("CPD-START")
		DesignMeta designMeta = (DesignMeta) BusinessDataReader.read(formId, OrmUtils.getDataEntityType(DesignFormMeta.class), false);
		// Every ParameterFormModel variant is treated as DynamicFormModel, so parameter forms get
		// the operation types of ordinary forms. The filter set then holds that type plus all its
		// parent domain types; a blank model type leaves the set empty.
		String modelType = designMeta.getModelType();

		// 参数表单只显示普通表单
		if (modelType.startsWith("ParameterFormModel")) {
			modelType = "DynamicFormModel";
		}

		Set<String> modelTypes = new HashSet<>();
		if (StringUtils.isNotBlank(modelType)) {
			modelTypes = DomainModelTypeFactory.getParentDomainType(modelType);
			modelTypes.add(modelType);
		}

		String entityNumber = designMeta.getNumber();

		readAppNumber(designMeta.getBizappId());

		// Filled by getParentAppNUmbers with the current app first, then each ancestor; stays
		// empty when the form has no business app id.
		List<String> appNumbers = new ArrayList<>(10);
		String bizAppId = designMeta.getBizappId();
		if (StringUtils.isNotBlank(bizAppId)) {
			getParentAppNUmbers(bizAppId, appNumbers);
		}

		PropertyEditHelper editHelper = new PropertyEditHelper();

		String serviceAppId = editHelper.getServiceAppId(this.getView());
		@SuppressWarnings("CPD-END")
		OperationTypes opTypes = DMElementTypeServiceHelper.loadOperationTypes(serviceAppId);

		opTypes = opTypes.filter(modelTypes, appNumbers, entityNumber);

		// Ascending by seq; Long.compare avoids the int overflow that subtracting large seq values
		// could cause.
		opTypes.getOpTypes().sort(new Comparator<OperationType>() {
			@Override
			public int compare(OperationType o1, OperationType o2) {
				return Long.compare(o1.getSeq(), o2.getSeq());
			}
		});

		// 分录行数少于操作类型数时，扩展行
		int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY);
		// Only grows the grid: with 3 existing rows and 5 types, 2 rows are created.
		if (rowCount < opTypes.getOpTypes().size()) {
			this.getModel().batchCreateNewEntryRow(KEY_ENTRY, opTypes.getOpTypes().size() - rowCount);
		}

		// The "option" type is written like any other row and removed only after the loop, so row
		// indexes match list indexes while filling. When several types share that id, the last
		// one's index is kept.
		int optionIndex = -1;
		for (int i = 0; i < opTypes.getOpTypes().size(); i++) {
			OperationType opType = opTypes.getOpTypes().get(i);
			if ("option".equals(opType.getId())) { // op选项操作不加载，需要每个实体单独设计。
				optionIndex = i;
			}

			this.getModel().setValue(KEY_SEQ, opType.getSeq(), i);
			this.getModel().setValue(KEY_OP_TYPE_ID, opType.getId(), i);
			this.getModel().setValue(KEY_NAME, opType.getName().toString(), i);
			// The description column falls back to the name when the type has no description.
			this.getModel().setValue(KEY_DESC,
					opType.getDesc() == null ? opType.getName().toString() : opType.getDesc().toString(), i);
		}

		if (optionIndex >= 0) {
			this.getModel().getEntryEntity(KEY_ENTRY).remove(optionIndex);
		}
	}

	/**
	 * Walks up the app hierarchy recursively, appending numbers as [app, parent, grandparent,
	 * ...]. It stops when the lookup returns null or parentid is blank. A blank number is skipped
	 * but the walk continues.
	 */
	private void getParentAppNUmbers(String bizAppId, List<String> appNumbers) {
		DynamicObject appDynamicObject = BizAppServiceHelp.getParentIdAndNumberByAppId(bizAppId);
		if (appDynamicObject == null) {
			return;
		}
		Object number = appDynamicObject.get("number");
		if (StringUtils.isNotBlank(number)) {
			appNumbers.add((String) number);
		}
		Object parentId = appDynamicObject.get("parentid");
		if (StringUtils.isNotBlank(parentId)) {
			getParentAppNUmbers((String) parentId, appNumbers);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		// The key compare ignores case.
		if (key.equalsIgnoreCase("btnok")) {
			returnDataToParent();
		}
	}

	private void returnDataToParent() {

		AbstractGrid grid = this.getView().getControl("entryentity");
		// getFocusRow is negative when no row is focused, which leads to the tip in the else
		// branch instead of a return.
		int rowKey = grid.getEntryState().getFocusRow();
		IDataModel model = this.getModel();
		if (rowKey >= 0) {
			// 返回
			Map<String, Object> op = new HashMap<>();
			// Both "FCode" and "FType" carry the operation type id.
			op.put("FCode", model.getValue(KEY_OP_TYPE_ID, rowKey));
			op.put("FName", model.getValue(KEY_NAME, rowKey));
			op.put("FType", model.getValue(KEY_OP_TYPE_ID, rowKey));

			IFormView parentFormView = this.getView().getParentView();
			String operateName = (String) op.get("FCode");
			// The entityOpParams controls on the parent view are shown when OperationTypeCache
			// treats the type id as an entity operation, and hidden otherwise. This happens before
			// the data is returned.
			if (operateName != null) {
				// 设置关联属性页签是否可见
				parentFormView.setVisible(OperationTypeCache.isEntityOperation(operateName), entityOpParams);
			}

			this.getView().returnDataToParent(op);
			this.getView().close();
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "OperationTypeSelectPlugin_0", "bos-designer-plugin"));
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		returnDataToParent();
	}

	/**
	 * Looks up the app's FNumber in t_meta_bizapp through a bound id parameter. If several rows
	 * match, the last one read wins; if none match, null is returned.
	 */
	private String readAppNumber(String bizAppId) {
		final String sql;
		SqlParameter[] sqlParas = { new SqlParameter("FID", Types.VARCHAR, bizAppId) };
		sql = "select FID, FNumber from t_meta_bizapp where fid = ? ";

		return DB.query(DBRoute.meta, sql, sqlParas, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				String appnumber = null;
				while (rs.next()) {
					appnumber = rs.getString("FNumber");
				}
				return appnumber;
			}
		});
	}

}
