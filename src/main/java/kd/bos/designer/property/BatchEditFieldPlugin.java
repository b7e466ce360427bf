/*
 * Lists every field of a form as one row of a grid, with checkbox columns for visibility per
 * status, lock per status and must-input, and returns the edited settings to the parent view.
 * afterCreateNewData builds the rows from form and entity metadata, and entryGridBindData marks
 * cells that cannot be edited. Both single edits and column select-all record the changed row
 * indexes. On submit, getReturnData turns only those rows into property maps for the parent. State
 * passes between requests as JSON in the page cache under "changeRows", "lockMap",
 * "lockMustInputProperty" and "entryIds", all keyed by model row index.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 批量属性设置-字段维护
 */
public class BatchEditFieldPlugin extends AbstractFormPlugin implements ClickListener, EntryGridBindDataListener,
        EntryGridColAllCheckedListener {
	/**
	 * Column keys of each grid row; fieldid holds the metadata item Id that getReturnData sends
	 * back as itemId, and fieldname/fieldkey are pinned as fixed columns in afterBindData.
	 */
	private static final String KEY_FIELD_SEQ = "fieldseq";
	private static final String KEY_FIELD_KEY = "fieldkey";
	private static final String KEY_FIELD_NAME = "fieldname";
	private static final String KEY_FIELD_ID = "fieldid";
	/**
	 * Boolean visibility columns, one per status; buildProperty drops the leading letter, so a row
	 * with vinit and vedit checked yields "init,edit".
	 */
	private static final String[] VISIBLE_STATUS = new String[] { "vinit", "vnew", "vedit", "vview", "vsubmit", "vaudit" };
	/**
	 * Boolean lock columns; unlike visibility there is no init status, so five entries instead of
	 * six.
	 */
	private static final String[] LOCK_STATUS = new String[] { "lnew", "ledit", "lview", "lsubmit", "laudit" };
	/**
	 * Page-cache key for the JSON set of row indexes changed since the form opened; only these
	 * rows are returned on submit.
	 */
	private static final String CHANGE_ROWS = "changeRows";
	private static final String ITEM_ID = "itemId";
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String VALUE = "value";
	private static final String ALLOW_VOUCHER = "AllowVoucher";
	private static final String MUST_INPUT = "MustInput";
	private static final String COPY_ABLE = "Copyable";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * Column keys hidden together for mobile forms and for parent forms whose entity id differs
	 * from the form id.
	 */
	private static final String KEY_ENABLE_COPY = "enablecopy";
	private static final String KEY_MUST_INPUT = "mustinput";
	private static final String KEY_ALLOW_VOUCHER = "allowvoucher";
	private static final String ENTRY_FIELD_TYPE = "fieldtype";
	/**
	 * Page-cache key for the JSON list of rows whose must-input cell is disabled because
	 * getMustInput returned null.
	 */
	private static final String LOCK_MUST_PROPERTY = "lockMustInputProperty";
	/**
	 * Key of both the grid control and its entry entity; every row read and write in this class
	 * goes through it.
	 */
	String entryKey = "entryap";

	/**
	 * Wires Submit and Cancel to click and the grid to entryGridBindData; the select-all listener
	 * is added separately in registerListener.
	 */
	public void initialize() {
		Button button = (Button) this.getControl("Submit");
		button.addClickListener(this);
		button = (Button) this.getControl("Cancel");
		button.addClickListener(this);
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
		entryGrid.addDataBindListener(this);
	}

	public void registerListener(EventObject e) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
		entryGrid.addColAllCheckedListener(this);
	}

	/**
	 * Adds the edited rows to the cached change set, then refreshes the header checkboxes. Every
	 * entry of the change set is read, so a change covering several rows records all of them.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String columnName = e.getProperty().getName();
		// 管理 rowIndex ,以减少回传参数
		String changeRows = getPageCache().get(CHANGE_ROWS);
		Set<Integer> changeRowsSet = null;
		if (StringUtils.isNotBlank(changeRows)) {
			changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
		}
		if (changeRowsSet == null) {
			changeRowsSet = new HashSet<>();
		}
		// Being a set, a row edited many times is still returned once.
		for (ChangeData change : e.getChangeSet()) {
			changeRowsSet.add(change.getRowIndex());
		}
		getPageCache().put(CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
		// 列全选取消
		markColumnSelectAllStatus(columnName);
	}

	/**
	 * @param columnName 取消全选勾选列
	 */
	private void markColumnSelectAllStatus(String columnName) {
		// Collects every boolean column of the entry. With a column name it unchecks only that
		// column's header; with null it unchecks all headers. Then it drops every column that is
		// false in some row, and checks the header of each remaining column. Example: three rows
		// with vview true in all and vnew false in row 1 leave only vview checked.
		DynamicObjectCollection cols = this.getModel().getEntryEntity(entryKey);
		EntryProp entryProp = (EntryProp) getModel().getDataEntityType().findProperty(entryKey);
		// A ConcurrentHashMap is needed because entries are removed inside the forEach below; a
		// HashMap would throw ConcurrentModificationException there.
		Map<String, String> allCheckedCol = new ConcurrentHashMap();
		for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
			if (prop instanceof BooleanProp) {
				allCheckedCol.put(prop.getName(), prop.getName());
			}
		}
		/**
		 *  Boolean
		 *  1、属性修改，当前修改属性全选不勾选 [单选全选同理]
		 *  2、自动锁定属性，Dy 勾选补充
		 */
		for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
			if (columnName != null) {
				if (columnName.equals(ctlKey.getKey())) {
					setGridColAllValue(entryKey, columnName, false);
				}
			} else {
				setGridColAllValue(entryKey, ctlKey.getKey(), false);
			}
		}
		for (DynamicObject dym : cols) {
			allCheckedCol.forEach((k, v) -> {
				if (!dym.getBoolean(k.toLowerCase())) {
					// 缺失列，将其删除
					allCheckedCol.remove(k);
				}
			});
		}
		// With no rows nothing is checked, even though no row has a false value.
		if (cols.size() > 0) {
			for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
				setGridColAllValue(entryKey, ctlKey.getKey(), true);
			}
		}
	}

	/**
	 * Sends a client-side call with the map {c: column key, v: checked}; it changes only the
	 * header checkbox, never the row values.
	 */
	private void setGridColAllValue(String entryGrid, String colKey, boolean checked) {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> ret = new HashMap<>(2);
		ret.put("c", colKey);
		ret.put("v", checked);
		// 全选
		clientViewProxy.invokeControlMethod(entryGrid, "setGridColAllValue", new Object[]{ret});
	}

	public void click(EventObject e) {
		Button button = (Button) e.getSource();
		// The key is lower-cased, so "Submit"/"submit" both match; cancel closes without returning
		// data.
		switch (button.getKey().toLowerCase(Locale.ENGLISH)) {
			case "submit":
				closeAndReturn();
				break;
			case "cancel":
				getView().close();
				break;
			default:
				break;
		}
	}

	/**
	 * 获取需返回的数据
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getReturnData() {
		// For each changed row, emits a Visible map and a Lock map tagged with the caller's
		// metaType, plus a must-input map tagged "entitymeta". Visible and Lock are always sent,
		// as an empty string when nothing is checked. Example: a changed row with vnew and lview
		// checked and mustinput true gives values "new", "view" and true.
		List<Map<String, Object>> paras = new ArrayList<>();
		getView().getFormShowParameter().getCustomParams().get("context");
		String entryIds = getPageCache().get("entryIds");
		String changeRows = getPageCache().get(CHANGE_ROWS);
		Set<Integer> changeRowsSet = null;
		if (StringUtils.isNotBlank(changeRows)) {
			changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
		}
		// With no recorded changes the parent receives an empty list.
		if (changeRowsSet != null) {
			Iterator<Integer> iterator = changeRowsSet.iterator();
			DynamicObject obj;
			Map<String, Object> para;
			while (iterator.hasNext()) {
				Integer rowIndex = iterator.next();
				// Rows are fetched by position, so the cached indexes rely on rows only ever being
				// appended in afterCreateNewData.
				obj = this.getModel().getEntryRowEntity(entryKey, rowIndex);
				// 1. 可见性
				para = new HashMap<>();
				para.put(ITEM_ID, obj.get(KEY_FIELD_ID));
				para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
				para.put(PROPERTY_NAME, "Visible");
				String visible = "";
				visible = buildProperty(obj, false);
				para.put(VALUE, visible);
				paras.add(para);
				// 2. 锁定性
				para = new HashMap<>();
				para.put(ITEM_ID, obj.get(KEY_FIELD_ID));
				para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
				para.put(PROPERTY_NAME, "Lock");
				String lock = "";
				lock = buildProperty(obj, true);
				para.put(VALUE, lock);
				paras.add(para);
				// 3. 必填
				para = new HashMap<>();
				para.put(ITEM_ID, obj.get(KEY_FIELD_ID));
				para.put(PROPERTY_NAME, MUST_INPUT);
				// Rows whose id is an entry id saved in afterCreateNewData send EntryMustInput
				// instead of MustInput.
				if (StringUtils.isNotBlank(entryIds)) {
					List<String> ids = SerializationUtils.fromJsonString(entryIds, List.class);
					for (String entryId : ids) {
						if (obj.get(KEY_FIELD_ID).equals(entryId)) {
							para.put(PROPERTY_NAME, "EntryMustInput");
							break;
						}
					}
				}
				para.put(META_TYPE, "entitymeta");
				// The must-input map is left out when the cell holds null, so only Visible and
				// Lock go back for that row.
				if (obj.get(KEY_MUST_INPUT) != null) {
					para.put(VALUE, obj.get(KEY_MUST_INPUT));
					paras.add(para);
				}
			}
		}
		return paras;
	}

	/**
	 * 保存设置（关闭页面）
	 */
	public void closeAndReturn() {
		// The list is built before the view closes, because it reads the model and page cache of
		// this view.
		List<Map<String, Object>> paras = getReturnData();
		getView().returnDataToParent(paras);
		getView().close();
	}

	/**
	 * When the custom param designerBatchEdit is the string "true", metadata arrives as maps in
	 * the formmeta and entitymeta params and flexpanelap1 is hidden. Otherwise PropertyEditHelper
	 * reads it from the view. Rows are appended in a fixed order: header fields, then each entry
	 * followed by its fields, then card-entry fields. That order fixes the row indexes every cache
	 * depends on.
	 */
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object designerBatchEdit = parameter.getCustomParam("designerBatchEdit");
		List<Map<String, Object>> items;
		List<Map<String, Object>> entityItems;
		List<String> entryIds;
		PropertyEditHelper helper;
		FormMetadata formMetadata;
		if (designerBatchEdit != null && designerBatchEdit.equals("true")) {
			Map<String, Object> formMeta = (Map<String, Object>) parameter.getCustomParam("formmeta");
			Map<String, Object> entityMeta = (Map<String, Object>) parameter.getCustomParam("entitymeta");
			items = (List<Map<String, Object>>) formMeta.get("Items");
			entityItems = (List<Map<String, Object>>) entityMeta.get("Items");
			this.getView().setVisible(false, new String[]{"flexpanelap1"});
		} else {
			helper = new PropertyEditHelper();
			items = helper.getFormMeta(this.getView());
			entityItems = helper.getEntityMeta(this.getView());
		}
		entryIds = new ArrayList<>();
		formMetadata = FormMetadataUtil.getFormMetadata(items);
		formMetadata.createIndex();
		Iterator<ControlAp<?>> iterator = formMetadata.getItems().iterator();
		ControlAp<?> controlAp;
		while (iterator.hasNext()) {
			controlAp = iterator.next();
			// Header fields only: plain FieldAp controls, excluding entry and card-entry fields,
			// labelled with the localized header prefix.
			if (controlAp instanceof FieldAp && !(controlAp instanceof EntryFieldAp) && !(controlAp instanceof CardEntryFieldAp)) {
				Boolean mustInput = this.getMustInput(entityItems, controlAp.getId());
				this.fieldRule(controlAp.getId(),
						String.format(ResManager.loadKDString("单据头·%s", "BatchEditFieldPlugin_0", "bos-designer-plugin"), (controlAp.getName()).toString()),
						controlAp.getKey(), controlAp.getVisible(), controlAp.getLock(), mustInput, controlAp, entityItems);
			}
		}
		Iterator<ControlAp<?>> itemIterator = formMetadata.getItems().iterator();
		while (itemIterator.hasNext()) {
			controlAp = itemIterator.next();
			// The entry itself gets a row before its fields, and its id goes into entryIds so
			// getReturnData sends EntryMustInput for it.
			if (controlAp instanceof EntryAp) {
				Boolean entryMustInput = this.getMustInput(entityItems, controlAp.getId());
				this.fieldRule(controlAp.getId(),
						String.format(ResManager.loadKDString("单据体名·%s", "BatchEditFieldPlugin_3", "bos-designer-plugin"),
								(controlAp.getName()).toString()),
						controlAp.getKey(), controlAp.getVisible(), controlAp.getLock(), entryMustInput, controlAp, entityItems);
				entryIds.add(controlAp.getId());
				Iterator<ControlAp<?>> entryItemIterator = ((EntryAp) controlAp).getItems().iterator();
				while (entryItemIterator.hasNext()) {
					ControlAp<?> entryControlAp = entryItemIterator.next();
					String s = (controlAp.getName()).toString();
					// The entry name is the label prefix for its fields; a blank name falls back
					// to the entry key.
					String name = StringUtils.isNotBlank(s) ? s : controlAp.getKey();
					if (entryControlAp instanceof EntryFieldAp) {
						Boolean mustInput = this.getMustInput(entityItems, entryControlAp.getId());
						this.fieldRule(entryControlAp.getId(), name + "·" + (entryControlAp.getName()).toString(), entryControlAp.getKey(),
								entryControlAp.getVisible(), entryControlAp.getLock(), mustInput, entryControlAp, entityItems);
					}
				}
			}
		}
		itemIterator = formMetadata.getItems().iterator();
		while (itemIterator.hasNext()) {
			controlAp = itemIterator.next();
			// Card-entry fields sit among the top-level items; their prefix is the name (or key)
			// of the item whose id equals their parent id. The last such item wins, and with none
			// the label starts with "·".
			if (controlAp instanceof CardEntryFieldAp) {
				Boolean mustInput = this.getMustInput(entityItems, controlAp.getId());
				String name = "";
				Iterator<ControlAp<?>> parentIterator = formMetadata.getItems().iterator();
				while (parentIterator.hasNext()) {
					ControlAp<?> item = parentIterator.next();
					if ((item.getId()).equals(controlAp.getParentId())) {
						name = StringUtils.isNotBlank((item.getName()).toString()) ? (item.getName()).toString() : item.getKey();
					}
				}
				this.fieldRule(controlAp.getId(), name + "·" + (controlAp.getName()).toString(), controlAp.getKey(), controlAp.getVisible(),
						controlAp.getLock(), mustInput, controlAp, entityItems);
			}
		}
		//手机单据
		if (formMetadata.getRootAp() instanceof MobileBillFormAp || formMetadata.getRootAp() instanceof MobileFormAp) {
			this.getView().setVisible(false, new String[]{KEY_ALLOW_VOUCHER, KEY_MUST_INPUT, KEY_ENABLE_COPY});
		}
		// Saves the entry ids for getReturnData, then recomputes all header checkboxes from the
		// initial values.
		getPageCache().put("entryIds", SerializationUtils.toJsonString(entryIds));
		markColumnSelectAllStatus(null);
	}

	public void afterBindData(EventObject e) {
		String formId = this.getView().getFormShowParameter().getParentFormId();
		// The parent form id is used as a number and turned into a metadata id before reading.
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
		// A form whose entity id differs from its own id hides the allowvoucher, mustinput and
		// enablecopy columns.
		if (!StringUtils.equals(formMetadata.getEntityId(), formMetadata.getId())) {
			this.getView().setVisible(false, new String[]{KEY_ALLOW_VOUCHER, KEY_MUST_INPUT, KEY_ENABLE_COPY});
		}
		EntryGrid grid = (EntryGrid) this.getView().getControl(entryKey);
		grid.setColumnProperty(KEY_FIELD_NAME, "isFixed", true);
		grid.setColumnProperty(KEY_FIELD_KEY, "isFixed", true);
	}

	/**
	 * Adds row indexes to lockMap per column: lview for FieldAp rows, all lock columns for the
	 * listed system field types, and all lock and visibility columns for RadioGroupField. It then
	 * disables must-input for rows cached as locked. It also writes each locked column key into
	 * the row's "blank" list under cprop in the bound data, and hides any column locked in every
	 * row.
	 */
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<String> list = new ArrayList(Arrays
				.asList("ModifierField", "CreateDateField", "ModifyDateField", "UserAvatarField", "BasedataPropField", "BaseUnitqtyField", "PrintCountField", "BillStatusField", "CreaterField"));
		String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
		// 业务自动锁定属性
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
		if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
			List<Integer> lockMustInputProperty = null;
			String lockMustInput = getPageCache().get(LOCK_MUST_PROPERTY);
			if (StringUtils.isNotBlank(lockMustInput)) {
				lockMustInputProperty = SerializationUtils.fromJsonString(lockMustInput, List.class);
			}
			int row = 0;
			for (DynamicObject dynamicObject : dynamicObjects) {
				// 字段控件的查看状态锁定列不可编辑
				boolean isFieldAp = dynamicObject.getBoolean("isfieldap");
				// isfieldap is written by fieldRule from the control type.
				if (isFieldAp) {
					setLockMapCache("lview", row);
				}
				String fieldType = dynamicObject.getString("fieldtype");
				if (list.contains(fieldType)) {
					setLockMapCache("lnew", row);
					setLockMapCache("ledit", row);
					setLockMapCache("lview", row);
					setLockMapCache("lsubmit", row);
					setLockMapCache("laudit", row);
				}
				// 单选按钮组字段的锁定与可见列全部不可编辑
				if ("RadioGroupField".equals(fieldType)) {
					setLockMapCache("lnew", row);
					setLockMapCache("ledit", row);
					setLockMapCache("lview", row);
					setLockMapCache("lsubmit", row);
					setLockMapCache("laudit", row);
					setLockMapCache("vinit", row);
					setLockMapCache("vnew", row);
					setLockMapCache("vedit", row);
					setLockMapCache("vview", row);
					setLockMapCache("vsubmit", row);
					setLockMapCache("vaudit", row);
				}
				// 锁定必填
				if (lockMustInputProperty != null && lockMustInputProperty.contains(row)) {
					FieldEdit fieldEdit = (FieldEdit) this.getControl(KEY_MUST_INPUT);
					fieldEdit.setEnable(null, false, row);
				}
				row++;
			}
			// 网格控件着色
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
			String lock = getPageCache().get("lockMap");
			if (StringUtils.isNotBlank(lock)) {
				Map<String, List<Integer>> lockMap = SerializationUtils.fromJsonString(lock, Map.class);
				Map<String, Object> data = e.getData();
				Map<String, Integer> dataIndex = (Map<String, Integer>) data.get("dataindex");
				// dataindex maps a column name to its position in each row list; cprop holds
				// per-row cell properties.
				Integer intcprop = dataIndex.get("cprop");
				List<Object> rows = (List<Object>) data.get("rows");
				for (int i = 0; i < rows.size(); i++) {
					List<Object> rowObjList = (List<Object>) rows.get(i);
					Map<Object, Object> cpropMap = (Map<Object, Object>) rowObjList.get(intcprop);
					for (Map.Entry<String, List<Integer>> entry : lockMap.entrySet()) {
						if (entry.getValue() != null && entry.getValue().contains(i)) {
							List<String> blankList = (List<String>) cpropMap.get("blank");
							// The "blank" list is created on first use and then shared by later
							// columns of the same row.
							if (blankList == null) {
								blankList = new ArrayList<>();
								cpropMap.put("blank", blankList);
							}
							blankList.add(entry.getKey());
						}
					}
				}
				e.getData().put("rows", rows);
				// 所有行均锁定的列隐藏
				for (Map.Entry<String, List<Integer>> lockEntryMap : lockMap.entrySet()) {
					// After the loop, row equals the number of entry rows; a column whose locked
					// set has that many entries is locked everywhere. Example: with 5 rows and
					// lnew locked in all 5, lnew is hidden.
					if (row == lockEntryMap.getValue().size()) {
						entryGrid.setColumnProperty(lockEntryMap.getKey(), "vi", false);
					}
				}
			}
		}
	}

	/**
	 * Read-modify-write of the cached JSON map from column key to row set; adding a row already
	 * present leaves the set unchanged.
	 */
	private void setLockMapCache(String feature, int i) {
		Map<String, Set<Integer>> lockMap = new HashMap<>(16);
		Set<Integer> rows = new HashSet<>(10);
		String lock = getPageCache().get("lockMap");
		if (StringUtils.isNotBlank(lock)) {
			lockMap = SerializationUtils.fromJsonString(lock, Map.class);
			if (lockMap.get(feature) != null) {
				rows = new HashSet<>(lockMap.get(feature));
			}
		}
		rows.add(i);
		lockMap.put(feature, rows);
		getPageCache().put("lockMap", SerializationUtils.toJsonString(lockMap));
	}

	/**
	 * Returns the Features of the first item whose Id matches and whose Features is not blank,
	 * parsing it when stored as a JSON string. Returns an empty map when no item matches.
	 */
	public Map<String, Object> getFeatrue(List<Map<String, Object>> listValue, String id) {
		Map<String, Object> featureCopyAble = new HashMap<>();
		for (Map<String, Object> map : listValue) {
			Object vfeatures = map.get("Features");
			if (id.equals(map.get("Id")) && StringUtils.isNotBlank(vfeatures)) {
				featureCopyAble = vfeatures instanceof Map ?
						(Map<String, Object>) vfeatures :
						(Map<String, Object>) SerializationUtils.fromJsonString((String) vfeatures, Map.class);
				break;
			}
		}
		return featureCopyAble;
	}

	/**
	 *
	 * @param listValue
	 * @param id
	 * @return
	 * true ：必填
	 * false ：非必填
	 * null ：禁止编辑
	 */
	public Boolean getMustInput(List<Map<String, Object>> listValue, String id) {
		// The default false applies when no item matches or its value is blank.
		Boolean mustInput = false;
		for (Map<String, Object> map : listValue) {
			// MustInput takes priority; EntryMustInput is read only when MustInput is absent, as
			// on entry items.
			Object mustInputObj = map.get(MUST_INPUT) != null ? map.get(MUST_INPUT) : map.get("EntryMustInput");
			if (id.equals(map.get("Id"))) {
				// 系统自动处理属性，禁止编辑
				if ("BasedataPropField".equals(map.get("_Type_")) || "UserAvatarField".equals(map.get("_Type_"))) {
					mustInput = null;
				} else {
					if (StringUtils.isNotBlank(mustInputObj)) {
						if (mustInputObj instanceof String) {
							// Boolean.valueOf yields true only for "true", ignoring case; any
							// other string gives false.
							mustInput = Boolean.valueOf((String) mustInputObj);
						} else if (mustInputObj instanceof Boolean) {
							mustInput = (Boolean) mustInputObj;
						}
						break;
					}
				}
			}
		}
		return mustInput;
	}

	/**
	 * 字段规则处理
	 *
	 * @param id
	 * @param name
	 * @param key
	 * @param visible
	 * @param control
	 * @param lock
	 * @param entityItems
	 * @param mustInput
	 */
	private void fieldRule(String id, String name, String key, String visible, String lock, Boolean mustInput, ControlAp control,
						   List<Map<String, Object>> entityItems) {
		// The last entity item with a matching Id supplies the type; with none the type stays
		// empty.
		String fieldType = "";
		for (Map e : entityItems) {
			if (id.equals(e.get("Id"))) {
				fieldType = (String) e.get("_Type_");
			}
		}
		// The writes are wrapped in beginInit/endInit so these initial values are loaded as setup
		// rather than as edits.
		this.getModel().beginInit();
		int rowIndex = this.getModel().createNewEntryRow(entryKey);
		this.getModel().setValue(KEY_FIELD_ID, id, rowIndex);
		this.getModel().setValue(KEY_FIELD_NAME, name, rowIndex);
		this.getModel().setValue(KEY_FIELD_KEY, key, rowIndex);
		this.getModel().setValue(ENTRY_FIELD_TYPE, fieldType, rowIndex);
		// 自动锁定属性，必填颜色处理
		if (mustInput == null) {
			FieldEdit field = (FieldEdit) this.getView().getControl(KEY_MUST_INPUT);
			field.setEnable(null, false, rowIndex);
			setLockMustProperty(rowIndex);
		} else {
			this.getModel().setValue(KEY_MUST_INPUT, mustInput, rowIndex);
		}
		if (StringUtils.isNotBlank(visible)) {
			// The visibility string is a comma list of status names; "new,edit" checks vnew and
			// vedit.
			String[] visibleStatus = visible.split(",");
			for (String status : visibleStatus) {
				this.getModel().setValue(buildVisibleKey(status), true, rowIndex);
			}
		}
		if (StringUtils.isNotBlank(lock)) {
			String[] lockStatus = lock.split(",");
			for (String status : lockStatus) {
				this.getModel().setValue(buildLockKey(status), true, rowIndex);
			}
		}
		boolean isFieldAp = false;
		if (control instanceof FieldAp) {
			isFieldAp = true;
		}
		// entryGridBindData reads this flag to lock the lview column of field rows.
		this.getModel().setValue("isfieldap", isFieldAp, rowIndex);
		this.getModel().endInit();
	}

	private void setLockMustProperty(int index) {
		String lockFieldProperty = getPageCache().get(LOCK_MUST_PROPERTY);
		List<Integer> lockFieldPropertyList;
		if (StringUtils.isNotBlank(lockFieldProperty)) {
			lockFieldPropertyList = SerializationUtils.fromJsonString(lockFieldProperty, List.class);
		} else {
			lockFieldPropertyList = new ArrayList<>(10);
		}
		// Appends without checking for duplicates; readers only test membership.
		lockFieldPropertyList.add(index);
		getPageCache().put(LOCK_MUST_PROPERTY, SerializationUtils.toJsonString(lockFieldPropertyList));
	}

	/**
	 * buildVisibleKey and buildLockKey prefix a status, and getStatus strips one letter: "edit"
	 * becomes "vedit", and "vedit" becomes "edit".
	 */
	private static String buildVisibleKey(String status) {
		return String.format("v%s", status);
	}

	private static String buildLockKey(String status) {
		return String.format("l%s", status);
	}

	private static String getStatus(String fieldKey) {
		return fieldKey.substring(1);
	}

	/**
	 * 构建属性值
	 *
	 * @param propEditRow
	 * @return
	 */
	private String buildProperty(DynamicObject propEditRow, boolean isLock) {
		List<String> status = new ArrayList<>();
		String[] statusKeys = null;
		if (isLock) {
			statusKeys = LOCK_STATUS;
		} else {
			statusKeys = VISIBLE_STATUS;
		}
		for (String statusKey : statusKeys) {
			if (propEditRow.getBoolean(statusKey)) {
				status.add(getStatus(statusKey));
			}
		}
		// Joins the checked statuses in array order; a lock row with lnew and laudit checked gives
		// "new,audit", and none gives "".
		return status.stream().collect(Collectors.joining(","));
	}

	public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
		// Cancels the grid's own handling and sets the column itself, skipping locked rows. Only
		// rows whose value actually changes are set and recorded as changed. Example: 4 rows, lnew
		// locked in row 2, rows 0 and 1 false and row 3 true; checking the lnew header sets and
		// records rows 0 and 1.
		e.setCancel(true);
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
		int startIndex = 0;
		int endIndex = entryGrid.getModel().getEntryRowCount(entryKey);
		// 是否存在禁用情况
		String locks = getPageCache().get("lockMap");
		Map<String, List<Integer>> lockMap = null;
		if (StringUtils.isNotBlank(locks)) {
			lockMap = SerializationUtils.fromJsonString(locks, Map.class);
		}
		if (lockMap == null) {
			lockMap = new HashMap<>(16);
		}
		String lockMustInputProperty = getPageCache().get(LOCK_MUST_PROPERTY);
		if (StringUtils.isNotBlank(lockMustInputProperty)) {
			List<Integer> lockMustInputPropertyMap = SerializationUtils.fromJsonString(lockMustInputProperty, List.class);
			// Must-input locks are merged in under "mustinput", the column key the select-all
			// event carries.
			lockMap.put("mustinput", lockMustInputPropertyMap);
		}
		List<Integer> rows = lockMap.get(e.getColKey());
		Set<Integer> rowSet = new  HashSet<>(16);
		this.getModel().beginInit();
		if (rows != null) {
			for (int i = startIndex; i < endIndex; i++) {
				if (!rows.contains(i)) {
					// The cell is read as a primitive boolean, so each column value must be
					// non-null.
					boolean oldValue = (boolean) this.getModel().getValue(e.getColKey(), i);
					if (oldValue != e.isChecked()) {
						this.getModel().setValue(e.getColKey(), e.isChecked(), i);
						rowSet.add(i);
					}
				}
			}
		} else {
			for (int i = startIndex; i < endIndex; i++) {
				boolean oldValue = (boolean) this.getModel().getValue(e.getColKey(), i);
				if (oldValue != e.isChecked()) {
					this.getModel().setValue(e.getColKey(), e.isChecked(), i);
					rowSet.add(i);
				}
			}
		}
		this.getModel().endInit();
		// 管理 rowIndex ,以减少回传参数
		String changeRows = getPageCache().get(CHANGE_ROWS);
		Set<Integer> changeRowsSet = null;
		if (StringUtils.isNotBlank(changeRows)) {
			changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
		}
		if (changeRowsSet == null) {
			changeRowsSet = new HashSet<>();
		}
		// Merges with earlier changes so rows edited one by one are kept.
		changeRowsSet.addAll(rowSet);
		getPageCache().put(CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
		// 重绘
		this.getView().updateView(entryKey);
		setGridColAllValue(entryKey, e.getColKey(), e.isChecked());
	}
}
