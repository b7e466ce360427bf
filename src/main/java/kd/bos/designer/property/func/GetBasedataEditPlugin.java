/*
 * Edits the default value of a single base-data field in the designer. The value is kept as three
 * model fields: name, id, and defaultvalue, which holds the number. afterCreateNewData restores
 * them from the FuncParameter JSON and re-reads the name from the stored record. Clicking name
 * opens a filtered list form, and closedCallBack copies the chosen row back into the three fields.
 * returnParameter serialises the fields to JSON under the keys id, number and name, and
 * propertyChanged clears id and number whenever name is blanked. Every path reads the first map of
 * the Context custom parameter.
 */
package kd.bos.designer.property.func;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;

/**
 * 获取基础资料编辑插件：name 为基础资料名称，id 为基础资料主键，defaultvalue 为基础资料编号
 */
public class GetBasedataEditPlugin extends AbstractDefValueParamPlugIn {

	/**
	 * Only getName writes to this log, recording lookup failures so that they do not reach the
	 * form.
	 */
	private static final Log log = LogFactory.getLog(GetBasedataEditPlugin.class);

	private static final String ENABLE = "enable";

	private static final String DEFAULT_VALUE = "defaultvalue";// 基础资料编号

	@Override
	public void initialize() {
		// The name control is the only one that triggers click; id and defaultvalue are filled
		// only through the callback or on load.
		this.addClickListeners("name");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Context is a list of maps taken from the show parameter; only its first element is read,
		// and null or empty leaves the form blank.
		List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter()
				.getCustomParam("Context");
		if (context == null || context.isEmpty()) {
			return;
		}
		Object valueObject = context.get(0).get("DefValueDesign");
		Map<String, Object> defValue = null;
		if (valueObject instanceof Map) {
			defValue = (Map<String, Object>) valueObject;
			// FuncParameter holds the JSON written by returnParameter, so its keys are id, number
			// and name; a blank string skips all three assignments.
			String valueJson = (String) defValue.get("FuncParameter");
			if (StringUtils.isNotBlank(valueJson)) {
				defValue = (Map<String, Object>) SerializationUtils.fromJsonString(valueJson, Map.class);
				// The displayed name comes from getName, which prefers the record's current name
				// and falls back to the name saved in the JSON.
				getModel().setValue("name",
						getName(defValue.get("id"), context.get(0).get("BaseEntityId"), defValue.get("name"), context.get(0).get("_Type_")));
				getModel().setValue("id", defValue.get("id"));
				// The JSON key number is mapped onto the defaultvalue field, matching the way
				// returnParameter reads it back.
				getModel().setValue("defaultvalue", defValue.get("number"));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		if ("name".equals(((Control) evt.getSource()).getKey())) {
			List<Map<String, Object>> context = (List<Map<String, Object>>) getView().getFormShowParameter()
					.getCustomParam("Context");
			// When BaseEntityId is blank, the base entity id comes from the field metadata item
			// resolved from the same context map.
			String baseEntityId = (String) context.get(0).get("BaseEntityId");
			String fieldType = (String) context.get(0).get("_Type_");
			if (StringUtils.isBlank(baseEntityId)) {
				BasedataField fld = (BasedataField) EntityMetadataUtil.getEntityItem(context.get(0));
				baseEntityId = fld.getBaseEntityId();
			}
			if (StringUtils.isNotBlank(baseEntityId)) {
				String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
				List<QFilter> qFilters = new ArrayList<>();
				// When the entity has an enable property, the list is limited to records whose
				// enable equals "1".
				IDataEntityProperty enableProp = mainEntityType.findProperty("enable");
				if (enableProp != null) {
					qFilters.add(new QFilter(ENABLE, "=", "1"));
				}
				// Filter is a serialised FilterCondition map. It is deserialised by a binder that
				// knows only the FilterCondition type, then FilterBuilder turns it into a QFilter
				// against this entity.
				Object flt = context.get(0).get("Filter");
				if (flt instanceof Map) {
					List<IDataEntityType> dts = new ArrayList<>();
					dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
					FilterCondition condition = (FilterCondition) new DcJsonSerializer(new ListDcxmlBinder(false, dts))
							.deserializeFromMap((Map) flt, null);
					FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition);
					filterBuilder.buildFilter();
					String filterFieldText = ResManager.loadKDString("字段等于", "SelectedFilterFieldEdit_3",
							"bos-designer-plugin");
					// The check matches the condition text against the localised "field equals"
					// label. When that label is present, no list opens and the method returns
					// before any value can be picked.
					if (condition.getFilter().contains(filterFieldText)) {
						// 过滤条件包含“字段等于”时不能设置默认值，弹出提示信息
						getView().showTipNotification(ResManager.loadKDString(
								"当前过滤条件为“字段等于”，设置了该过滤条件之后不能设置默认值。", "SelectedFilterFieldEdit_2",
								"bos-designer-plugin"));
						return;
					}
					if (filterBuilder.getQFilter() != null) {
						qFilters.add(filterBuilder.getQFilter());
					}
				}
				// Assistant fields are further limited to the group given by AsstTypeId, which is
				// converted with type code -5 first; a blank AsstTypeId adds no group filter.
				if ("AssistantField".equals(fieldType)) {
					Object asstTypeId = context.get(0).get("AsstTypeId");
					Object convert = DbTypeConverter.safeConvert(-5, asstTypeId);
					if (StringUtils.isNotBlank(asstTypeId)) {
						qFilters.add(new QFilter("group", "=", convert));
					}
				}
				ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
				FormShowParameter para = ShowFormHelper.createShowListForm(entityNumber, false);
				((ListShowParameter) para).setListFilterParameter(listFilterParameter);
				// The action id GetBaseData links this list form to the branch in closedCallBack.
				para.setCloseCallBack(new CloseCallBack(this, "GetBaseData"));
				getView().showForm(para);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		if ("GetBaseData".equals(evt.getActionId())) {
			ListSelectedRowCollection selRow = (ListSelectedRowCollection) evt.getReturnData();
			// A cancelled or empty selection leaves the current name, id and defaultvalue
			// untouched.
			if (selRow == null || selRow.isEmpty()) {
				return;
			}
			// Only the first selected row is used, even if several come back.
			this.getModel().setValue("name", selRow.get(0).getName());
			this.getModel().setValue("id", selRow.get(0).getPrimaryKeyValue());
			this.getModel().setValue("defaultvalue", selRow.get(0).getNumber());
		}
	}

	@Override
	protected void showParameter(String funcParameter) {

	}

	@Override
	public String returnParameter() {
		Map<String, Object> param = new HashMap<>();
		Object id = getModel().getValue("id");
		Object number = getModel().getValue(DEFAULT_VALUE);
		Object name  = getModel().getValue("name");
		// 名称、编号、key值都为空，说明基础资料默认值被清空，此时默认值应该为null
		if (StringUtils.isBlank(name) && StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
			// 根据主键类型判断
			String dbTypeStr = getBaseDataPkType();
			// getBaseDataPkType returns "" when the key type cannot be found; in that case the
			// blank id is saved as read.
			if (StringUtils.isNotBlank(dbTypeStr)) {
				int dbType = Integer.parseInt(dbTypeStr);
				// 长整型主键的默认值为null
				if (dbType == -5) {
					// For example, with all three fields blank and a key dbType of -5, the result
					// is an id of null; with any other key type, the blank id is kept.
					id = null;
				}
			}
		}
		// These keys must match those read back in afterCreateNewData.
		param.put("id", id);
		param.put("number", number);
		param.put("name",name);
		return SerializationUtils.toJsonString(param);
	}

	/**
	 * 获取基础资料的主键类型
	 */
	private String getBaseDataPkType() {
		// Resolves the entity the same way click does, but checks that Context is a non-empty list
		// and returns "" rather than failing.
		Object contextData = getView().getFormShowParameter().getCustomParam("Context");
		if (!(contextData instanceof List)) {
			return "";
		}

		List<Map<String, Object>> context = (List<Map<String, Object>>) contextData;

		if (context.isEmpty()) {
			return "";
		}

		String baseEntityId = (String) context.get(0).get("BaseEntityId");
		if (StringUtils.isBlank(baseEntityId)) {
			BasedataField fld = (BasedataField) EntityMetadataUtil.getEntityItem(context.get(0));
			baseEntityId = fld.getBaseEntityId();
		}
		if (StringUtils.isNotBlank(baseEntityId)) {
			String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (mainEntityType.getPrimaryKey() != null) {
				// The key's dbType is returned as a decimal string, and returnParameter parses it
				// back with Integer.parseInt.
				return String.valueOf(mainEntityType.getPrimaryKey().getDbType());
			}
		}
		return "";
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Blanking name clears id and defaultvalue so that the three fields stay consistent; only
		// the first entry of the change set is checked.
		if ("name".equals(e.getProperty().getName())
				&& StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
			getModel().setValue("id", null);
			getModel().setValue("defaultvalue", null);
		}
	}

	/**
	 * Looks up the record by id through BusinessDataReader.loadFromCache and returns its name
	 * property. A null id, a non-string or empty entity id, a non-base-data entity, no name field,
	 * no match, or any exception all return the passed-in name.
	 */
	private Object getName(Object id, Object baseEntityId, Object name, Object type) {
		try {
			if(id == null ||!(baseEntityId instanceof String) || !StringUtils.isNotEmpty((String) baseEntityId.toString())){
				return name;
			}
			String  entityNumber = MetadataDao.getEntityNumberById(baseEntityId.toString());
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			if(!(mainEntityType instanceof BasedataEntityType)){
				return name;
			}
			BasedataEntityType entityType = (BasedataEntityType)mainEntityType;
			String nameProperty = getNameField(type, baseEntityId.toString(), entityType);
			if (!StringUtils.isNotEmpty(nameProperty)) {
				return name;
			}
			// The id parsed from JSON is converted to the primary key's db type, so the filter
			// value matches the key column's type.
			QFilter idFilter = new QFilter(entityType.getPrimaryKey().getName(), "=", DbTypeConverter.safeConvert(entityType.getPrimaryKey().getDbType(),id));
			Map<Object, DynamicObject> data =  BusinessDataReader.loadFromCache(entityNumber, nameProperty, new QFilter[]{idFilter});
			if(data == null || data.isEmpty()){
				return  name;
			}
			// The filter is on the primary key, so the first map value is the only record needed.
			DynamicObject dynamicObject = data.values().stream().findFirst().get();
			return dynamicObject.getString(nameProperty);
		} catch (Exception e) {
			log.info("获取名称多语言异常", e);
		}
		return name;

	}

	/**
	 * Returns null when the entity declares no name property or that property does not exist.
	 * Otherwise it returns the name property, which MaterielField types may replace with a path
	 * through the master id property.
	 */
	private String getNameField(Object type, String entityId, BasedataEntityType basedataEntityType) {
		String nameProperty = basedataEntityType.getNameProperty();
		if (StringUtils.isEmpty(nameProperty) || basedataEntityType.getProperty(nameProperty) == null) {
			return null;
		}
		//物料字段时，取主资料的名称属性
		if (type != null && StringUtils.equals("MaterielField", type.toString()) && !StringUtils.equals("5fa3b2b40000a2ac", entityId)
				&& StringUtils.isNotBlank(basedataEntityType.getMasteridPropName()) && basedataEntityType.getMasteridType() == 2) {
			// This branch applies only to MaterielField types on entities other than the one with
			// the literal id, and only when the entity has a master id property name and a master
			// id type of 2.
			IDataEntityProperty masteridProp = basedataEntityType.findProperty(basedataEntityType.getMasteridPropName());
			if (masteridProp instanceof MasterBasedataProp) {
				RefEntityType refEntityType = (RefEntityType) ((MasterBasedataProp) masteridProp).getComplexType();
				if (StringUtils.isNotBlank(refEntityType.getNameProperty()) && refEntityType.getProperty(refEntityType.getNameProperty()) != null) {
					// For example, master id property "masterid" and referenced name property
					// "name" give "masterid.name". getName passes this path as both the selected
					// field and the getString key.
					nameProperty = String.format("%s.%s", basedataEntityType.getMasteridPropName(), refEntityType.getNameProperty());
				}
			}
		}
		return nameProperty;
	}



}
