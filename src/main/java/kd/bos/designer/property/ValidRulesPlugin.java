/*
 * Maintains the grid of validation rules for one operation in the designer. afterCreateNewData
 * turns the JSON list passed as the "Rules" custom parameter into entry rows and tags each row
 * with an extension type and an inherit flag. It also disables toolbar items according to the
 * extension lock type. Add and edit open the ide_validruleedit form modally, and closedCallBack
 * writes the returned Validation into a new row or the focused row. Row clicks, deletes and move
 * operations work out again which items are enabled, and OK sends every row back to the parent as
 * a list of maps.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * Implements RowClickEventListener so that initialize can register this plugin on the rule grid
 * for single and double row clicks.
 */
public class ValidRulesPlugin extends AbstractFormPlugin implements RowClickEventListener  {
	
	private final static String ENTRY_KEY = "EntryEntity";
	private final static String BTN_OK = "btnok";
	private final static String BTN_ADD = "btnadd";
	private final static String BTN_EDIT= "btnedit";
	private final static String BTN_DEL= "btndel";
	private final static String F_RULE = "FRule";
	private final static String IDE_VALID_RULE_EDIT = "ide_validruleedit";
	private final static String META_TYPE = "metaType";
	private final static String META_CONTEXT = "MetaContext";
	private static final String NEW_VALID_RULE = "newValidRule";
	private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private final static String EDIT_VALID_RULE = "editValidRule";
	/**
	 * Items disabled under "speciallock"; add stays enabled, so new rules can still be created.
	 */
	private final static String[] ITEMS = new String[]{"btnedit","btndel", "btnmoveup", "btnmovedown"};
	/**
	 * Items disabled under "lock": every editing action, including add.
	 */
	private final static String[] ALL_ITEMS = new String[]{"btnadd","btnedit","btndel", "btnmoveup", "btnmovedown"};
	/**
	 * Entry property that marks a row as inherited; it is written only when the entry type
	 * actually has this property.
	 */
	private final static String ENTRY_IS_INHERIT = "isinherit";

	@Override
    public void initialize() {
        // Plain buttons are routed to click, while the items of the "advcontoolbarap" toolbar are
        // routed to itemClick.
        this.addClickListeners(new String[] {BTN_OK, BTN_ADD, BTN_EDIT, BTN_DEL });
        this.addItemClickListeners(new String[] { "advcontoolbarap"});
        AbstractGrid grid1 = (AbstractGrid) this.getControl(ENTRY_KEY);
        grid1.addRowClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject event) {
    	// "" when no entityId was passed, which matches neither branch below, so all items stay
    	// enabled.
    	String lockType = getValidRulesExtensible();
		if("lock".equals(lockType)) {
			getView().setEnable(Boolean.FALSE, ALL_ITEMS);
		}else if("speciallock".equals(lockType)) {
			getView().setEnable(Boolean.FALSE, ITEMS);
		}
    	
        // Each rule is a map with keys such as "Enabled", "Description", "Id" and "IsvFlag"; a
        // blank parameter leaves the grid empty.
        Object rulesObj = this.getView().getFormShowParameter().getCustomParam("Rules");
        if (StringUtils.isNotBlank(rulesObj)) {
        	List<String> isvList = DesignerUtils.ISV_LIST;
            List<Map<String, Object>> rules = SerializationUtils.fromJsonStringToList(rulesObj.toString(), Map.class);
            if (rules.size() > 0){
            	List<String> newValidIds = new ArrayList<>(10);
            	List<String> editValidIds = new ArrayList<>(10);
            	// Optional JSON map with "new" and "edit" lists of rule ids; a missing key yields
            	// null, which the checks below allow for.
            	Object descObj = this.getView().getFormShowParameter().getCustomParam("fvalidruledes");
            	if (StringUtils.isNotBlank(descObj)) {
            		Map<String, List<String>> descMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(descObj.toString(), Map.class);
            		newValidIds = descMap.get("new");
	            	editValidIds = descMap.get("edit");
            	}
            	IDataModel model = this.getModel();
                String entityId = getEntityId();
                String opId = getOperationId();
                EntityMetadata entityMetadata = null;
                if(StringUtils.isNotBlank(entityId)) {
                	// Read once before the loop and reused for the rule-level lock lookup of each
                	// inherited row; it stays null when there is no entityId.
                	entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
                }
                for (Map<String, Object> rule : rules) {
                	// One row is created per rule, so grid order follows the input list order.
                	int rowKey = this.getModel().createNewEntryRow(ENTRY_KEY);
                    // Boolean.TRUE.equals turns a missing or non-boolean "Enabled" into false.
                    model.setValue("FEnabled",  Boolean.TRUE.equals(rule.get("Enabled")), rowKey);
                    model.setValue("FDesc", rule.get("Description"), rowKey);
                    // The whole rule map is kept as JSON so that returnData can restore every
                    // field, not only the columns shown.
                    model.setValue(F_RULE,  SerializationUtils.toJsonString(rule), rowKey);
                    String ruleId = (String)rule.get("Id");

                    String id = (String)rule.get("Id");
                    // An id found in both lists gets "1", because the "new" list is checked first;
                    // an id in neither list keeps "3".
                    String extType = "3"; //NOSONAR
					if (newValidIds != null && newValidIds.contains(id)) {
						extType = "1"; //NOSONAR
					}else if (editValidIds != null && editValidIds.contains(id)) {
						extType = "2"; //NOSONAR
					}
                    model.setValue("exttype", extType, rowKey);

                    DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
                    // The lookup uses the entry's property names, so forms without the inherit
                    // column skip all inherit handling.
                    boolean isContainsISVField = doc.getDynamicObjectType().getProperties().containsKey(ENTRY_IS_INHERIT);
                    if(isContainsISVField) {
	                    Object obj= rule.get("IsvFlag");
						if(obj != null) {
							String ruleIsv = String.valueOf(obj);
							
			            	String billIsv = (String)getView().getFormShowParameter().getCustomParam("billIsv");
			            	// Inherited only when the rule's ISV is in DesignerUtils.ISV_LIST and
			            	// differs from the billIsv parameter; a rule carrying the bill's own
			            	// ISV counts as the bill's own.
			            	boolean inherit = isvList.contains(ruleIsv) && !StringUtils.equals(ruleIsv, billIsv);
			            	model.setValue(ENTRY_IS_INHERIT, inherit, rowKey);
			            	if(inherit) {
			            		String validationLockType = getValidRuleExtensibleByRuleId(entityMetadata, opId, ruleId);
			            		// Under "lock" the enabled cell is always disabled for inherited
			            		// rows; under "speciallock" it is disabled unless this rule's own
			            		// lock type is unlock.
			            		if("lock".equals(lockType) || ("speciallock".equals(lockType) && !ExtLockTypeEnum.unlock.toString().equals(validationLockType))) {
			            			getView().setEnable(Boolean.FALSE, rowKey, new String[] {"fenabled"});
			            		}
			            	}
						}else {
							// Rules without an IsvFlag count as the bill's own rules.
							model.setValue(ENTRY_IS_INHERIT, false, rowKey);
						}

                    }
                }
            }
        }
    }
    
    /**
     * Returns the name of the lock type for the operation's validations. Every handler calls it
     * again, so each click reads the lock type afresh.
     */
    private String getValidRulesExtensible() {
		String entityId = getEntityId();
		String modelType = (String)getView().getFormShowParameter().getCustomParam("modelType");
		String opId = getOperationId();
		if(StringUtils.isBlank(entityId)) {
			return "";
		}
		ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityId, "Operation", modelType, opId, "validation");
		return lockType.toString();
	}
    
    private String getEntityId(){
    	return (String)getView().getFormShowParameter().getCustomParam("entityId");
    }
    
    private String getOperationId() {
    	return (String)getView().getFormShowParameter().getCustomParam("opId");
    }
    
	/**
	 * Looks up the lock of a single rule, keyed by its id; returns "" when the entity metadata
	 * could not be read.
	 */
	private String getValidRuleExtensibleByRuleId(EntityMetadata entityMetadata, String opId, String ruleId) {
		if(entityMetadata == null)
			return "";
		ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), opId, ruleId);
		return lockType.toString();
	}

    @Override
    public void click(EventObject evt) {
    	String key = ((Control) evt.getSource()).getKey();
    	AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
    	// getFocusRow gives -1 when no row has focus, and the branches below test for that.
    	int rowKey = grid.getEntryState().getFocusRow();
        switch (key) {
	        case BTN_OK:
	            this.returnData();
	            break;
	        case BTN_ADD:
	            FormShowParameter addValidRulePara = new FormShowParameter();
	            addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
	            addValidRulePara.setFormId(IDE_VALID_RULE_EDIT);
	            addValidRulePara.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
	            addValidRulePara.setCustomParam(META_CONTEXT, getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
	            // The NEW_VALID_RULE action id makes closedCallBack append a row instead of
	            // overwriting one.
	            addValidRulePara.setCloseCallBack(new CloseCallBack(this, NEW_VALID_RULE));
	            this.getView().showForm(addValidRulePara);
	            break;
	        case BTN_EDIT:
	            FormShowParameter editValidRulePara = new FormShowParameter();
	            editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
	            editValidRulePara.setFormId(IDE_VALID_RULE_EDIT);
	            
	            if (rowKey > -1) {
	            	// The editor receives the stored JSON of the focused row.
	            	editValidRulePara.setCustomParam("Rule", this.getModel().getValue(F_RULE, rowKey));
	            } else {
	               this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ValidRulesPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
	               return;
	            }
	            
	            editValidRulePara.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
	            editValidRulePara.setCustomParam(META_CONTEXT, getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
	            editValidRulePara.setCloseCallBack(new CloseCallBack(this, EDIT_VALID_RULE));
	            this.getView().showForm(editValidRulePara);
	            break;
	        case BTN_DEL:
	            if (rowKey >= 0) {
	                this.getModel().deleteEntryRow(ENTRY_KEY, rowKey);
	            } else {
	                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ValidRulesPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
	            }
	            break;
	        default:
				break;
        }
    }

    /**
     * Null return data means the editor was closed without a result, and the grid is left
     * unchanged. A new rule is appended; an edited rule overwrites the row that has focus when the
     * editor closes. Either row is marked as not inherited, and FEnabled is not touched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	if (e.getReturnData() == null) {
           return;
        }
        Validation rule = (Validation) e.getReturnData();
        IDataModel model = this.getModel();
        int rowKey = -1;
        if (NEW_VALID_RULE.equals(e.getActionId())) {
        	rowKey = model.createNewEntryRow(ENTRY_KEY);
        } else if(EDIT_VALID_RULE.equals(e.getActionId())) {
        	AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
        	rowKey = grid.getEntryState().getFocusRow();
        }
        if (rowKey >= 0) {
        	// Only the description text for the default language is shown in the grid.
        	model.setValue("FDesc", rule.getDescription().getItem(CultureInfoUtils.getDefaultLCId()), rowKey);
        	model.setValue(ENTRY_IS_INHERIT, false, rowKey);
            // The Validation object is serialised as JSON into FRule, which returnData reads back
            // as a map.
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList()));
            model.setValue(F_RULE,  dcJsonSerializer.serializeToString(rule, null), rowKey);
        }   
    }

    /**
     * Builds one map per row from the stored JSON and overwrites "Enabled" and "Inherit" with the
     * grid values, so toggling the enabled checkbox is carried back. List order is row order.
     */
    private void returnData() {
    	List<DynamicObject> rows = this.getModel().getEntryEntity(ENTRY_KEY);
        List<Map<String,Object>> validRules = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> rule = (Map<String, Object>) SerializationUtils.fromJsonString((String) row.get(F_RULE), Map.class);
            rule.put("Enabled",  row.get( "FEnabled"));
            rule.put("Inherit",  row.get( "isinherit"));
            validRules.add(rule);
        }
        this.getView().returnDataToParent(validRules);
        this.getView().close();
    }

	@Override
	public void entryRowClick(RowClickEvent event) {
		if(event.getRow() < 0)
			return;
		// Everything is enabled first because setItemsEnable only ever disables; without this, a
		// locked row would leave items disabled for the next row clicked.
		getView().setEnable(Boolean.valueOf(true), ALL_ITEMS);
		int index = event.getRow();
		setItemsEnable(index);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("moveentryup".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_KEY);
			int[] selectRows = entryGrid.getSelectRows();
			int currentRow = selectRows[0];
			Object extensible = this.getModel().getValue(ENTRY_IS_INHERIT, currentRow - 1);
			boolean prevInherit = extensible != null && (Boolean) extensible;
			String lockType = getValidRulesExtensible();
			if(prevInherit && ("lock".equals(lockType) || "speciallock".equals(lockType))) {
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"btnmoveup"});
			}
		}else if("moveentrydown".equals(e.getOperateKey())) {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"btnmoveup"});
		}
	}
	
	 /**
	  * Recomputes the item state for whichever row is selected after the delete; nothing happens
	  * when no row is selected.
	  */
	 public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_KEY);
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows.length == 0)
			return;
		int index = selectRows[0];
		setItemsEnable(index);
	}
	
	/**
	 * Disables items for the row at index: all of them under "lock" or ITEMS under "speciallock"
	 * when the row is inherited. It also disables move up when the row above is inherited under
	 * either lock type. It never re-enables anything.
	 */
	private void setItemsEnable(int index) {
		Object value = this.getModel().getValue(ENTRY_IS_INHERIT, index);
        boolean selfInherit = value != null && (Boolean)value;
        String lockType = getValidRulesExtensible();
        if(selfInherit) {
        	if("lock".equals(lockType)) {
				getView().setEnable(Boolean.valueOf(false), ALL_ITEMS);
			}else if("speciallock".equals(lockType)) {
				getView().setEnable(Boolean.valueOf(false), ITEMS);
			}
        }
		Object extensible = this.getModel().getValue(ENTRY_IS_INHERIT, index - 1);
		boolean prevInherit = extensible != null && (Boolean) extensible;
		if(prevInherit && ("lock".equals(lockType) || "speciallock".equals(lockType))) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"btnmoveup"});
		}
	 }

	/**
	 * A double click opens the editor exactly as the edit toolbar item does.
	 */
	public void entryRowDoubleClick(RowClickEvent event) {
		this.editValidRule();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
        case BTN_OK:
            this.returnData();
            break;
        case BTN_ADD:
            FormShowParameter addValidRulePara = new FormShowParameter();
            addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
            addValidRulePara.setFormId(IDE_VALID_RULE_EDIT);
            addValidRulePara.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            addValidRulePara.setCustomParam(META_CONTEXT, getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
            // Unlike the button path in click, the toolbar add also forwards the "op" custom
            // parameter to the editor.
            addValidRulePara.setCustomParam("op", getView().getFormShowParameter().getCustomParams().get("op"));
            addValidRulePara.setCloseCallBack(new CloseCallBack(this, NEW_VALID_RULE));
            this.getView().showForm(addValidRulePara);
            break;
        case BTN_EDIT:
        	editValidRule();
            break;
        case BTN_DEL:
        	deleteValidRule();
            break;
        default:
			break;
        }
    }
	
	private void deleteValidRule() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
    	int rowKey = grid.getEntryState().getFocusRow();
    	int count = getModel().getEntryRowCount(ENTRY_KEY);
        // The row count is also checked, so an empty grid shows the tip instead of attempting a
        // delete.
        if (rowKey >= 0 && count > 0) {
            this.getModel().deleteEntryRow(ENTRY_KEY, rowKey);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ValidRulesPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
	}
	
	/**
	 * Resets the item state for the focused row, then opens the editor with isLock "true" when the
	 * row is inherited under either lock type. The editor still opens for locked rows, and the
	 * flag is what tells it the rule is locked.
	 */
	private void editValidRule() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
    	int rowKey = grid.getEntryState().getFocusRow();
    	if( rowKey == -1) {
         	this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ValidRulesPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
 			return;
         }
    	// All items are reset before the lock checks, in the same way as entryRowClick.
    	getView().setEnable(Boolean.valueOf(true), ALL_ITEMS);
		boolean value = ((Boolean)this.getModel().getValue(ENTRY_IS_INHERIT, rowKey));
		String lockType = getValidRulesExtensible();
		String isLock = "false";
		if(value) {
			if("speciallock".equals(lockType)) {
				getView().setEnable(Boolean.valueOf(false), ITEMS);
				isLock = "true";
			}else if("lock".equals(lockType)) {
				getView().setEnable(Boolean.valueOf(false), ALL_ITEMS);
				isLock = "true";
			}
		}
        FormShowParameter editValidRulePara = new FormShowParameter();
        editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
        editValidRulePara.setFormId(IDE_VALID_RULE_EDIT);
        if (rowKey > -1) {
        	editValidRulePara.setCustomParam("Rule", this.getModel().getValue(F_RULE, rowKey));
        } else {
           this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ValidRulesPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
           return;
        }
        editValidRulePara.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        editValidRulePara.setCustomParam(META_CONTEXT, getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
        editValidRulePara.setCustomParam("isLock", isLock);
        editValidRulePara.setCloseCallBack(new CloseCallBack(this, EDIT_VALID_RULE));
        this.getView().showForm(editValidRulePara);
	}

}
