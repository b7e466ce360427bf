/*
 * Adds a six-field exchange-rate group when the designer drops the ExchangeRateGroupField palette
 * item: source currency, target currency, rate table, rate date, rate and quotation method. The
 * dropped-on container decides the parent id, the entity parent and the control type. Each field
 * is then created as an entity element and as a control sharing one generated id. The rate field
 * is linked to the other five by id, so all ids are generated inside one call. createField,
 * getDateDefValueMap and getQuotationOptionList are protected so that subclasses can reuse the map
 * builders; loadMultiFieldName supplies the localized captions.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIByTypeEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ExchangeRateGroupCreateUIElemntListener implements CreateUIElemntListener {
    //元数据注册的name
	protected static final String EXCHANGE_RATE_GROUP_FIELD = "ExchangeRateGroupField";
	private static final String FIELD_AP = "FieldAp";
	private static final String ENTRY_FIELD_AP = "EntryFieldAp";
	private static final String ENTRY_AP = "EntryAp";
	//子字段
	protected static final String FROM_CURR = "fromcurr";
	protected static final String CURRENCY_FIELD = "CurrencyField";
	protected static final String TO_CURR = "tocurr";
	protected static final String EXRATE_TABLE = "exratetable";
	protected static final String EXCHANGE_RATE_TYPE_FIELD = "BasedataField";
	
	protected static final String EXRATE_DATE = "exratedate";
	protected static final String DATE_FIELD = "DateField";
	
	protected static final String EXRATE = "exrate";
	protected static final String EXCHANGE_RATE_FIELD = "ExchangeRateField";
	
	protected static final String QUOTATION = "quotation";
	/** 直接汇率 */
    private static final String DIRECT_RATE = "direct";
    /** 间接汇率 */
    private static final String INDIRECT_RATE = "indirect";
	protected static final String QUOTATION_FIELD = "ComboField";
	
	//绑定属性
	protected static final String ORIGINAL_CURRENCY_FIELD_ID = "OriginalCurrencyFieldId";
	protected static final String TARGET_CURRENCY_FIELD_ID = "TargetCurrencyFieldId";
	protected static final String EXRATE_TYPE_FIELD_ID = "ExRateTypeFieldId";
	protected static final String EXRATE_DATE_FIELD_ID = "ExRateDateFieldId";
	protected static final String ITEMS = "Items";
	protected static final String Id = "Id";
	protected static final String KEY = "Key";
	protected static final String NAME = "Name";
	protected static final String FIELD_TYPE = "FieldType";
	private static final String _TYPE_ = "_Type_";
	private static final String PARENT_ID = "ParentId";
	protected static final String MUST_INPUT = "MustInput";
	private static final String TRUE = "true";
	private static final String FIELD_ID = "FieldId";
	private static final String FIRE_UPD_EVT = "FireUpdEvt";
	private static final String COMBO_ITEM = "ComboItem";
	private static final String VALUE = "Value";
	private static final String CAPTION = "Caption";
	private static final String SEQ = "Seq";
	private static final String FUNC_PARAMETER = "FuncParameter";
	private static final String CURRENT_DATE = "#CurrentDate#";
	private static final String FUNC_TYPE = "FuncType";
	private static final String GET_TODAY = "getToday";
	protected static final String DEF_VALUE_DESIGN = "DefValueDesign";
	private static final String TYPE = "type";
	
	/**
	 *  点击类型添加控件事件
	 */
	@Override
	public void createUIByType(CreateUIByTypeEvent e) {
		Map<String, Object> elementType = e.getElementType();
		String type = (String) elementType.get(TYPE);
		
		// Any other palette type is ignored.
		if(EXCHANGE_RATE_GROUP_FIELD.equals(type)) {
			//创建6个字段及其控件
			createExchangeRateGroup(e);
		}
	}
	private void createExchangeRateGroup(CreateUIByTypeEvent e) {
		// The container map must carry _Type_ and Id, plus ParentId for field containers; a
		// missing entry throws NullPointerException from toString.
		String type = e.getContainer().get(_TYPE_).toString();
		String containerId = e.getContainer().get(Id).toString();

		// Dropping onto an existing field control places the group beside it, in that field's
		// parent, rather than inside the field.
		if ((type.equals(ENTRY_FIELD_AP)) || (type.equals(FIELD_AP))) {
			containerId = e.getContainer().get(PARENT_ID).toString();  
		}
		FormDesigner designer = (FormDesigner) e.getSource();
		
		String entityParentId = "";
		// The entity parent is the entry's own id for an EntryAp, the parent entry id for an
		// EntryFieldAp, and empty otherwise, so the fields belong to the header. Example:
		// EntryFieldAp with ParentId "E1" gives containerId "E1", entityParentId "E1" and controls
		// of type EntryFieldAp; FieldAp with ParentId "P" gives containerId "P", an empty entity
		// parent and FieldAp.
		if(e.getContainer().get(_TYPE_).toString().equals(ENTRY_AP)) {
			entityParentId = e.getContainer().get(Id).toString();  
		} else if(e.getContainer().get(_TYPE_).toString().equals(ENTRY_FIELD_AP)){
			entityParentId = e.getContainer().get(PARENT_ID).toString();  
		} else if(e.getContainer().get(_TYPE_).toString().equals(FIELD_AP)) {
			entityParentId = "";
		} else {
			entityParentId = "";
		}
		// These four ids are generated ahead of time because the rate field refers to the table,
		// date and quotation ids, and the quotation field is created after it.
		String tableId = ID.genStringId();
		String dateId = ID.genStringId();
		String exRateId = ID.genStringId();
		String quotationId = ID.genStringId();
		
		boolean isEntry=(type.equals(ENTRY_FIELD_AP)) || (type.equals(ENTRY_AP));
		boolean isCardEntry = ((type.equals("CardEntryRowAp")) || (type.equals("CardEntryFlexPanelAp")));
		
		// Control type follows the container: EntryFieldAp inside entries, CardEntryFieldAp inside
		// card entry rows or flex panels, and FieldAp elsewhere.
		String apType = FIELD_AP;
        if (isEntry) {
          apType = ENTRY_FIELD_AP;
        } else if (isCardEntry) {
          apType = "CardEntryFieldAp";
        }
		
		String oriId = ID.genStringId();
		// Each field is created twice with the same id: first as an entity field under
		// containerId, then as a control in the dropped-on container whose FieldId points back to
		// it.
		designer.createEntityElement(containerId,createField(oriId,FROM_CURR,loadMultiFieldName(FROM_CURR),CURRENCY_FIELD,entityParentId));
		designer.createUIElement(createFieldAp(apType,oriId,FROM_CURR,loadMultiFieldName(FROM_CURR),containerId,CURRENCY_FIELD), e.getContainer());
		
		String tarId = ID.genStringId();
		designer.createEntityElement(containerId,createField(tarId,TO_CURR,loadMultiFieldName(TO_CURR),CURRENCY_FIELD,entityParentId));
		designer.createUIElement(createFieldAp(apType,tarId,TO_CURR,loadMultiFieldName(TO_CURR),containerId,CURRENCY_FIELD), e.getContainer());

		Map<String, Object> map = createField(tableId,EXRATE_TABLE,loadMultiFieldName(EXRATE_TABLE),EXCHANGE_RATE_TYPE_FIELD,entityParentId);
		// The rate table is a basedata field bound to a fixed base entity id.
		map.put("BaseEntityId", "5f87848900000bac");
		designer.createEntityElement(containerId,map);
		designer.createUIElement(createFieldAp(apType,tableId,EXRATE_TABLE,loadMultiFieldName(EXRATE_TABLE),containerId,EXCHANGE_RATE_TYPE_FIELD), e.getContainer());
		
		map = createField(dateId,EXRATE_DATE,loadMultiFieldName(EXRATE_DATE),DATE_FIELD,entityParentId);
		// Makes the rate date default to the current date through the getToday default-value
		// function.
		map.put(DEF_VALUE_DESIGN, getDateDefValueMap());
		designer.createEntityElement(containerId,map);
		designer.createUIElement(createFieldAp(apType,dateId,EXRATE_DATE,loadMultiFieldName(EXRATE_DATE),containerId,DATE_FIELD), e.getContainer());
		
		map =createField(exRateId,EXRATE,loadMultiFieldName(EXRATE),EXCHANGE_RATE_FIELD, entityParentId);
		// Wires the rate field to the source currency, target currency, rate table, rate date and
		// quotation fields by their ids from this call.
		map.put(ORIGINAL_CURRENCY_FIELD_ID, oriId);
		map.put(TARGET_CURRENCY_FIELD_ID, tarId);
		map.put(EXRATE_TYPE_FIELD_ID, tableId);
		map.put(EXRATE_DATE_FIELD_ID, dateId);
		map.put("ExRateQuotationId", quotationId);
		designer.createEntityElement(containerId,map);
		designer.createUIElement(createFieldAp(apType, exRateId, EXRATE, loadMultiFieldName(EXRATE),containerId, EXCHANGE_RATE_FIELD), e.getContainer());
		
		map = createField(quotationId,QUOTATION,loadMultiFieldName(QUOTATION), QUOTATION_FIELD, entityParentId);
		// The quotation combo receives its direct and indirect options.
		map.put(ITEMS, getQuotationOptionList());
		designer.createEntityElement(containerId,map);
		designer.createUIElement(createFieldAp(apType, quotationId, QUOTATION, loadMultiFieldName(QUOTATION),containerId, QUOTATION_FIELD), e.getContainer());
			
	}

	/**
	 * The map holds the function type getToday with the #CurrentDate# parameter, and is itself
	 * typed as DefValueDesign.
	 */
	protected Map<String, Object> getDateDefValueMap() {
		Map<String, Object> defValueMap = new HashMap<>();
		defValueMap.put(FUNC_PARAMETER, CURRENT_DATE);
		defValueMap.put(FUNC_TYPE, GET_TODAY);
		defValueMap.put(_TYPE_, DEF_VALUE_DESIGN);
		
		return defValueMap;
	}

	/**
	 * Builds two combo items with localized captions: "0" for the direct rate and "1" for the
	 * indirect rate; only the indirect item carries a Seq of "1".
	 */
	protected List<Object> getQuotationOptionList() {
		Map<String, Object> dirValMap=new HashMap<>();
		dirValMap.put(_TYPE_,COMBO_ITEM);
		dirValMap.put(VALUE,"0");
		dirValMap.put(CAPTION, loadMultiFieldName(DIRECT_RATE));
		
		Map<String, Object> inDirValMap=new HashMap<>();
		inDirValMap.put(_TYPE_,COMBO_ITEM);
		inDirValMap.put(VALUE,"1");
		inDirValMap.put(CAPTION, loadMultiFieldName(INDIRECT_RATE));
		inDirValMap.put(SEQ, "1");
		
		List<Object> items=new ArrayList<>();
		items.add(dirValMap);
		items.add(inDirValMap);
		return items;
	}

	// "FieldAp" FormDesigner.createUIElement
	private Map<String, Object> createFieldAp(String apType,String id, String key, String name,String parentid,String type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(Id, id);
		map.put(KEY, key);
		map.put(_TYPE_, apType);
		map.put(FIELD_TYPE, type);
		map.put(PARENT_ID, parentid);
		map.put(NAME, name);
		map.put(FIELD_ID, id);
		map.put(FIRE_UPD_EVT, Boolean.valueOf(true));
		if (CURRENCY_FIELD.equals(type)||EXCHANGE_RATE_TYPE_FIELD.equals(type)) {
			map.put("QuickAddNew", Boolean.valueOf(false));
		}
		if(QUOTATION_FIELD.equals(type)) {
			map.put("Lock", "submit,audit,new,edit");
		}
		return map;
	}

	// FormDesigner.createEntityElement
	protected Map<String, Object> createField(String id, String key, String name, String fieldType, String entityParentId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(Id, id);
		map.put(KEY, key);
		map.put(NAME, name);
		map.put(FIELD_TYPE, fieldType);
		map.put(_TYPE_, fieldType);
		if(!StringUtils.isEmpty(entityParentId))
		    map.put(PARENT_ID, entityParentId);
		map.put(MUST_INPUT, TRUE);
		return map;
	}

	/**
	 * Maps a sub-field key or quotation option to its localized caption from the
	 * bos-designer-plugin resources. An unlisted key yields an empty string, and a null key throws
	 * NullPointerException from the string switch.
	 */
	protected static String loadMultiFieldName(String type) {
		String content = "";
		switch(type) {
			case FROM_CURR:
				content = ResManager.loadKDString("原币", "ExchangeRateGroupCreateUIElemntListener_0", "bos-designer-plugin", new Object[0]);
				break;
			case TO_CURR:
				content = ResManager.loadKDString("目标币", "ExchangeRateGroupCreateUIElemntListener_1", "bos-designer-plugin", new Object[0]);
				break;
			case EXRATE_TABLE:
				content = ResManager.loadKDString("汇率表", "ExchangeRateGroupCreateUIElemntListener_2", "bos-designer-plugin", new Object[0]);
				break;
			case EXRATE_DATE:
				content = ResManager.loadKDString("汇率日期", "ExchangeRateGroupCreateUIElemntListener_3", "bos-designer-plugin", new Object[0]);
				break;
			case EXRATE:
				content = ResManager.loadKDString("汇率", "ExchangeRateGroupCreateUIElemntListener_4", "bos-designer-plugin", new Object[0]);
				break;
			case QUOTATION:
				content = ResManager.loadKDString("换算方式", "ExchangeRateGroupCreateUIElemntListener_5", "bos-designer-plugin", new Object[0]);
				break;
			case DIRECT_RATE:
				content = ResManager.loadKDString("直接汇率", "ExchangeRateGroupCreateUIElemntListener_6", "bos-designer-plugin", new Object[0]);
				break;
			case INDIRECT_RATE:
				content = ResManager.loadKDString("间接汇率", "ExchangeRateGroupCreateUIElemntListener_7", "bos-designer-plugin", new Object[0]);
				break;
		}
		
		return content;
	}

}
