/*
 * Edits the parameters of an embedded-form property inside a form designer and hands the result
 * back to the calling designer view. On creation it reads the stored property map and spreads it
 * into controls; the user then picks a reference form, join fields, a filter, a no-data policy, a
 * blank form and key/value parameter rows, several of them through pop-ups whose results return
 * through closedCallBack keyed by action id. On OK, getParams merges the controls back into the
 * same stored map, and returnParams sends it to the parent with an alias and then closes. The
 * property map, host entity fields, mobile flag and host field tree are each fetched lazily once
 * and cached in fields for the form's lifetime.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.ExpressionEditHelper;
import kd.bos.metadata.treebuilder.FieldTreeShowHelper;
import kd.bos.metadata.treebuilder.FilterEditHelper;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;

/**
 * 可视化页面 嵌入表单参数设置 插件
 */
public class EmbedFormShowParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	// 加载插件所需参数
	private static final String ITEM_ID = "itemId";
	/**
	 * Together with ITEM_ID, these name custom parameters of this form's show parameter;
	 * returnParams copies their values unchanged into the data it returns to the parent.
	 */
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";

	// 控件key
	private static final String KEY_REF_FORMID = "refformid";
	private static final String KEY_REF_MODELTYPE = "refmodeltype";
	private static final String KEY_REF_ENTITYID = "refentityid";
	private static final String KEY_SHOWTYPE = "showtype";
	/**
	 * Each join field is a pair: the *name control shows a readable caption and receives clicks,
	 * while the plain control holds the field key that getParams stores.
	 */
	private static final String KEY_LEFTFIELD = "leftjoinfield";
	private static final String KEY_LEFTFIELD_NAME = "leftjoinfieldname";
	private static final String KEY_RIGHTFIELD = "rightjoinfield";
	private static final String KEY_RIGHTFIELD_NAME = "rightjoinfieldname";
	/**
	 * The filter is held as JSON in KEY_FILTER, and KEY_FILTER_DESC shows its translated text when
	 * the reference entity is known.
	 */
	private static final String KEY_FILTER = "filter";
	private static final String KEY_FILTER_DESC = "filterdesc";
	private static final String KEY_NODATA_POLICY = "nodataplicy";
	private static final String KEY_BLANK_FORMID = "blankformid";
	/**
	 * Rows of this entry carry paramkey, paramsource and paramvalue, and paramvaluedesc shows a
	 * caption for the value.
	 */
	private static final String KEY_ENTRY_PARAM = "entryparam";
	private static final String KEY_PARAM_KEY = "paramkey";
	private static final String KEY_PARAM_SOURCE = "paramsource";
	private static final String KEY_PARAM_VALUE = "paramvalue";
	private static final String KEY_PARAM_VALUE_DESC = "paramvaluedesc";
	private static final String KEY_BTN_OK = "btnok";

	// 对象key
	private static final String PARAM_REF_FORMID = "RefFormId";
	/**
	 * Keys of the stored property map: showParam reads them and getParams writes or removes them.
	 */
	private static final String PARAM_REF_FORMNUMBER = "RefFormNumber";
	private static final String PARAM_REF_ENTITYNUMBER = "RefEntityNumber";
	private static final String PARAM_REF_MODELTYPE = "RefModelType";
	private static final String PARAM_SHOW_TYPE = "ShowType";
	private static final String PARAM_LEFT_JOIN = "LeftJoinField";
	private static final String PARAM_RIGHT_JOIN = "RightJoinField";
	private static final String PARAM_FILTER = "Filter";
	private static final String PARAM_NODATA_POLICY = "NoDataPolicy";
	private static final String PARAM_BLANK_FORMID = "BlankFormId";
	private static final String PARAM_BLANK_FORMNUMBER = "BlankFormNumber";
	private static final String PARAM_PARAM_ITEMS = "ParamItems";
	/**
	 * Keys inside each element of the ParamItems list.
	 */
	private static final String PARAM_PARAM_KEY = "Key";
	private static final String PARAM_PARAM_SOURCE = "Source";
	private static final String PARAM_PARAM_EXPR = "Expr";

	/**
	 * Compared against the host model type from PropertyEditHelper and against the "modeltype" of
	 * picked form records.
	 */
	private static final String MODEL_DYNAMICFORM = "DynamicFormModel";
	private static final String MODEL_BILL = "BillFormModel";
	private static final String MODEL_BASE = "BaseFormModel";
	private static final String MODEL_QUERY = "QueryListModel";
	private static final String MODEL_MOBILEFORM = "MobileFormModel";
	private static final String MODEL_MOBILEBILL = "MobileBillFormModel";
	/**
	 * Value of the "designer" page-cache entry on the design view that makes a bill or base form
	 * count as mobile.
	 */
	private static final String DESIGNER_MOBMETA = "MobMeta";

	// 移动端
	private static final String[] MOBILE_TYPES = new String[] { MODEL_MOBILEFORM, MODEL_MOBILEBILL };
	// pc端
	private static final String[] PC_TYPES = new String[] { MODEL_DYNAMICFORM, MODEL_BILL, MODEL_BASE, MODEL_QUERY };

	// 主表的所有字段
	private List<Map<String, Object>> entityItems = null;
	// 表单控件参数
	private Map<String, Object> propValue = null;

	/**
	 * Boxed so that null means "not computed yet"; isMobileForm fills it once.
	 */
	private Boolean isMobleForm;

	/**
	 * Cached field tree of the host entity; it stays null while the entity items are unavailable,
	 * so buildEntityFieldTree tries again on each call.
	 */
	private TreeNode entityTreeRoot = null;

	/**
	 * 表单控件参数
	 *
	 * @return
	 */
	private Map<String, Object> getPropValue() {
		// When the helper yields null the cache stays null and the next call asks again; getParams
		// writes directly into whatever map this returns.
		if (this.propValue == null) {
			PropertyEditHelper editHelper = new PropertyEditHelper();
			this.propValue = (Map<String, Object>) editHelper.getParamValue(this.getView(), "value");

		}
		return this.propValue;
	}

	private List<Map<String, Object>> getEntityItems() {
		// Field list of the host entity, consumed only by buildEntityFieldTree.
		if (this.entityItems == null) {
			PropertyEditHelper editHelper = new PropertyEditHelper();
			this.entityItems = editHelper.getEntityMeta(this.getView());
		}
		return this.entityItems;
	}

	private boolean isMobileForm() {
		// Worked out once and reused by both F7 filters in beforeF7Select.
		if (this.isMobleForm == null) {
			PropertyEditHelper editHelper = new PropertyEditHelper();
			String modelType = editHelper.getModelType(this.getView());
			boolean mobile = false;
			// Mobile model types count as mobile directly.
			if (StringUtils.equals(modelType, MODEL_MOBILEFORM) || StringUtils.equals(modelType, MODEL_MOBILEBILL)) {
				mobile = true;
			} else if (StringUtils.equals(modelType, MODEL_BILL) || StringUtils.equals(modelType, MODEL_BASE)) {
				mobile = false;
				// Bill and base models count as mobile only when the design view's page cache has
				// designer = MobMeta; for example, BillFormModel with MobMeta gives true, and
				// without a design view it stays false.
				IFormView designView = editHelper.getDesignFormView(this.getView());
				if (designView != null) {
					String desinger = (String) designView.getPageCache().get("designer");
					if (StringUtils.equals(desinger, DESIGNER_MOBMETA)) {
						mobile = true;
					}
				}
			} else {
				// Every other model type, including a null one, counts as PC.
				mobile = false;
			}
			this.isMobleForm = mobile;
		}

		return this.isMobleForm;
	}

	/**
	 * 依赖项注册
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both lookups route through beforeF7Select so their lists can be narrowed; the click
		// listeners cover OK and the four caption controls that open pickers.
		BasedataEdit refFormEdit = (BasedataEdit) this.getControl(KEY_REF_FORMID);
		refFormEdit.addBeforeF7SelectListener(this);

		BasedataEdit blankFormEdit = (BasedataEdit) this.getControl(KEY_BLANK_FORMID);
		blankFormEdit.addBeforeF7SelectListener(this);

		this.addClickListeners(KEY_BTN_OK, KEY_LEFTFIELD_NAME, KEY_RIGHTFIELD_NAME, KEY_PARAM_VALUE_DESC, KEY_FILTER_DESC);
	}

	/**
	 * 表单创建数据事件
	 */
	public void afterCreateNewData(EventObject e) {
		// With no stored value the controls keep their defaults.
		Map<String, Object> value = this.getPropValue();
		if (value != null) {
			this.showParam(value);
		}
	}

	/**
	 * 显示属性值
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Fills the no-data policy combo for the show type now bound; propertyChanged refills it
		// when the show type changes.
		this.setNoDataPolicyItems();
	}

	/**
	 * 使用表单列表基础资料参照
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Added to both lookups below.
		QFilter typeFilter = new QFilter("type", "!=", "2");
		if (StringUtils.equals(KEY_REF_FORMID, evt.getProperty().getName())) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.setFormId("bos_devp_formtreelistf7");

			// 仅当前端（移动端或pc端）的模型类型
			String[] modelTypes = this.isMobileForm() ? MOBILE_TYPES : PC_TYPES;
			// The reference-form list is limited to the current side's model types, e.g.
			// MobileFormModel and MobileBillFormModel when editing a mobile form.
			QFilter modelTypeFilter = new QFilter("modeltype", "in", modelTypes);

			formShowParameter.getListFilterParameter().getQFilters().add(typeFilter);
			formShowParameter.getListFilterParameter().getQFilters().add(modelTypeFilter);
		} else if (StringUtils.equals(KEY_BLANK_FORMID, evt.getProperty().getName())) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.setFormId("bos_devp_formtreelistf7");
			// 仅表单
			String modelTypes = this.isMobileForm() ? MODEL_MOBILEFORM : MODEL_DYNAMICFORM;
			// The blank-form list accepts exactly one model type: MobileFormModel on mobile,
			// otherwise DynamicFormModel.
			QFilter modelTypeFilter = new QFilter("modeltype", "=", modelTypes);

			formShowParameter.getListFilterParameter().getQFilters().add(typeFilter);
			formShowParameter.getListFilterParameter().getQFilters().add(modelTypeFilter);
		}
	}

	public void click(EventObject evt) {
		// Each non-OK key opens a picker whose result comes back to closedCallBack under a
		// matching action id.
		String key = ((Control) evt.getSource()).getKey();
		if (KEY_BTN_OK.contentEquals(key)) {
			this.returnParams();
		} else if (StringUtils.equals(KEY_LEFTFIELD_NAME, key)) {
			this.showLeftFields();
		} else if (StringUtils.equals(KEY_RIGHTFIELD_NAME, key)) {
			this.showRightFields();
		} else if (StringUtils.equals(KEY_PARAM_VALUE_DESC, key)) {
			this.showParamExprForm();
		} else if (StringUtils.equals(KEY_FILTER_DESC, key)) {
			this.showFilterEdit();
		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Action ids match the CloseCallBack ids created in showLeftFields, showRightFields,
		// showParamExprForm and showFilterEdit; a blank or null return leaves the current value
		// untouched.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), "leftjoinfield")) {
			if (StringUtils.isNotBlank((String) closedCallBackEvent.getReturnData())) {
				this.setLeftFieldName((String) closedCallBackEvent.getReturnData());
			}
		} else if (StringUtils.equals(closedCallBackEvent.getActionId(), "rightjoinfield")) {
			if (StringUtils.isNotBlank((String) closedCallBackEvent.getReturnData())) {
				this.setRightFieldName((String) closedCallBackEvent.getReturnData());
			}
		} else if (StringUtils.equals(closedCallBackEvent.getActionId(), "paramvalue")) {
			if (closedCallBackEvent.getReturnData() != null) {
				Map<String, String> exprMap = (Map<String, String>) closedCallBackEvent.getReturnData();
				// The expression lands in the entry row that is current when the editor closes.
				this.setParamExpr(exprMap.get("Expr"), this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PARAM));
			}
		} else if (StringUtils.equals(closedCallBackEvent.getActionId(), "filter")) {
			if (StringUtils.isNotBlank((String) closedCallBackEvent.getReturnData())) {
				this.setFilterValue((String) closedCallBackEvent.getReturnData());
			}
		}
	}

	/**
	 * 属性值变更事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// When a caption control is changed, its text is copied into the matching raw control, so
		// a typed caption becomes the stored value.
		if (StringUtils.equals(e.getProperty().getName(), KEY_LEFTFIELD_NAME)) {
			// 左关联字段
			this.getModel().setValue(KEY_LEFTFIELD, this.getModel().getValue(KEY_LEFTFIELD_NAME));
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_RIGHTFIELD_NAME)) {
			// 右关联字段
			this.getModel().setValue(KEY_RIGHTFIELD, this.getModel().getValue(KEY_RIGHTFIELD_NAME));
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_FILTER_DESC)) {
			this.getModel().setValue(KEY_FILTER, this.getModel().getValue(KEY_FILTER_DESC));
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_PARAM_VALUE_DESC)) {
			// The raw value is written to the row of the first change in the change set, the same
			// row as the edited caption.
			this.getModel().setValue(KEY_PARAM_VALUE, this.getModel().getValue(KEY_PARAM_VALUE_DESC),
					e.getChangeSet()[0].getRowIndex());
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_SHOWTYPE)) {
			// A show-type change alters which no-data policies are allowed.
			this.setNoDataPolicyItems();
		}
	}

	/**
	 * 显示已存值
	 * @param params 已存参数
	 */
	private void showParam(Map<String, Object> params) {
		// Setting the id turns it into a record that the next lines read back.
		this.getModel().setValue(KEY_REF_FORMID, params.get(PARAM_REF_FORMID));

		// The stored model type is set first and then replaced from the form record when that
		// record can supply it.
		this.getModel().setValue(KEY_REF_MODELTYPE, params.get(PARAM_REF_MODELTYPE));
		// 从实体中查找，因为返回的modeltype有可能为空
		DynamicObject formObj = (DynamicObject) this.getModel().getValue(KEY_REF_FORMID);
		if (formObj != null) {
			try {
				// 实体类型
				String entityidKey = "basedatafield_id";
				// The entity id is taken only when the record type has basedatafield_id; any
				// RuntimeException below is swallowed, leaving the values already set.
				if (formObj.getDataEntityType().getProperties().containsKey(entityidKey)) {
					this.getModel().setValue(KEY_REF_ENTITYID, formObj.getString("basedatafield_id"));
				}
				this.getModel().setValue(KEY_REF_MODELTYPE, formObj.getString("modeltype"));
			} catch (RuntimeException ex) {
			}
		}

		// 显示方式
		String showType = (String) params.get(PARAM_SHOW_TYPE);
		// Null entries skip the control and leave its default.
		if (showType != null) {
			this.getModel().setValue(KEY_SHOWTYPE, showType);
		}

		// 左关联字段
		String leftField = (String) params.get(PARAM_LEFT_JOIN);
		if (leftField != null) {
			// The caption is built from the host field tree.
			this.setLeftFieldName(leftField);
		}

		// 右关联字段
		String rightField = (String) params.get(PARAM_RIGHT_JOIN);
		if (rightField != null) {
			// Depends on the reference entity set above to turn the key into a caption.
			this.setRightFieldName(rightField);
		}

		// 过滤条件
		String filterJson = (String) params.get(PARAM_FILTER);
		// Called even for null so that both filter controls are cleared; it also relies on the
		// entity set above.
		this.setFilterValue(filterJson);

		// 无数据操作
		String noDataPolicy = (String) params.get(PARAM_NODATA_POLICY);
		if (noDataPolicy != null) {
			this.getModel().setValue(KEY_NODATA_POLICY, noDataPolicy);
		}

		// 操作表单
		String blankFormId = (String) params.get(PARAM_BLANK_FORMID);
		if (blankFormId != null) {
			// The raw id is set and the model resolves it to a record, which getParams later
			// reads.
			this.getModel().setValue(KEY_BLANK_FORMID, blankFormId);
		}

		// Rows are filled last because expression rows also need the host field tree.
		this.showParamItems(params);
	}

	/**
	 * 显示参数项
	 *
	 * @param params
	 */
	private void showParamItems(Map<String, Object> params) {
		List<Map<String, Object>> paramItems = (List<Map<String, Object>>) params.get(PARAM_PARAM_ITEMS);
		// With no items the entry is left as it is.
		if (paramItems == null || paramItems.isEmpty()) {
			return;
		}

		if (paramItems.size() > 1) {
			// Adds size - 1 rows; with 3 items, 2 rows are added and the loop writes indices 0 to
			// 2, so index 0 must already exist.
			this.getModel().batchCreateNewEntryRow(KEY_ENTRY_PARAM, paramItems.size() - 1);
		}

		TreeNode rootNode = null;
		for (int i = 0; i < paramItems.size(); i++) {
			Map<String, Object> paramItem = paramItems.get(i);
			this.getModel().setValue(KEY_PARAM_KEY, paramItem.get(PARAM_PARAM_KEY), i);

			String source = (String) paramItem.get(PARAM_PARAM_SOURCE);
			// A missing source is treated as "expr".
			if (StringUtils.isBlank(source)) {
				source = "expr";
			}
			this.getModel().setValue(KEY_PARAM_SOURCE, source, i);

			String value = (String) paramItem.get(PARAM_PARAM_EXPR);
			String valueDesc = value;
			// Expression values get a translated caption; values of any other source are shown as
			// they are.
			if (StringUtils.equals("expr", source)) {
				this.setParamExpr(value, i);
			} else {
				this.getModel().setValue(KEY_PARAM_VALUE_DESC, valueDesc, i);
				this.getModel().setValue(KEY_PARAM_VALUE, value, i);
			}
		}
	}

	/**
	 * 设置参数表达式
	 *
	 * @param expr
	 * @param rowIndex
	 */
	private void setParamExpr(String expr, int rowIndex) {
		// The host field tree is cached, so repeated rows do not rebuild it.
		TreeNode rootNode = this.buildEntityFieldTree();
		// Turns the key-based expression into display text for the caption, while the raw
		// expression is kept in paramvalue.
		String exprTran = ExpressionEditHelper.tranExpr(rootNode, expr);
		this.getModel().setValue(KEY_PARAM_VALUE_DESC, exprTran, rowIndex);
		this.getModel().setValue(KEY_PARAM_VALUE, expr, rowIndex);
	}

	/**
	 * 设置过滤条件
	 *
	 * @param filterJson
	 */
	private void setFilterValue(String filterJson) {
		// A blank filter clears both the text and the JSON.
		if (StringUtils.isBlank(filterJson)) {
			this.getModel().setValue(KEY_FILTER_DESC, null);
			this.getModel().setValue(KEY_FILTER, null);
		} else {
			DynamicObject entityObj = (DynamicObject) this.getModel().getValue(KEY_REF_ENTITYID);
			// Without a reference entity the JSON cannot be translated, so it is shown raw.
			if (entityObj == null) {
				this.getModel().setValue(KEY_FILTER_DESC, filterJson);
				this.getModel().setValue(KEY_FILTER, filterJson);
			} else {
				String entityNumber = entityObj.getString("number");
				// The entity's metadata lets FilterEditHelper turn the deserialized condition into
				// readable text.
				MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
				String filterDesc = FilterEditHelper.tranCondition(mainType, filterCondition);

				this.getModel().setValue(KEY_FILTER_DESC, filterDesc);
				this.getModel().setValue(KEY_FILTER, filterJson);
			}
		}
	}

	/**
	 * 设置表单左关联字段
	 *
	 * @param leftfield
	 *            字段key
	 */
	private void setLeftFieldName(String leftfield) {
		// Caption built by getFieldName from the host tree, e.g. "RootText.FieldText".
		String fieldName = this.getFieldName(leftfield);

		// 左关联字段
		this.getModel().setValue(KEY_LEFTFIELD_NAME, fieldName);
		// Set after the caption: if the caption change reaches propertyChanged, the caption is
		// copied into KEY_LEFTFIELD, and this line then puts the key back.
		this.getModel().setValue(KEY_LEFTFIELD, leftfield);
	}

	/**
	 * 获取字段名
	 */
	private String getFieldName(String key) {
		// Returns the key unchanged when it is blank or no tree exists; otherwise "RootText.X",
		// where X is the node text, or the key itself when no node matches, e.g. "R.billno" for an
		// unmatched key billno.
		String fieldName = key;
		if (StringUtils.isNotBlank(key)) {
			TreeNode root = this.buildEntityFieldTree();
			if (root != null) {
				TreeNode node = root.getTreeNode(key, 10);
				if (node != null) {
					fieldName = node.getText();
				}
				fieldName = String.format("%s.%s", new Object[]{root.getText(), fieldName});
			}
		}
		return fieldName;
	}

	/**
	 * 设置表单右关联字段
	 *
	 * @param rightfield
	 *            字段key
	 */
	private void setRightFieldName(String rightfield) {
		// Falls back to the raw key when no entity or number is available, giving a caption such
		// as "k(k)".
		String fieldName = rightfield;
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue(KEY_REF_ENTITYID);
		if (StringUtils.isNotBlank(rightfield) && entityObj != null) {
			String entityNumber = entityObj.getString("number");
			if (StringUtils.isNotBlank(entityNumber)) {
				MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
				// Built the same way as in showRightFields, so keys picked there translate here.
				PropTreeBuildOption option = new PropTreeBuildOption();
				option.setIncludePKField(true);
				option.setOnlyPhysicsField(true);
				option.setCurrentEntity(mainType.getName());

				TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
				fieldName = ExpressionEditHelper.tranExpr(root, rightfield);
				// Prefixed with the entity display name when one exists, e.g. "Entity.Field".
				if(mainType.getDisplayName() != null) {
					fieldName = String.format("%s.%s", new Object[]{mainType.getDisplayName().toString(), fieldName});
				}
			}
		}
		// 右关联字段
		this.getModel().setValue(KEY_RIGHTFIELD_NAME, String.format("%s(%s)", new Object[]{fieldName, rightfield}));
		// 目标表单关联字段
		this.getModel().setValue(KEY_RIGHTFIELD, rightfield);
	}

	/**
	 * 动态显示数据时操作点
	 */
	private void setNoDataPolicyItems() {
		String showType = (String) this.getModel().getValue(KEY_SHOWTYPE);
		// A blank show type is handled as "form".
		if (StringUtils.isBlank(showType)) {
			showType = "form";
		}

		ComboProp prop = (ComboProp) this.getModel().getProperty(KEY_NODATA_POLICY);
		List<ComboItem> list = new ArrayList(1);

		// "empty" survives only for show type form and "list" only for show type list, while other
		// items always remain; for show type list the combo offers every item except "empty".
		for (ValueMapItem item : prop.getComboItems()) {
			// "empty"仅适用于表单显示方式，"list"仅适用于列表显示方式
			if (StringUtils.equals(item.getValue(), "empty")
					&& !StringUtils.equals(showType, "form")) {
				continue;
			} else if (StringUtils.equals(item.getValue(), "list")
					&& !StringUtils.equals(showType, "list")) {
				continue;
			}

			ComboItem comboItem = new ComboItem();
			comboItem.setValue(item.getValue());
			comboItem.setCaption(item.getName());

			list.add(comboItem);
		}

		// Only the control's choices change; the model's selected value is left as it is.
		ComboEdit edit = (ComboEdit) this.getView().getControl(KEY_NODATA_POLICY);
		edit.setComboItems(list);
	}

	/**
	 * 保存参数并退出
	 *
	 */
	private void returnParams() {
		DynamicObject form = (DynamicObject) this.getModel().getValue(KEY_REF_FORMID);
		Map<String, Object> returnData = new HashMap(9);
		// Without a reference form, value and alias go back as null.
		if (form != null) {
			Map<String, Object> value = this.getParams();
			returnData.put("value", value);
			String alias = this.getAlias();
			returnData.put("alias", alias);
		} else {
			returnData.put("value", null);
			returnData.put("alias", null);
		}

		// Custom parameters are echoed back unchanged.
		returnData.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		returnData.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		returnData.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
		// Data is returned before the view closes.
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	/**
	 * 获取参数值
	 *
	 * @return
	 */
	private Map<String, Object> getParams() {
		// Only called from returnParams after its null check, so form is non-null here.
		DynamicObject form = (DynamicObject) this.getModel().getValue(KEY_REF_FORMID);
		// Starting from the stored map keeps keys this form does not manage; every managed key is
		// then either put or removed.
		Map<String, Object> result = this.getPropValue();
		if (result == null) {
			result = new HashMap();
		}

		String modelType = form.getString("modeltype");
		// A blank model type is recorded as DynamicFormModel.
		if (StringUtils.isBlank(modelType)) {
			modelType = MODEL_DYNAMICFORM;
		}
		result.put(PARAM_REF_FORMID, form.getPkValue());
		result.put(PARAM_REF_FORMNUMBER, form.getString("number"));
		result.put(PARAM_REF_MODELTYPE, modelType);

		DynamicObject entity = (DynamicObject) this.getModel().getValue(KEY_REF_ENTITYID);
		if (entity != null) {
			result.put(PARAM_REF_ENTITYNUMBER, entity.getString("number"));
		} else {
			result.remove(PARAM_REF_ENTITYNUMBER);
		}

		// 动态表单
		if (StringUtils.equals(MODEL_DYNAMICFORM, modelType)) {
			result.put(PARAM_SHOW_TYPE, "form");
		} else if (StringUtils.equals(MODEL_QUERY, modelType)) {
			// 查询表单
			result.put(PARAM_SHOW_TYPE, "list");
		} else {
			result.put(PARAM_SHOW_TYPE, this.getModel().getValue(KEY_SHOWTYPE));
		}

		String leftField = (String) this.getModel().getValue(KEY_LEFTFIELD);
		if (StringUtils.isNotBlank(leftField)) {
			result.put(PARAM_LEFT_JOIN, leftField);
		} else {
			result.remove(PARAM_LEFT_JOIN);
		}

		String rightField = (String) this.getModel().getValue(KEY_RIGHTFIELD);
		if (StringUtils.isNotBlank(rightField)) {
			result.put(PARAM_RIGHT_JOIN, rightField);
		} else {
			result.remove(PARAM_RIGHT_JOIN);
		}

		String filter = (String) this.getModel().getValue(KEY_FILTER);
		// Kept whenever non-null, even when blank, unlike the fields around it, which use
		// isNotBlank.
		if (filter != null) {
			result.put(PARAM_FILTER, filter);
		} else {
			result.remove(PARAM_FILTER);
		}

		String noDataPolicy = (String) this.getModel().getValue(KEY_NODATA_POLICY);
		if (StringUtils.isNotBlank(noDataPolicy)) {
			result.put(PARAM_NODATA_POLICY, noDataPolicy);
		} else {
			result.remove(PARAM_NODATA_POLICY);
		}

		// 无数据打开的表单
		DynamicObject blankForm = (DynamicObject) this.getModel().getValue(KEY_BLANK_FORMID);
		if (blankForm != null) {
			// Both the primary key and the number of the blank form are stored, and both are
			// removed together.
			result.put(PARAM_BLANK_FORMID, blankForm.getPkValue());
			result.put(PARAM_BLANK_FORMNUMBER, blankForm.getString("number"));
		} else {
			result.remove(PARAM_BLANK_FORMID);
			result.remove(PARAM_BLANK_FORMNUMBER);
		}

		List<Map<String, Object>> paramItems = this.getParamItems();
		// An empty list removes the key rather than storing [].
		if (!paramItems.isEmpty()) {
			result.put(PARAM_PARAM_ITEMS, paramItems);
		} else {
			result.remove(PARAM_PARAM_ITEMS);
		}

		return result;
	}

	/**
	 * 获取参数列表
	 *
	 * @return
	 */
	private List<Map<String, Object>> getParamItems() {
		// Rows missing a key, source or value are dropped, so the list can be shorter than the row
		// count.
		int count = this.getModel().getEntryRowCount(KEY_ENTRY_PARAM);

		List<Map<String, Object>> paramItems = new ArrayList(count);
		for (int i = 0; i < count; i++) {
			String key = (String) this.getModel().getValue(KEY_PARAM_KEY, i);
			String source = (String) this.getModel().getValue(KEY_PARAM_SOURCE, i);
			String value = (String) this.getModel().getValue(KEY_PARAM_VALUE, i);
			if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(source) && StringUtils.isNotBlank(value)) {
				Map<String, Object> paramItem = new HashMap(3);
				paramItem.put(PARAM_PARAM_KEY, key);
				paramItem.put(PARAM_PARAM_SOURCE, source);
				paramItem.put(PARAM_PARAM_EXPR, value);
				paramItems.add(paramItem);
			}
		}

		return paramItems;
	}

	/**
	 * 获取别名
	 *
	 * @return
	 */
	private String getAlias() {
		// Alias format is "name(number)" of the reference form.
		DynamicObject form = (DynamicObject) this.getModel().getValue(KEY_REF_FORMID);
		if (form == null) {
			return "";
		}
		return String.format("%s(%s)", new Object[]{form.getString("name"), form.getString("number")});
	}

	/**
	 * 显示左关联字段
	 */
	private void showLeftFields() {
		TreeNode root = this.buildEntityFieldTree();
		if (root != null) {
			// With no host tree, no picker opens.
			FieldTreeShowHelper.showSingleTreeNode(this.getView(), root, new CloseCallBack(this, "leftjoinfield"));
		}
	}

	/**
	 * 显示右关联字段
	 */
	private void showRightFields() {
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue(KEY_REF_ENTITYID);
		if (entityObj != null) {
			String entityNumber = entityObj.getString("number");
			// Without an entity number there is nothing to build a tree from.
			if (StringUtils.isBlank(entityNumber)) {
				return;
			}

			MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
			PropTreeBuildOption option = new PropTreeBuildOption();
			option.setIncludePKField(true);
			option.setOnlyPhysicsField(true);
			option.setCurrentEntity(mainType.getName());

			TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
			// The picked key comes back under "rightjoinfield" and is turned into a caption by
			// setRightFieldName.
			FieldTreeShowHelper.showSingleTreeNode(this.getView(), root, new CloseCallBack(this, "rightjoinfield"));
		}
	}

	/**
	 * 显示参数表达式设置窗体
	 */
	private void showParamExprForm() {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PARAM);
		String source = (String) this.getModel().getValue(KEY_PARAM_SOURCE, rowIndex);
		// Only rows whose source is "expr" open the expression editor.
		if (!StringUtils.equals(source, "expr")) {
			return;
		}

		String expr = (String) this.getModel().getValue(KEY_PARAM_VALUE);

		TreeNode root = this.buildEntityFieldTree();
		if (root != null) {
			// The edited expression comes back under "paramvalue" and is applied to the current
			// row.
			ExpressionEditHelper.showExprEdit(this.getView(), root.getId(), root, expr,
					new CloseCallBack(this, "paramvalue"));
		}
	}

	/**
	 * 构造实体字段树形
	 *
	 * @return
	 */
	private TreeNode buildEntityFieldTree() {
		// Built once: bill head fields only, with the primary key, and node text that includes the
		// key.
		if (this.entityTreeRoot == null) {
			List<Map<String, Object>> entityItems = this.getEntityItems();
			if (entityItems != null) {
				EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
				option.setOnlyBillHead(true);
				option.setIncludePKField(true);
				option.setOutTextWithKey(true);

				this.entityTreeRoot = FormTreeBuilder.buildEntityFieldsTree(entityItems, option);
			}
		}
		return this.entityTreeRoot;
	}

	/**
	 * 显示过滤条件
	 */
	private void showFilterEdit() {
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue(KEY_REF_ENTITYID);
		// A filter cannot be edited until a reference entity is known.
		if (entityObj == null) {
			return;
		}

		String entityNumber = entityObj.getString("number");

		String filter = (String) this.getModel().getValue(KEY_FILTER);
		FilterCondition filterCondition = null;
		try {
			// If parsing throws, the editor opens with no condition.
			filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		} catch (RuntimeException ex) {
			filterCondition = null;
		}

		// The editor's JSON result returns under "filter" and goes through setFilterValue.
		FilterEditHelper.showFilterConditionEdit(this.getView(), entityNumber, (FilterFieldBuildOption) null, (FilterCondition) filterCondition,
				new CloseCallBack(this, "filter"));
	}
}
