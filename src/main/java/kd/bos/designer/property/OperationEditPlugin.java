/*
 * Drives the designer dialog that creates or edits one operation of a bill. It loads the incoming
 * operation map into model fields and lets the user pick the type, validation rules, services,
 * permission item, plugins and refresh fields through modal child forms. On OK it rebuilds the map
 * and returns it to the caller. A working copy of the operation is kept as JSON in the page cache
 * under "op": closedCallBack patches that copy and the visible fields, and getOperation starts
 * from it. Type-specific parameters are edited in a form embedded in the parameter tab, whose page
 * id is cached so it can be read back and closed. For extension metadata, lock settings from
 * ExtensibleDao disable fields, parameter editing and refresh-field removal for operations or
 * fields owned by another ISV.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.CallListParameter;
import kd.bos.metadata.entity.operation.CopyEntryParameter;
import kd.bos.metadata.entity.operation.CopyParameter;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.ExportEntryByTemplateParam;
import kd.bos.metadata.entity.operation.ExportEntryParam;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.entity.operation.FlowchartParameter;
import kd.bos.metadata.entity.operation.ImportEntryParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.ImportPreInsFile;
import kd.bos.metadata.entity.operation.JsParameter;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OpenFormParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.PrintParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.entity.operation.StatusConvertParameter;
import kd.bos.metadata.entity.operation.UnAuditParameter;
import kd.bos.metadata.entity.operation.ValidParameter;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

/**
 * Listens to button clicks, field-tree checks and refresh-field grid row clicks.
 * afterCreateNewData must run before these handlers, because it fills the page cache entries they
 * read back: op, FieldTree, checkNodes and billIsv.
 */
public class OperationEditPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, RowClickEventListener {

	private static final String F_TYPE = "FType";
	private static final String F_SERVICE_PLUGIN = "FServicePlugin";

	private static final String F_PERMISSIONDES = "fpermissiondes";
	private static final String F_SERVICE_DESC = "fservicedesc";

	/**
	 * Key of the field tree control, and also the page cache key under which the parsed tree is
	 * stored as JSON for treeNodeCheck.
	 */
	private static final String FIELD_TREE = "FieldTree";
	private static final String TAB_REFRESH_FIELDS = "tabrefreshfields";

	private static final String F_VALID_RULEDES = "fvalidruledes";
	private static final String F_SERVICE = "fservice";
	private static final String F_SERVICE_PLUGIN_1 = "fserviceplugin";

	private static final String F_SUCCESS_MSG = "fsuccessmsg";
	private static final String F_SAVE_AND_SUBMIT = "fsaveandsubmit";

	private static final String FORM_ID = "formId";
	private static final String FTYPE = "ftype";
	private static final String FCODE = "fcode";
	private static final String FNAME = "fname";

	private static final String VALIDATIONS = "Validations";

	// 校验规则
	private static final String F_VALID_RULE = "FValidRule";
	// 操作关联的服务
	private static final String OP_BIZ_RULES = "OpBizRules";
	// 操作关联的权限项
	private static final String PERMISSION_ITEM = "PermissionItem";
	/**
	 * Hidden field holding the selected permission item as JSON; fpermissiondes only shows that
	 * item's name.
	 */
	private static final String F_PERMISSION = "fpermission";
	// 操作参数
	private static final String PARAMETER = "Parameter";
	// 表单上下文
	private static final String META_CONTEXT = "MetaContext";
	/**
	 * Passed through unchanged to the embedded parameter settings form.
	 */
	public static final String PARAM_PROPERTY_NAME = "propertyName";
	// 刷新字段
	private static final String REFRESH_FIELDS = "RefreshFields";

	private static final String FIELD_NAME = "fieldname";
	/**
	 * Page cache key of the JSON list of checked tree node ids as they stood after the last check
	 * event; treeNodeCheck diffs the current tree state against it.
	 */
	private static final String CHECK_NODES = "checkNodes";
	private static final String VALUE = "value";
	private static final String ITEM_ID = "ItemId";

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	// 操作参数设置TAB页面ID
	private static final String TAB_PARA_SETTINGS_PAGE_ID = "TabParaSettings_PageId";

	private static final String OPERATE_PARAM = "OperateParam";

	private static final String META_TYPE = "metaType";

   /**
    * Entry grid of refresh-field rows; each row holds fieldname (a tree node id) and displayname
    * (that node's text).
    */
   private static final String REFRESH_FIELDS_1 = "refreshfields";
   private static final String OPERATION_TYPE = "OperationType";
   private static final String DESCRIPTION = "Description";

   private static Log log = LogFactory.getLog(OperationEditPlugin.class);
   /**
    * Rule id that lets a push-and-save operation pass getOperation's check even when the target
    * bill or the rule id is empty.
    */
   private static final String ALL_RULE = "@all";
   private static final String MOBILE_BILL_NUMBER = "mobileBillNumber";
	/**
	 * Both the custom parameter carrying the incoming operation map and the page cache key of the
	 * working copy.
	 */
	private static final String OP = "op";
   /**
    * Operation type ids for which setVisible hides the confirm message field.
    */
   private static final Set<String> disableComfirmMsgOpId = new HashSet<>();
   static {
      disableComfirmMsgOpId.add("close");
      disableComfirmMsgOpId.add("returndata");
   }

	/**
	 * Hooks the picker buttons of the type, validation-rule, plugin, permission and service text
	 * fields so their button clicks reach click, along with the OK and remove buttons, the field
	 * tree check event and the refresh-field grid row click.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnok", "btnremove" });
		TextEdit textEdit = this.getView().getControl(F_TYPE);
		textEdit.addButtonClickListener(this);
		textEdit = this.getView().getControl("FValidRuledes");
		textEdit.addButtonClickListener(this);
		textEdit = this.getView().getControl(F_SERVICE_PLUGIN);
		textEdit.addButtonClickListener(this);
		textEdit = this.getView().getControl(F_PERMISSIONDES);
		textEdit.addButtonClickListener(this);
		textEdit = this.getView().getControl(F_SERVICE_DESC);
		textEdit.addButtonClickListener(this);
		
		TreeView fieldtree=this.getControl(FIELD_TREE);
		fieldtree.addTreeNodeCheckListener(this);

		EntryGrid grid = this.getControl(REFRESH_FIELDS_1);
		grid.addRowClickListener(this);

	}

	/**
	 * 设置显示的Tab，列表包含操作时，不需要显示操作处理的页签。
	 * 
	 */
	private void setQueryListModel() {
		// Changes the layout only for forms whose model type is QueryListModel: it activates
		// tabothercontrol and hides the parameter tab, the refresh tab and all processing fields.
		if (isQueryListModel()) {
			Tab tab = (Tab) this.getControl("tabap");
			tab.activeTab("tabothercontrol");

			this.getView().setVisible(Boolean.FALSE,
					new String[] { "tabparasettings", "tabrefreshfields", "fvalidruledes", "fvalidrule",
							"fservicedesc", "fservice", "fserviceplugin", "fconfirmmsg", "fsuccessmsg", "flogenable",
							"fsaveandsubmit" });
		}
	}

	/**
	 * 是查询列表
	 */
	private boolean isQueryListModel() {
		// Resolves the formId custom parameter to a form metadata id and reads that metadata on
		// every call; without a formId the result is false.
		if (getView().getFormShowParameter().getCustomParam(FORM_ID) != null) {
			String formId = MetadataDao.getIdByNumber((String) getView().getFormShowParameter().getCustomParam(FORM_ID),
					MetaCategory.Form);
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
			return "QueryListModel".equals(formMetadata.getModelType());
		}
		return false;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
      // 屏蔽掉文本TextField内置的清除按钮
      deleteTextClearButton(F_VALID_RULEDES);
      deleteTextClearButton(F_SERVICE_PLUGIN_1);
      // In edit mode the operation type field is read-only, so an existing operation keeps its
      // type.
      String buttonOpType = (String) this.getView().getFormShowParameter().getCustomParam("buttonOpType");
      if ("isEditOp".equals(buttonOpType)) {
         this.getView().setEnable(Boolean.FALSE, new String[] { FTYPE });
      }
		// 获取参数

		 Map<String, Object> op = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("op");
		// An incoming operation map is copied field by field into the model. Its validation list,
		// service list and permission item each also get a readable description through
		// setFValidRuleDes, setFServiceDes and setFPermissiondes.
		if (op != null) {
         this.getModel().setValue(FTYPE, op.get(OPERATION_TYPE));
         this.getModel().setValue(FCODE, op.get("Key"));
         this.getModel().setValue(FNAME, op.get("Name"));

         Object validations = op.get(VALIDATIONS);
         // A blank Validations entry becomes an empty list, so the hidden field always holds a
         // JSON array, at least "[]".
         List<Map<String,Object>> fvalidRuleList = StringUtils.isBlank(validations) ? new ArrayList<>():(List<Map<String,Object>>) validations;
			this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(fvalidRuleList));
			this.setFValidRuleDes(fvalidRuleList);

         Object opBizRules = op.get("OpBizRules");
			if (opBizRules != null) {
          // OpBizRules is parsed from its string form only to build the service names; the raw
          // string itself goes into the hidden fservice field.
          List<Map<String, Object>> rules = SerializationUtils.fromJsonStringToList(opBizRules.toString(), Map.class);
          this.getModel().setValue(F_SERVICE, opBizRules.toString());
          this.setFServiceDes(rules);
			}

         // A blank PermissionItem becomes an empty map, so the hidden field holds "{}" and the
         // description is cleared.
         Map<String, Object> permission = StringUtils.isBlank(op.get(PERMISSION_ITEM)) ? new HashMap<>() :
            (Map<String, Object>) op.get(PERMISSION_ITEM);
			this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(permission == null ? new HashMap() : permission));
			setFPermissiondes(permission);

         Object plugins = op.get("Plugins");
			this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins == null ? new ArrayList() : plugins));
         this.getModel().setValue("FConfirmMsg", op.get("ConfirmMsg"));
         this.getModel().setValue("FSuccessMsg", op.get("SuccessMsg"));
         this.getModel().setValue("FLogEnable", op.get("LogEnable"));
         this.getModel().setValue("FOpMessageEnable", op.get("OpMessageEnable"));
         this.getModel().setValue("FSaveAndSubmit", op.get("SaveAndSubmit"));

			// Opens the embedded parameter form for this type, seeded with the stored Parameter
			// map.
			showParameterSettings(op.get(OPERATION_TYPE), op.get(PARAMETER));
		} else {
			// A new operation starts from a map carrying only the _Type_ marker; getOperation
			// later adds Id and the remaining keys.
			op = new HashMap();
			op.put("_Type_", "Operation");
		}

		// MetaContext is a list of lists; its first element is the bill context from which the
		// selectable field tree is built.
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		List<Map<String, Object>> billContext = context.get(0);
		// 初始化树型菜单
		Map<String, Object> fieldTree = EntityMetadataUtil.getBillFieldTree(billContext);
		TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", "Items");
		TreeView tree = this.getView().getControl(FIELD_TREE);
		tree.addNode(root);
		// The tree is cached as JSON so treeNodeCheck can look nodes up without rebuilding it from
		// metadata.
		getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
      Map<String, Object> valueMap = getValueMap();
      String entityId = (String) valueMap.get("entityId");
      String modelType = (String) valueMap.get("modelType");
      String opId = (String) valueMap.get("opId");
      EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
      // The bill's ISV is cached for isThirdIsv, entryRowClick and the child forms opened later.
      getPageCache().put("billIsv", entityMetadata.getIsv());
      // 扩展元数据中他方开发的操作，编码不允许修改
      Map<String, Object> curOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
      if (curOp != null) {
         String opIsv = (String) curOp.get("IsvFlag");
         // The code field is locked only when the entity's dev type is "2", global extension
         // limits are on, and the operation's IsvFlag is in DesignerUtils.ISV_LIST but differs
         // from the entity's ISV; otherwise it is explicitly enabled.
         if ("2".equals(entityMetadata.getDevType()) && entityMetadata.isEnableGlobalExtLimits()
                 && DesignerUtils.ISV_LIST.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
            getView().setEnable(Boolean.FALSE, new String[]{FCODE});
         } else {
            getView().setEnable(Boolean.TRUE, new String[]{FCODE});
         }
      }
      // Lock type of the refresh-fields-after-operation property, passed to isLockTreeNode for
      // every stored field.
      ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
            modelType, opId, "refreshfieldsafterop");
      String curId = "";
      List<Map<String, Object>> fieldIds = new ArrayList();
      List<TreeNode> checkNodes = new ArrayList<>();
      List<String> checkNodeIds = new ArrayList<>();
      // Stored refresh fields rebuild the grid. Each stored Id is looked up in the tree, disabled
      // when isLockTreeNode says so, and, only for leaf nodes, checked and given one grid row. Ids
      // missing from the tree are dropped silently. Example: stored ids [f1, grp], where grp has
      // children, yield one row for f1 and leave grp unchecked.
      if (op.containsKey(REFRESH_FIELDS) && op.get(REFRESH_FIELDS) instanceof List) {
         fieldIds = (List) op.get(REFRESH_FIELDS);
         IDataModel model = getModel();
         model.deleteEntryData("refreshFields");
         for (Map<String, Object> fieldId : fieldIds) {
            curId = (String) fieldId.get("Id");
            TreeNode node = root.getTreeNode(curId, 16);
            if (node != null) {
               node.setDisabled(isLockTreeNode((String) fieldId.get("Id"), entityMetadata, lockTypeRefresh, opId));
               if (node.getChildren() == null) {
                  checkNodes.add(node);
                  checkNodeIds.add(node.getId());
                  int rowindex = model.createNewEntryRow("refreshFields");
                  model.setValue(FIELD_NAME, node.getId(), rowindex);
                  model.setValue("displayname", node.getText(), rowindex);
               }
            }
         }
         tree.checkNodes(checkNodes);
      }
      // Cached even when empty, because treeNodeCheck parses this entry as the previous checked
      // set.
      getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
		// The working operation map is cached last, so for a new operation it holds the _Type_
		// marker.
		getPageCache().put(OP, SerializationUtils.toJsonString(op));
   }

	/**
	 * Pushes a metadata patch of the form {item: {showClearButton: false}} to the given control.
	 */
	private void deleteTextClearButton(String buttonKey) {
		Map<String, Object> editor = new HashMap<>();
		Map<String, Object> item = new HashMap<>();
		editor.put("showClearButton", false);
		item.put("item", editor);
		this.getView().updateControlMetadata(buttonKey, item);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Visibility depends on the loaded type, so it is evaluated after data binding; extension
		// locks apply only to an operation opened for editing.
		super.afterBindData(e);
      setVisible();
      if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
         setExtLock();
      }
   }

   /**
    * 设置扩展开发相关的锁定信息
    */
   private void setExtLock() {
      // Locks nothing unless the entity metadata exists, its dev type is "2", an op id is known,
      // and the operation's IsvFlag is in DesignerUtils.ISV_LIST but differs from the entity ISV.
      // String.valueOf turns a missing IsvFlag into the text "null", which then decides
      // membership.
      Map<String, Object> currentOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
      Map<String, Object> valueMap = getValueMap();
      String entityId = (String) valueMap.get("entityId");
      String modelType = (String) valueMap.get("modelType");
      EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
      if (entityMetadata == null) {
         return;
      }
      if (!"2".equals(entityMetadata.getDevType())) {
         return;
      }
      String opId = (String) valueMap.get("opId");
      if (StringUtils.isBlank(opId)) {
         return;
      }
      String opIsv = String.valueOf(currentOp.get("IsvFlag"));
      if (DesignerUtils.ISV_LIST.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
         String permission = (String) this.getModel().getValue(F_PERMISSIONDES);
         // 判断权限项
         ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
            modelType, opId, "permission");
         Set<String> oriPerm = ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId, opId,
            "PermissionItemId");
         // lock always disables the permission field. speciallock disables it only when a
         // permission is shown and the base metadata already defines one, so an extension can
         // still add a permission that the base lacks.
         if ("lock".equals(lockType.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] { F_PERMISSIONDES });
         } else if ("speciallock".equals(lockType.toString())
            && StringUtils.isNotBlank(permission) && !oriPerm.isEmpty()) {
            getView().setEnable(Boolean.FALSE, new String[] { F_PERMISSIONDES });
         } else {
            getView().setEnable(Boolean.TRUE, new String[] { F_PERMISSIONDES });
         }
         // 判断确认提示和成功提示
         ExtLockTypeEnum lockTypeMsg = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
            modelType, opId, "operationprompt");
         // Confirm and success messages share one lock type; only a plain lock disables them.
         if ("lock".equals(lockTypeMsg.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] { "fconfirmmsg", F_SUCCESS_MSG });
         } else {
            getView().setEnable(Boolean.TRUE, new String[] { "fconfirmmsg", F_SUCCESS_MSG });
         }
         // 判断操作日志和操作原因
         ExtLockTypeEnum lockTypeLog = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
            modelType, opId, "writeoperationlog");
         // Both defaults stay false when the parent metadata or the matching operation is missing,
         // so speciallock then leaves the checkboxes enabled.
         boolean logEnable = false;
         boolean opMessageEnable = false;
         // 从父元数据中读取同一操作的原始设置
         EntityMetadata parentMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getParentId(),
            MetaCategory.Entity);
         if (parentMetadata != null) {
            List<Operation> operations = parentMetadata.getRootEntity().getOperations();
            if (operations != null && !operations.isEmpty()) {
               Optional<Operation> first =
                     operations.stream().filter(op -> opId.equals(op.getId())).findFirst();
               if (first.isPresent()) {
                  Operation operation = first.get();
                  logEnable = operation.isLogEnable();
                  opMessageEnable = operation.isOpMessageEnable();
               }
            }

         }
         // speciallock disables the log checkbox only when the parent operation already enables
         // logging; the reason checkbox below follows the same rule with OpMessageEnable.
         if ("lock".equals(lockTypeLog.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] { "flogenable" });
         } else if ("speciallock".equals(lockTypeLog.toString()) && logEnable) {
            getView().setEnable(Boolean.FALSE, new String[] { "flogenable" });
         } else {
            getView().setEnable(Boolean.TRUE, new String[] { "flogenable" });
         }
         ExtLockTypeEnum lockTypeReason = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
            modelType, opId, "recordoperationreason");
         if ("lock".equals(lockTypeReason.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] { "fopmessageenable" });
         } else if ("speciallock".equals(lockTypeReason.toString()) && opMessageEnable) {
            getView().setEnable(Boolean.FALSE, new String[] { "fopmessageenable" });
         } else {
            getView().setEnable(Boolean.TRUE, new String[] { "fopmessageenable" });
         }
         // 获取原始的刷新字段
         Set<String> oriRefreshFields = ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId, opId,
            REFRESH_FIELDS);
         // The base refresh fields and the lock type are cached for entryRowClick, which decides
         // per grid row whether removal is allowed.
         getPageCache().put("oriRefreshFields", SerializationUtils.toJsonString(oriRefreshFields));
         ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
            modelType, opId, "refreshfieldsafterop");
         getPageCache().put("refreshfieldsafterop_locktype", lockTypeRefresh.toString());
         TreeView treeView = this.getControl("fieldtree");
         // 刷新锁定字段
         if ("lock".equals(lockTypeRefresh.toString())) {
            treeView.setMulti(Boolean.FALSE);
            getView().setEnable(Boolean.FALSE, new String[] { "btnremove" });
         } else if ("speciallock".equals(lockTypeRefresh.toString())) {
            treeView.setMulti(Boolean.TRUE);
         } else {
            treeView.setMulti(Boolean.TRUE);
            getView().setEnable(Boolean.TRUE, new String[] { "btnremove" });
         }
		}
   }

	@Override
	public void click(EventObject evt) {
		// Dispatches by control key, ignoring case; the field keys are the text fields whose
		// picker buttons were registered in registerListener.
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equalsIgnoreCase(key)) {
			this.returnDataToParentAndClose();
		} else if (F_TYPE.equalsIgnoreCase(key)) {
			this.selectOperateType();
		} else if (F_VALID_RULEDES.equalsIgnoreCase(key)) {
			this.selectValidRules();
		} else if (F_PERMISSIONDES.equalsIgnoreCase(key)) {
			this.selectPermission();
		} else if (F_SERVICE_PLUGIN.equalsIgnoreCase(key)) {
			this.selectServicePlugins();
		} else if ("btnremove".equalsIgnoreCase(key)) {
			this.removeRefreshFields();
		} else if (F_SERVICE_DESC.equalsIgnoreCase(key)) {
			// 选择服务
			this.selectService();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyChangeName = e.getProperty().getName();

		if(StringUtils.equalsIgnoreCase(propertyChangeName, F_PERMISSIONDES)){
			// Only a cleared description matters. The hidden JSON is removed, and so are the
			// PermissionItem and PermissionItemId keys of the cached op, so getOperation then
			// returns an empty permission.
			Object newValue = e.getChangeSet()[0].getNewValue();
     if (StringUtils.isBlank(newValue)) {
        this.getModel().beginInit();
        this.getModel().setValue(F_PERMISSION, null);
        this.getModel().endInit();
        // 将op中的该字段置空
        Map<String, Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
        op.remove(PERMISSION_ITEM);
        op.remove("PermissionItemId");
        getPageCache().put(OP, SerializationUtils.toJsonString(op));
     }
		} else if (StringUtils.equalsIgnoreCase(propertyChangeName, "ftype")) {
         // Changing the type invalidates type-specific selections. Validations, services,
         // permission and their descriptions are cleared in init mode, and the matching keys leave
         // the cached op.
         this.getModel().beginInit();
         this.getModel().setValue(F_VALID_RULE, null);
         this.getModel().setValue(F_SERVICE, null);
         this.getModel().setValue(F_PERMISSION, null);

         this.getModel().setValue(F_VALID_RULEDES, null);
         this.getModel().setValue(F_PERMISSIONDES, null);
         this.getModel().setValue(F_SERVICE_PLUGIN_1, null);
         this.getModel().setValue(F_SERVICE_DESC, null);
         this.getModel().endInit();

         Map<String, Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
         op.remove(VALIDATIONS);
         op.remove(PERMISSION_ITEM);
         op.remove("PermissionItemId");
         op.remove(OP_BIZ_RULES);
         getPageCache().put(OP, SerializationUtils.toJsonString(op));
		} else if(StringUtils.equalsIgnoreCase(propertyChangeName, FCODE)) {
         // For third-party ISV development the code is forced to start with the current ISV id. A
         // blank code becomes the id plus "_", and a code without the prefix is rewritten by
         // appendIsvPrefix. The prefix check ignores case, so an already prefixed code is left
         // alone.
         Object v = e.getChangeSet()[0].getNewValue();
         String isv = ISVService.getISVInfo().getId();
         if (isThirdIsv()) {
            this.getModel().beginInit();
            if (StringUtils.isBlank(v)){
               this.getModel().setValue(FCODE, isv + '_');
            } else if(!StringUtils.startsWithIgnoreCase(v.toString(), isv)) {
               this.getModel().setValue(FCODE, appendIsvPrefix(isv, v.toString()));
            }
            this.getModel().endInit();
         }
      }
	}

	/**
	 * 是否三方应用开发
	 * @return
	 */
	private boolean isThirdIsv() {
		// True when the bill has an ISV and ISVService.hasStandardRule returns false for it; a
		// blank billIsv cache entry gives false.
		String billIsv = getPageCache().get("billIsv");
		return StringUtils.isNotBlank(billIsv) && !ISVService.hasStandardRule(billIsv);
	}

	private String appendIsvPrefix(String isv, String v) {
		// Lower-cases the code with the English locale, prefixes it, then cuts the result to 50
		// characters. Example: isv "abc" and "MyOp" give "abc_myop"; a 60-character result keeps
		// only its first 50.
		String defKey = isv + '_' + v.toLowerCase(Locale.ENGLISH);
		if (defKey.length() <= 50) {
			return defKey;
		}
		return defKey.substring(0, 50);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// A child form closed without return data changes nothing.
		if (evt.getReturnData() == null) {
			return;
		}
		String actionId = evt.getActionId();
		// OperationType选择页面的返回值为{"FType":xx,"FCode":xx,"FName":xxx}
		if ("selectOperateType".equalsIgnoreCase(actionId)) {
         Map<String, Object> op = (Map<String, Object>) evt.getReturnData();
			this.getModel().setValue(FTYPE, op.get("FType"));
			this.getModel().setValue(FCODE, op.get("FCode"));
			this.getModel().setValue(FNAME, op.get("FName"));

			// A freshly chosen type has no stored parameter, so the parameter form opens empty;
			// setVisible then re-evaluates which fields the new type allows.
			showParameterSettings(op.get("FType"), null);

			setVisible();
		} else if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
         // The plugin editor returns {value: [...]}; only the list is stored, as JSON.
         Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
         List<Map<String, Object>> plugins = (List<Map<String, Object>>) ret.get(VALUE);
			this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins));
		} else if ("setValidRules".equalsIgnoreCase(actionId)) {
         // Validation rules go both to the hidden JSON field and to the cached op, and the
         // description is rebuilt; a blank result yields an empty description list.
         Map<String, Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
			this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(evt.getReturnData()));
         this.setFValidRuleDes(StringUtils.isBlank(evt.getReturnData()) ? new ArrayList<>() :
            (List<Map<String, Object>>) evt.getReturnData());
			op.put(VALIDATIONS, evt.getReturnData());
			getPageCache().put(OP, SerializationUtils.toJsonString(op));
		} else if ("selectPermitems".equals(actionId)) {
         Map<String, Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
			// PermissionItem in the cached op is reset to an empty map whenever it is missing or
			// not a map, and is then replaced by the selection; PermissionItemId mirrors the
			// ItemId of that selection.
			if (!op.containsKey(PERMISSION_ITEM) || op.get(PERMISSION_ITEM) == null
					|| !(op.get(PERMISSION_ITEM) instanceof Map)) {
				op.put(PERMISSION_ITEM, new HashMap<>());
			}

			Map<String, Object> permitems = (Map<String, Object>) evt.getReturnData();
         Map<String, Object> listPermitems = (Map<String, Object>) permitems.get(VALUE);
			this.setFPermissiondes(listPermitems);
			this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(listPermitems));

			op.put(PERMISSION_ITEM, listPermitems);
			Object itemId = listPermitems.get(ITEM_ID);
			op.put("PermissionItemId", itemId);
			getPageCache().put(OP, SerializationUtils.toJsonString(op));
      } else if ("operationService".equals(actionId)) {
         // Selected services replace OpBizRules in the cached op and the hidden fservice JSON, and
         // their names form the description.
         Map<String, Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
         op.put(OP_BIZ_RULES, evt.getReturnData());
         getPageCache().put(OP, SerializationUtils.toJsonString(op));
			this.setFServiceDes((List<Map<String, Object>>) evt.getReturnData());
         this.getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(evt.getReturnData()));
		}
	}

	/**
	 * Joins the Description of each rule with ", ": [{Description: A}, {Description: B}] gives "A,
	 * B". A rule without a description adds an empty piece, and while the text is still blank no
	 * separator is added. A blank list leaves the field unchanged. The write happens in init mode,
	 * and the control is then refreshed explicitly.
	 */
	public void setFValidRuleDes(List<Map<String, Object>> fvalidRuleList) {
		String fvalidruledes = "";
		if (!StringUtils.isBlank(fvalidRuleList)) {
			for (Map<String, Object> map : fvalidRuleList) {
            String des = map.get(DESCRIPTION) == null ? "" : (String) map.get(DESCRIPTION);
            fvalidruledes += StringUtils.isBlank(fvalidruledes) ? des : ", " + des;
			}
			this.getModel().beginInit();
			this.getModel().setValue(F_VALID_RULEDES, fvalidruledes);
			this.getModel().endInit();
			this.getView().updateView(F_VALID_RULEDES);
		}
	}

	/**
	 * Joins each service's Name the same way, but writes it as a normal value change, without init
	 * mode or an explicit view update.
	 */
	public void setFServiceDes(List<Map<String, Object>> fserviceList) {
		String val = "";
		if (!StringUtils.isBlank(fserviceList)) {
			for (Map<String, Object> element : fserviceList) {
				String des = element.get("Name") == null ? "" : element.get("Name").toString();
            val += StringUtils.isBlank(val) ? des : ", " + des;
			}
			this.getModel().setValue(F_SERVICE_DESC, val);
		}
	}

	/**
	 * Shows the name of the permission item whose id is under ItemId; a null map or one without
	 * ItemId clears the description. If the item cannot be loaded, the name written is null.
	 */
	public void setFPermissiondes(Map<String, Object> permission) {
		this.getModel().beginInit();
		if (permission != null && permission.containsKey(ITEM_ID)) {
			List<String> permissionIds = new ArrayList<>();
			permissionIds.add((String) permission.get(ITEM_ID));
			Map<String, String> permissionMap = getPermItemsByIds(permissionIds);
			this.getModel().setValue(F_PERMISSIONDES, permissionMap.get("name"));
		} else {
			this.getModel().setValue(F_PERMISSIONDES, "");
		}
		this.getModel().endInit();
		this.getView().updateView(F_PERMISSIONDES);
	}

	/**
	 * 通过权限项Id获取权限项名称
	 * 
	 * @param ids
	 * @return
	 */
	private Map<String, String> getPermItemsByIds(List<String> ids) {
		// Loads the perm_permitem objects from the business data cache and stores their name under
		// the single key "name", so with several ids only the last loaded name remains; callers
		// pass one id. Null or empty ids give an empty map.
		Map<String, String> permItems = new HashMap(16);
		if (ids != null && ids.size() > 0) {
			Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(),
					EntityMetadataCache.getDataEntityType("perm_permitem"));
			for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
				DynamicObject dynamicObject = entry.getValue();
				permItems.put("name", dynamicObject.get("name").toString());
			}
		}
		return permItems;
	}

	/**
	 * Rebuilds the operation map from the cached working copy plus the current field values, so
	 * keys not edited here, such as _Type_ or OpBizRules set by callbacks, survive. A new Id is
	 * generated only when absent, which keeps an edited operation's identity. Returns null after
	 * showing an error when a push-and-save parameter lacks a target bill or rule.
	 */
	private Map<String, Object> getOperation() {
    Map<String, Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);

		String opType = (String) this.getModel().getValue(FTYPE);
		IDataModel model = this.getModel();
		op.put(OPERATION_TYPE, opType);
		if(!op.containsKey("Id")) {
		    op.put("Id", Uuid16.create().toString());
        }
		op.put("Key", model.getValue(FCODE));
		op.put("Name", model.getValue(FNAME));
		 
       Object plugins = model.getValue(F_SERVICE_PLUGIN);
		op.put("Plugins", StringUtils.isBlank(plugins) ? new ArrayList<>()
            : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
       Object confirmMsg = model.getValue("FConfirmMsg");
		op.put("ConfirmMsg", confirmMsg == null ? "" : confirmMsg.toString());
       Object successMsg = model.getValue("FSuccessMsg");
		op.put("SuccessMsg", successMsg == null ? "" : successMsg.toString());
       Object logEnable = model.getValue("FLogEnable");
		// Unset checkboxes are written as false.
		op.put("LogEnable", logEnable == null ? false : (Boolean) logEnable);
       Object opMsg = model.getValue("FOpMessageEnable");
		op.put("OpMessageEnable", opMsg == null ? false : (Boolean) opMsg);
		// 保存并提交设置
		if ("submit".equals(opType)) {
          Object saveAndSubmit = model.getValue("FSaveAndSubmit");
			op.put("SaveAndSubmit", saveAndSubmit == null ? false : (Boolean) saveAndSubmit);
		}

		// The parameter is read from the embedded settings form; with no form open it is a
		// NoneParameter.
		OperationParameter parameter = createOperationParameter(opType);
		if (parameter instanceof PushAndSaveParameter) {
			String targetBill = ((PushAndSaveParameter) parameter).getTargetBill();
			String ruleId = ((PushAndSaveParameter) parameter).getRuleId();
         // Example: a target bill with an empty rule id fails; rule id "@all" passes whatever the
         // target bill is; a target bill and a rule id both set pass.
         if ((StringUtils.isEmpty(targetBill) || StringUtils.isEmpty(ruleId)) && !ALL_RULE.equals(ruleId)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择下推目标单和转换规则。",
               "OperationEditPlugin_0", BOS_DESIGNER_PLUGIN));
				return null;
			}
		}

      List<IDataEntityType> dts = new ArrayList(10);
		// The parameter object is serialized to a map and stored under Parameter;
		// returnDataToParentAndClose later reads Form, ModelType, TargetKey and ShowType from this
		// map.
		op.put(PARAMETER, new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(parameter, null));

      Object validtions = model.getValue(F_VALID_RULE);
		op.put(VALIDATIONS, StringUtils.isBlank(validtions) ? new ArrayList<>()
            : SerializationUtils.fromJsonStringToList(validtions.toString(), Map.class));

      Object permission = model.getValue(F_PERMISSION);
		op.put(PERMISSION_ITEM, StringUtils.isBlank(permission) ? new HashMap<>()
            : SerializationUtils.fromJsonString(permission.toString(), Map.class));

      // Refresh fields are taken from the tree's checked ids rather than from the grid rows. They
      // are wrapped in FieldIdListSerializer and serialized, and the resulting Items entry becomes
      // RefreshFields, or an empty list when absent.
      TreeView treeView = (TreeView) this.getView().getControl(FIELD_TREE);
		List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();
      List<FieldId> selFields = new ArrayList(10);
		for (String id : selNodeIds) {
			FieldId fieldId = new FieldId(id);
			selFields.add(fieldId);
		}
      FieldIdListSerializer refreshFieldsJson = new FieldIdListSerializer();
		refreshFieldsJson.setItems(selFields);
		Map<String, Object> dynamicRefreshFiledsJson = new DcJsonSerializer(new ListDcxmlBinder(false, dts))
				.serializeToMap(refreshFieldsJson, null);
      Object items = dynamicRefreshFiledsJson.get("Items");
		op.put(REFRESH_FIELDS, items == null ? new ArrayList<>() : items);
		return op;
	}

	/**
	 * Maps an operation type id to its parameter object by reading the settings form's model; a
	 * null view yields NoneParameter. Known types read named properties. Any other type, including
	 * push and pushandsave, asks the form's AbstractOpParameterPlugin, whose check must pass or a
	 * KDBizException carries the collected message.
	 */
	public static OperationParameter createOperationParameter(String opType, final IFormView paraEditView) {
		if (paraEditView == null) {
			return new NoneParameter();
		} else {
			final IDataModel settingsModel = (IDataModel) paraEditView.getService(IDataModel.class);

			// Returns the property's value only when the settings entity declares it with a
			// boolean type, and false otherwise, so types whose form lacks CheckDataVersion still
			// get a value; a declared boolean holding null yields null.
			IFunction<String, Boolean> getValueFunc = new IFunction<String, Boolean>() {

				@Override
				public Boolean apply(String propName) {
					IDataEntityProperty prop = settingsModel.getDataEntityType().getProperty(propName);
					if (prop != null && (prop.getPropertyType() == boolean.class || prop.getPropertyType() == Boolean.class)) {
						return (Boolean) settingsModel.getValue(propName);
					} else {
						return false;
					}
				}

			};

			OperationParameter parameter = null;
			switch (opType) {
			case "submit": {
				SaveParameter saveParameter = new SaveParameter();
               Object statusField = settingsModel.getValue("OperateStatusField");
				saveParameter.setStatusFieldId(statusField == null ? null : statusField.toString());
               Object status = settingsModel.getValue("OperateStatus");
				saveParameter.setValue(status == null ? null : status.toString());
               Object afterOperation = settingsModel.getValue("AfterOperation");
				saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());
				// Save-op settings are attached only when a saveop value exists, with issave
				// defaulting to false.
				if (settingsModel.getValue("saveop") != null) {
					String saveOpKey = settingsModel.getValue("saveop").toString();
					boolean isSave = settingsModel.getValue("issave") == null
							? false
							: (Boolean) settingsModel.getValue("issave");
					Map<String, Object> saveOp = new HashMap<>();
					saveOp.put("key", saveOpKey);
					saveOp.put("isSave", isSave);
					saveParameter.setSaveOpSetting(saveOp);
				}
				saveParameter.setCheckDataVersion((Boolean) getValueFunc.apply("CheckDataVersion"));
				parameter = saveParameter;
				break;
			}
			// draft and unsubmit share the status field, status value and after-operation
			// settings, without the data version check.
			case "draft":
			case "unsubmit":
				SaveParameter saveParameter = new SaveParameter();

            Object statusField = settingsModel.getValue("OperateStatusField");
				saveParameter.setStatusFieldId(statusField == null ? null : statusField.toString());

            Object status = (Object) settingsModel.getValue("OperateStatus");
				saveParameter.setValue(status == null ? null : status.toString());

            Object afterOperation = settingsModel.getValue("AfterOperation");
				saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());

				parameter = saveParameter;
				break;

			// save takes the after-operation setting, status field and data version check, but no
			// status value.
			case "save":
				saveParameter = new SaveParameter();
            Object afterOperation1 = settingsModel.getValue("AfterOperation");
				saveParameter.setAfterOperation(afterOperation1 == null ? null : afterOperation1.toString());
				saveParameter.setStatusFieldId((String) settingsModel.getValue("OperateStatusField"));
				saveParameter.setCheckDataVersion((Boolean) getValueFunc.apply("CheckDataVersion"));
				parameter = saveParameter;
				break;
			// enable and disable reuse SaveParameter, with the status field and value read from
			// statuscouvertfield and statuscovertname.
			case "enable":
			case "disable":
				SaveParameter enableParameter = new SaveParameter();

            Object enableStatusField = settingsModel.getValue("statuscouvertfield");
				enableParameter.setStatusFieldId(enableStatusField == null ? null : enableStatusField.toString());

            Object sta = settingsModel.getValue("statuscovertname");
				enableParameter.setValue(sta == null ? null : sta.toString());

				parameter = enableParameter;
				break;
			case "audit":
				AuditParameter auditParameter = new AuditParameter();
				auditParameter.setStatusFieldId(settingsModel.getValue("AuditStatusField"));
				auditParameter.setValue(settingsModel.getValue("AuditStatus"));
				auditParameter.setCommentFieldId(settingsModel.getValue("AuditCommentField"));
				auditParameter.setCheckDataVersion((Boolean) getValueFunc.apply("CheckDataVersion"));
				parameter = auditParameter;
				break;
			case "unaudit":
				UnAuditParameter unAuditParameter = new UnAuditParameter();
				unAuditParameter
						.setStatusFieldId(settingsModel.getValue("UnAuditStatusField"));
				unAuditParameter.setValue(settingsModel.getValue("UnAuditStatus"));
				unAuditParameter
						.setCommentFieldId(settingsModel.getValue("UnAuditCommentFiel"));
				parameter = unAuditParameter;
				break;
			case "copy":
				CopyParameter copyParameter = new CopyParameter();
				copyParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));
				copyParameter.setCopyEmptyRow(settingsModel.getValue("CopyEmptyRow") != null
						&& Boolean.parseBoolean(settingsModel.getValue("CopyEmptyRow").toString()));
				// The iscopydisableddata checkbox is inverted: ticking it turns the disabled-data
				// check off. Unboxing to primitive boolean requires the value to be non-null.
				copyParameter.setCheckDisabled(!(boolean) settingsModel.getValue("iscopydisableddata"));
				parameter = copyParameter;
				break;
			case "delete":
				DelParameter delParameter = new DelParameter();
				delParameter.setOperationKey(settingsModel.getValue("AfterDelCtrlField"));
				delParameter.setListDelScope(settingsModel.getValue("ListDelScope"));
				delParameter.setEnableTrashData((Boolean) settingsModel.getValue("EnableTrashData"));
				delParameter.setEnableTrashView((Boolean) settingsModel.getValue("EnableTrashView"));
				delParameter.setEnableRestoreData((Boolean) settingsModel.getValue("EnableRestoreData"));
				// draftvalidreference is read only when the settings form declares that property.
				if (paraEditView.getModel().getProperty("draftvalidreference") != null) {
					delParameter.setDraftValidReference(
							(Boolean) paraEditView.getModel().getValue("draftvalidreference"));
				}
				parameter = delParameter;
				break;
			case "statusconvert":
				StatusConvertParameter statusParameter = new StatusConvertParameter();
				statusParameter.setStatusFieldId((String) settingsModel.getValue("StatusFieldId"));
				statusParameter.setValue((String) settingsModel.getValue("Status"));
				statusParameter.setFullBillOperate((Boolean) settingsModel.getValue("IsFullBillOperate"));
				parameter = statusParameter;
				break;
			case "newentry":
				NewEntryParameter newEntryParameter = new NewEntryParameter();
				newEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
				parameter = newEntryParameter;
				break;
			case "switchentryview":
				EntryOpParameter entryParameter = new EntryOpParameter();
				entryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
				parameter = entryParameter;
				break;
			case "deleteentry":
				Object afterDelRowFocus = settingsModel.getValue("AfterDelRowFocus");
				EntryOpParameter deleteEntryParameter = new EntryOpParameter();
				deleteEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
				// Only the value lostFocus is copied; anything else leaves the parameter's
				// default.
				if ("lostFocus".equals(afterDelRowFocus)) {
					deleteEntryParameter.setAfterDelRowFocus("lostFocus");
				}
				parameter = deleteEntryParameter;
				break;
			case "insertentry":
			case "firstentry":
			case "nextentry":
			case "previousentry":
			case "lastentry":
			case "moveentrydown":
			case "moveentryup":
			case "batchfillentry":
			case "configuregrid":
				EntryOpParameter entryOpParameter = new EntryOpParameter();
				entryOpParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
				parameter = entryOpParameter;
				break;
			case "batchcopyentry":
			case "copyentryrow":
				CopyEntryParameter copyEntryParameter = new CopyEntryParameter();
				copyEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
				copyEntryParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));
				copyEntryParameter
						.setCheckDisabled(!(boolean) settingsModel.getValue("iscopydisableddata"));
            Object copyEntryPos = settingsModel.getValue("CopyEntryPos");
				// Only the value next is copied; anything else leaves the default copy position.
				if ("next".equals(copyEntryPos)) {
					copyEntryParameter.setCopyEntryPos("next");
				}
				parameter = copyEntryParameter;
				break;
			case "runscript":
				JsParameter jsParameter = new JsParameter();
            // The script text comes from the code editor control, not from the model.
            CodeEdit codeEdit = paraEditView.getControl("codeeditap");
				jsParameter.setJsCode(codeEdit.getText());
				parameter = jsParameter;
				break;
			case "viewflowchart":
				FlowchartParameter flowchartParam = new FlowchartParameter();
				flowchartParam.setEntityName((String) settingsModel.getValue("entitykey"));
				flowchartParam.setBillIdField((String) settingsModel.getValue("idfield"));
				parameter = flowchartParam;
				break;
			case "openform":
				OpenFormParameter openFormParam = new OpenFormParameter();
				// The form is a base data reference; its id is stored, or an empty string when
				// nothing is picked.
				if (settingsModel.getValue("form") instanceof DynamicObject) {
					openFormParam
							.setForm(((DynamicObject) settingsModel.getValue("form")).getString("id"));
				} else {
					openFormParam.setForm("");
				}
				openFormParam.setModelType((String) settingsModel.getValue("modeltype"));
				openFormParam.setShowType((String) settingsModel.getValue("showtype"));
				openFormParam.setTargetKey((String) settingsModel.getValue("targetkey"));
				openFormParam.setMobileBillNumber((String) settingsModel.getValue(MOBILE_BILL_NUMBER));
				parameter = openFormParam;
				break;
			case "calllist":
				CallListParameter callListParam = new CallListParameter();
				callListParam.setShowType((String) settingsModel.getValue("showtype"));
				parameter = callListParam;
				break;
			case "importdata":
				ImportParameter importParameter = new ImportParameter();
            String pluginsJSON = (String) settingsModel.getValue("plugins");
				importParameter.setPlugins(pluginsJSON);

            // Only rows with a non-blank preinsfile become ImportPreInsFile entries, each carrying
            // its enabled flag.
            DynamicObjectCollection rows = settingsModel.getEntryEntity("entryentity");
            List<ImportPreInsFile> files = new ArrayList();
				for (DynamicObject obj : rows) {
               String preinsfile = obj.getString("preinsfile");
					if (StringUtils.isNotBlank(preinsfile)) {
						files.add(new ImportPreInsFile(preinsfile, obj.getBoolean("enabled")));
					}
				}

				importParameter.setPreInsFiles(files);
				parameter = importParameter;
				break;
			case "exportentry":
				ExportEntryParam exportEntryParam = new ExportEntryParam();
            String exportEntryPluginsJSON = (String) settingsModel.getValue("plugins");
				exportEntryParam.setPlugins(exportEntryPluginsJSON);
				exportEntryParam.setEntryId(settingsModel.getValue(OPERATE_PARAM));
				parameter = exportEntryParam;
				break;
			case "exportlist":
				ExportParameter exportParameter = new ExportParameter();
				exportParameter.setByList(settingsModel.getValue("byList"));
				parameter = exportParameter;
				break;
			case "valid":
			case "invalid":
				ValidParameter validParameter = new ValidParameter();
				validParameter.setStatusFieldId(settingsModel.getValue("statusconvertfield"));
				validParameter.setValue(settingsModel.getValue("statusconvertname"));
				validParameter.setKeepLink((Boolean) settingsModel.getValue("keeplink"));
				parameter = validParameter;
				break;
			case "print":
				// print and printexportexcel build their parameter the same way, through
				// PrintParameter.getPrintParameter.
				parameter = PrintParameter.getPrintParameter(settingsModel);
				break;
			case "printexportexcel":
				parameter = PrintParameter.getPrintParameter(settingsModel);
				break;
			case "importentry":
				ImportEntryParameter importEntryParam = new ImportEntryParameter();
				importEntryParam.setEntryId((String) settingsModel.getValue("operateparam"));
				importEntryParam.setSegregatedEntry((Boolean) settingsModel.getValue("segregated"));
				importEntryParam.setFirePlugin((Boolean) settingsModel.getValue("fireplugin"));
				parameter = importEntryParam;
				break;
			case "exportentry_bytemplate":
				ExportEntryByTemplateParam exportEntryByTemplateParam = new ExportEntryByTemplateParam();
				exportEntryByTemplateParam.setEntryId((String) settingsModel.getValue("operateparam"));
				exportEntryByTemplateParam.setSegregatedEntry((Boolean) settingsModel.getValue("segregated"));
				parameter = exportEntryByTemplateParam;
				break;
			case "push":
			case "pushandsave":
			default:
				// A settings form without an AbstractOpParameterPlugin falls back to NoneParameter
				// instead of failing.
				AbstractOpParameterPlugin<?> plugin = getOpParameterPlug(paraEditView);
				if (plugin == null) {
					parameter = new NoneParameter();
				} else {
					StringBuilder sBuilder = new StringBuilder();
					if (!plugin.check(sBuilder)) {
						throw new KDBizException(sBuilder.toString());
					}
					parameter = plugin.get();
				}
				break;
			}
			return parameter;
		}
	}

	/**
	 * Reads the embedded settings page id from the page cache; a blank id means no parameter form
	 * is open and yields NoneParameter.
	 */
	private OperationParameter createOperationParameter(String opType) {
      String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
		if (StringUtils.isBlank(pageId)) {
			return new NoneParameter();
		} else {
			final IFormView settingsFormView = this.getView().getView(pageId);
         return createOperationParameter(opType, settingsFormView);
		}
	}

	/**
	 * Bean wrapper that lets DcJsonSerializer serialize a list of FieldId; the annotation declares
	 * the element type, and the output map holds the list under Items.
	 */
	public static class FieldIdListSerializer {
		private List<FieldId> items;

		public FieldIdListSerializer() {
			this.items = new ArrayList();
		}

		@CollectionPropertyAttribute(collectionItemPropertyType = FieldId.class)
		public List<FieldId> getItems() {
			return this.items;
		}

		public void setItems(List<FieldId> items) {
			this.items = items;
		}
	}

	/**
	 * Opens ide_opbizrulelist modally with the current fservice JSON, context, meta type and bill
	 * ISV, adding the op, entity and model type ids in edit mode; the result comes back through
	 * the operationService branch of closedCallBack.
	 */
	private void selectService() {
      Map<String, Object> para = new HashMap<>();
      List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

		para.put(FORM_ID, "ide_opbizrulelist");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "operationService"));// 设置弹出子窗体的回调函数
		showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		showParameter.setCustomParam(OP_BIZ_RULES, this.getModel().getValue("fservice"));
		showParameter.setCustomParam(META_CONTEXT, context);
		showParameter.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		showParameter.setCustomParam("billIsv", getPageCache().get("billIsv"));
		if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
         Map<String, Object> valueMap = getValueMap();
			showParameter.setCustomParam("opId", valueMap.get("opId"));
			showParameter.setCustomParam("entityId", valueMap.get("entityId"));
			showParameter.setCustomParam("modelType", valueMap.get("modelType"));
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * Removes the selected grid rows and unchecks their tree nodes, then stores the tree's checked
	 * ids as the new baseline for treeNodeCheck. Negative indexes are skipped when collecting ids,
	 * and an empty selection only shows a tip.
	 */
	private void removeRefreshFields() {
		AbstractGrid grid = this.getView().getControl(REFRESH_FIELDS_1);
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要移除的行。", "OperationEditPlugin_1", "bos-designer-plugin"));
			return;
		}
		IDataModel model = (IDataModel) this.getModel();
      List<String> nodeIds = new ArrayList<>();
		for (int row : rows) {
			if (row >= 0) {
				nodeIds.add((String) model.getValue(FIELD_NAME, row));
			}
		}
		model.deleteEntryRows(REFRESH_FIELDS_1, rows);
      TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
		tree.uncheckNodes(nodeIds);
		// 更新check节点
		getPageCache().put(CHECK_NODES,
				SerializationUtils.toJsonString(((TreeView) tree).getTreeState().getCheckedNodeIds()));
		// The row above the first removed one is then handled as clicked, so the remove button's
		// lock state follows that row; removing row 0 skips this.
		if (rows[0] - 1 >= 0) {
			RowClickEvent evt = new RowClickEvent(this, rows[0] - 1);
			entryRowClick(evt);
		}
	}

	/**
	 * Validates the assembled operation before returning it. A missing type, a Key already used by
	 * another operation with a different Id, or, for openform, a blank page type, form or required
	 * target key keeps the dialog open with a tip.
	 */
	private void returnDataToParentAndClose() {
		List<Map<String, Object>> ops = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("Ops");
      Map<String, Object> data = getOperation();
		if (data == null || StringUtils.isEmpty((String) data.get(OPERATION_TYPE))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("操作类型为空，请选择操作类型。", "OperationEditPlugin_3", "bos-designer-plugin"));
		} else {
			if (ops != null) {
				for (Map<String, Object> op : ops) {
					// Example: editing op X with Key "save" while op Y already has Key "save" is
					// rejected; the edited op's own entry matches on Id and passes.
					if (op.get("Key").equals(data.get("Key")) && !op.get("Id").equals(data.get("Id"))) {
						this.getView().showTipNotification(ResManager.loadKDString("操作编码已存在，请修改。", "OperationEditPlugin_2",
								"bos-designer-plugin"));
						return;
					}
				}
			}
         String opType = (String) this.getModel().getValue(FTYPE);
			if ("openform".equals(opType) && data.get(PARAMETER) != null) {
				Map<String, Object> parameter = (Map<String, Object>) data.get(PARAMETER);
            String form = (String) parameter.get("Form");
            String modelType = (String) parameter.get("ModelType");
            String targetKey = (String) parameter.get("TargetKey");
            String showType = (String) parameter.get("ShowType");
            StringBuilder tips = new StringBuilder();
            if (StringUtils.isBlank(modelType)) {
               tips.append(ResManager.loadKDString("“页面类型”，", "OperationEditPlugin_4", BOS_DESIGNER_PLUGIN));
            }
            if (StringUtils.isBlank(form)) {
               tips.append(ResManager.loadKDString("“表单”，", "OperationEditPlugin_5", BOS_DESIGNER_PLUGIN));
            }
            // A target key is required only for the show types checked by isShowTargetKey.
            if (isShowTargetKey(showType) && StringUtils.isBlank(targetKey)) {
               tips.append(ResManager.loadKDString("“目标标识”，", "OperationEditPlugin_6", BOS_DESIGNER_PLUGIN));
				}
				// Each label ends with a one-character separator, and the last one is cut before
				// formatting; a blank page type and form give both labels joined, minus the final
				// separator.
				if (StringUtils.isNotBlank(tips.toString())) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%s不能为空。", "OperationEditPlugin_7", BOS_DESIGNER_PLUGIN),
                  tips.substring(0, tips.length() - 1)));
					return;
				}
			}
			// Data is returned before the dialog closes, and the embedded parameter page is closed
			// afterwards through closeParameterSettings.
			this.getView().returnDataToParent(data);
			this.getView().close();
			closeParameterSettings();
		}
	}

	/**
	 * A blank value needs no target key; otherwise the value must be a decimal integer string,
	 * which is compared against the ShowType codes.
	 */
	private boolean isShowTargetKey(Object value) {
		if (StringUtils.isBlank(value)) {
			return false;
		}
		return isShowTargetKey(Integer.parseInt(value.toString()));
	}

	/**
	 * A target key is required for NewTabPage, InContainer and IFrame.
	 */
	private boolean isShowTargetKey(int value) {
		return ((value == ShowType.NewTabPage.getValue()) || (value == ShowType.InContainer.getValue())
				|| (value == ShowType.IFrame.getValue()));
	}

	private void selectOperateType() {
      List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		
		log.info("--------弹出选择操作类型窗口");
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_operationtypeselect"); // 设置弹出子窗体的 formId
		// The type selector receives only the first context element, the bill context.
		parameter.setCustomParam(META_CONTEXT, context.get(0));
		parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));
		this.getView().showForm(parameter);
	}

	private void selectServicePlugins() {
		log.info("--------弹出插件编辑器窗口");
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_plugins");

		if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
         Map<String, Object> valueMap = getValueMap();
			parameter.setCustomParam("opId", valueMap.get("opId"));
		}
		// Java plugins are hidden in the editor and script filtering is set to operate; the
		// current plugin list is parsed from its JSON, or sent as an empty list.
		parameter.setCustomParam("hideJava", "true");
		Object plugins=this.getModel().getValue(F_SERVICE_PLUGIN);
		parameter.setCustomParam(VALUE,plugins==null||StringUtils.isBlank(plugins.toString())?new ArrayList<>():SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
		parameter.setCustomParam(FORM_ID, this.getView().getFormShowParameter().getCustomParam(FORM_ID));
		parameter.setCustomParam("scriptfiltertype", "operate");
		parameter.setCustomParam("showeventtab", Boolean.FALSE);
		parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
		this.getView().showForm(parameter);
	}

	private void selectValidRules() {

		log.info("--------弹出校验规则设置窗口");
      List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_validrules");
		if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
         Map<String, Object> valueMap = getValueMap();
			parameter.setCustomParam("opId", valueMap.get("opId"));
			parameter.setCustomParam("entityId", valueMap.get("entityId"));
			parameter.setCustomParam("modelType", valueMap.get("modelType"));
		}
		parameter.setCustomParam("Rules", getModel().getValue(F_VALID_RULE));
		parameter.setCustomParam(META_CONTEXT, context);
		parameter.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		parameter.setCustomParam("billIsv", getPageCache().get("billIsv"));
      // When the caller passed no op map, a minimal one carrying the current type is sent to the
      // rule editor.
      Object op = getView().getFormShowParameter().getCustomParams().get(OP);
		 if (op == null) {
			 op = new LinkedHashMap();
      	((Map<String, Object>)op).put(OPERATION_TYPE, getModel().getValue(FTYPE));
		 }
		parameter.setCustomParam(OP, op);
		parameter.setCloseCallBack(new CloseCallBack(this, "setValidRules"));
		this.getView().showForm(parameter);
	}

	private void selectPermission() {
      List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_permitemsselect");
		parameter.setCustomParam("selectedPermitems", getModel().getValue(F_PERMISSION));
		// The available permission items come from the first entry of the bill context.
		parameter.setCustomParam(VALUE, context.get(0).get(0).get("PermissionItems"));
		parameter.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		parameter.setCloseCallBack(new CloseCallBack(this, "selectPermitems"));
		this.getView().showForm(parameter);
	}

	/**
	 * Query list forms get no parameter form. Otherwise any open one is closed, the type's setting
	 * form (ide_nonepara by default) is shown inside the TabParaSettings container, and its page
	 * id is cached for createOperationParameter and closeParameterSettings.
	 */
	private void showParameterSettings(Object opType, Object parameter) {
		
		if (isQueryListModel()) {
			return;
		}
		
		// 如果是选择项改变了，则关闭上一个操作参数页面
		closeParameterSettings();
      String formid = "ide_nonepara";

		// opType must be non-null here, since its string form is the lookup key.
		OperationType operationType = loadOpType(opType.toString());
		if (operationType != null && StringUtils.isNotBlank(operationType.getSettingFormId())) {
			formid = operationType.getSettingFormId();
		}
		if (formid != null) {
         List<Map<String, Object>> formContext = (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
			FormShowParameter paraSettings = new FormShowParameter();
			paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
			paraSettings.getOpenStyle().setTargetKey("TabParaSettings");
			paraSettings.setFormId(formid);

			paraSettings.setCustomParam(META_CONTEXT, formContext);
			paraSettings.setCustomParam(PARAM_PROPERTY_NAME, getView().getFormShowParameter().getCustomParams().get(PARAM_PROPERTY_NAME));
			paraSettings.setCustomParam("formContext", getView().getFormShowParameter().getCustomParams().get("formContext"));
			paraSettings.setCustomParam("isList", getView().getFormShowParameter().getCustomParams().get("isList"));

			paraSettings.setCustomParam(PARAMETER, parameter);
			paraSettings.setCustomParam("OpType", opType);
			paraSettings.setCustomParam("entityId", getView().getFormShowParameter().getCustomParam("entityId"));
			paraSettings.setCustomParam("opId", getView().getFormShowParameter().getCustomParam("opId"));

			String btnOpType = (String) getView().getFormShowParameter().getCustomParam("buttonOpType");
			if ("isEditOp".equals(btnOpType)) {
            Map<String, Object> valueMap = getValueMap();
            String opId = (String) valueMap.get("opId");
            String entityId = (String) valueMap.get("entityId");
            String modelType = (String) valueMap.get("modelType");
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            Map<String, Object> curOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
            if (curOp != null) {
               String opIsv = (String) curOp.get("IsvFlag");
					 // For an operation owned by another listed ISV, a lock on the parameter shows
					 // the form in view status, while speciallock is passed on as a custom
					 // parameter for the settings form to apply.
					 if (DesignerUtils.ISV_LIST.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
                  ExtLockTypeEnum lockType = ExtensibleDao.getOperationExtLockType(entityMetadata,
							  "Operation", modelType, opId, (String) opType, "parameter");
						 if("lock".equals(lockType.toString())) {
							 paraSettings.setStatus(OperationStatus.VIEW);
						 } else if("speciallock".equals(lockType.toString())) {
							 paraSettings.setCustomParam("lockType", "speciallock");
                  }
               }
            }
         }

			getView().showForm(paraSettings);

			getView().updateView("tabparasettings");
			getPageCache().put(TAB_PARA_SETTINGS_PAGE_ID, paraSettings.getPageId());
		}
	}

	/**
	 * Looks the type up among the operation types of the view's service app. The trace span is
	 * closed by try-with-resources, and per-type JSON tags are added only when the span is
	 * realtime.
	 */
	private OperationType loadOpType(String opTypeId) {
		try (EntityTraceSpan span = EntityTracer.create(OperationType.class.getSimpleName(), "OperationEditPlugin.loadOpType", EntityTraceHint.getHintDisLinkAPM())) {
			PropertyEditHelper editHelper = new PropertyEditHelper();
			String serviceAppId = editHelper.getServiceAppId(getView());
			OperationTypes opTypes = DMElementTypeServiceHelper.loadOperationTypes(serviceAppId);
			if (span.isRealtime()) {
				span.addLocaleTag("serviceAppId", serviceAppId);
				for (OperationType opType : opTypes.getOpTypes()) {
					span.addLocaleTag(opType.getId(), SerializationUtils.toJsonString(opType));
				}
			}
			return opTypes.get(opTypeId);
		}
	}

	/**
	 * sendFormAction pushes the child view's close action to the client, and the cache entry is
	 * removed so later calls see no open page.
	 */
	private void closeParameterSettings() {
      String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
		if (pageId != null) {
         IFormView view = getView().getView(pageId);
			view.close();
			getView().sendFormAction(view);
			getPageCache().remove(TAB_PARA_SETTINGS_PAGE_ID);
		}
	}

	/**
	 * Service fields, the success message and the refresh-field tab are shown only when the type
	 * has a non-blank op service class. Form-validate types also show the validation description,
	 * and the confirm message is hidden for close and returndata.
	 */
	private void setVisible() {
      String opTypeId = (String) this.getModel().getValue(FTYPE);

      OperationType operationType = loadOpType(opTypeId);
      // 操作实现类不为空时显示
      boolean isEntityOperation = operationType != null && StringUtils.isNotBlank(operationType.getOpServiceClass());
		if (!StringUtils.isBlank(opTypeId) && isEntityOperation) {
			this.getView().setVisible(true, new String[] { F_VALID_RULEDES });
			this.getView().setVisible(true, new String[] { F_SERVICE });
			this.getView().setVisible(true, new String[] { F_SERVICE_PLUGIN_1 });
			this.getView().setVisible(true, new String[] { F_SERVICE_DESC });
			this.getView().setVisible(true, new String[] { TAB_REFRESH_FIELDS });

			this.getView().setVisible(true, new String[] { F_SUCCESS_MSG });
			if ("submit".equals(opTypeId)) {
				this.getView().setVisible(true, new String[] { F_SAVE_AND_SUBMIT });
            // For submit, save-and-submit is disabled when Ops holds a second save operation and
            // the box is unticked. Example: with two save ops and the box unticked, the second one
            // raises the count to 2 and disables the box; with one save op, or with the box
            // ticked, it stays enabled.
            List<Map<String, Object>> ops = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("Ops");
				if (!CollectionUtils.isEmpty(ops)) {
					int saveOp = 0;
					for (Map<String, Object> operate : ops) {
                  Object opType = operate.get(OPERATION_TYPE);
						if ("save".equals(opType)) {
							saveOp++;
                  boolean isTrue = this.getModel().getValue(F_SAVE_AND_SUBMIT) == null ? false
                        : (boolean) this.getModel().getValue(F_SAVE_AND_SUBMIT);
							if (isTrue || saveOp == 1) {
							} else {
								this.getView().setEnable(Boolean.valueOf(false), new String[] { F_SAVE_AND_SUBMIT });
								break;
							}
						}
					}
				}
			} else {
				this.getView().setVisible(false, new String[] { F_SAVE_AND_SUBMIT });
			}
		} else {
			this.getView().setVisible(false, new String[] { F_VALID_RULEDES });
			this.getView().setVisible(false, new String[] { F_SERVICE });
			this.getView().setVisible(false, new String[] { F_SERVICE_PLUGIN_1 });
			this.getView().setVisible(false, new String[] { F_SERVICE_DESC });
			this.getView().setVisible(false, new String[] { TAB_REFRESH_FIELDS });
			this.getView().setVisible(false, new String[] { F_SUCCESS_MSG });
			this.getView().setVisible(false, new String[] { F_SAVE_AND_SUBMIT });
			// calllist and useroption also hide the operation reason checkbox.
			if ("calllist".equals(opTypeId) || "useroption".equals(opTypeId)) {
				this.getView().setVisible(false, new String[] {"fopmessageenable"});
			}
		}
      boolean formValidate = operationType == null ? false : operationType.isFormValidate();
      if (formValidate) {
			this.getView().setVisible(true, new String[] { F_VALID_RULEDES });
      }
      this.getView().setVisible(!disableComfirmMsgOpId.contains(opTypeId), "fconfirmmsg");
		setQueryListModel();
	}

	// 点击树型菜单事件
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
      // Keeps the grid rows in step with the tree by diffing the current checked ids against the
      // checkNodes baseline in the page cache, then stores the new baseline.
      TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);

		TreeView tree = this.getView().getControl(FIELD_TREE);
    List<String> currChecks = new ArrayList<>(tree.getTreeState().getCheckedNodeIds());
      List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("checkNodes"),
				List.class);
		IDataModel model = this.getModel();

		if (evt.getChecked()) {
			// 新增勾选
			currChecks.removeAll(checkNodes);
			for (String id : currChecks) {
				TreeNode node = root.getTreeNode(id, 16);
				if (node != null) {
					if (node.getChildren() == null) {
						int row = model.createNewEntryRow(REFRESH_FIELDS_1);
						model.setValue(FIELD_NAME, node.getId(), row);
						model.setValue("displayname", node.getText(), row);
					}
				}
			}
		} else {
			// 取消勾选
			checkNodes.removeAll(currChecks);
			for (int i = 0; i < checkNodes.size(); i++) {
				TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
				if (node != null) {
					if (node.getChildren() != null) {
						checkNodes.remove(i);
						i--;
					}
				}
			}
			int[] rows = new int[checkNodes.size()];
         int j = 0;

			// Rows whose fieldname is among the unchecked ids are collected scanning from the
			// bottom row upward.
			for (int i = model.getEntryRowCount(REFRESH_FIELDS_1) - 1; i >= 0; i--) {
				if (checkNodes.contains(model.getValue(FIELD_NAME, i))) {
					rows[j++] = i;
				}
			}
			model.deleteEntryRows(REFRESH_FIELDS_1, rows);
		}

		// 更新check节点
		getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
	}

	/**
	 * Returns the first plugin of the view that extends AbstractOpParameterPlugin, or null when
	 * there is no view, proxy or such plugin.
	 */
	private static AbstractOpParameterPlugin<?> getOpParameterPlug(IFormView view) {
		if (view == null) {
			return null;
		}
		FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
		if (proxy != null) {
			for (IFormPlugin plugin : proxy.getPlugIns()) {
				if (plugin instanceof AbstractOpParameterPlugin) {
					return (AbstractOpParameterPlugin<?>) plugin;
				}
			}
		}
		return null;
	}
	
	/**
	 * Resolves opId, entityId and modelType from custom parameters. It falls back to the op map's
	 * Id, the entity id of the formId number, and the entity metadata's model type, in that order.
	 */
	private Map<String, Object> getValueMap() {
		Map<String, Object> valueMap = new HashMap<>(3);
      String opId = (String) getView().getFormShowParameter().getCustomParam("opId");
		if (StringUtils.isBlank(opId)) {
         Map<String, Object> op = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
			if (op != null) {
				opId = (String) op.get("Id");
			}
		}
      String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
		if (StringUtils.isBlank(entityId)) {
			String formNum = (String) getView().getFormShowParameter().getCustomParam(FORM_ID);
			entityId = MetadataDao.getIdByNumber(formNum, MetaCategory.Entity);
		}
      String modelType = (String) getView().getFormShowParameter().getCustomParam("modelType");
		if (StringUtils.isBlank(modelType)) {
			modelType = ((EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity)).getModelType();
		}
		valueMap.put("opId", opId);
		valueMap.put("entityId", entityId);
		valueMap.put("modelType", modelType);
		return valueMap;
	}
	
	// 表体行点击事件
	@Override
	public void entryRowClick(RowClickEvent evt) {
      int evtRow = evt.getRow();
		if (evtRow < 0) {
			return;
		}
      String fieldIsv = "";
      String fields = getPageCache().get("oriRefreshFields");
		if (StringUtils.isNotBlank(fields)) {

        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        String opId = (String) getView().getFormShowParameter().getCustomParam("opId");
			// The labelled block is left as soon as the clicked field is found among the
			// operation's refresh fields, carrying that field's ISV.
			list: if (StringUtils.isNotBlank(entityId) && StringUtils.isNotBlank(opId)) {
           EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
				// 刷新字段
           List<FieldId> refreshFields = new ArrayList<>(10);
				List<Operation> operations = entityMetadata.getRootEntity().getOperations();
				for (Operation operation : operations) {
					if (StringUtils.equals(opId, operation.getId())) {
						refreshFields = operation.getRefreshFields();
					}
				}
				// 获取当前字段
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(REFRESH_FIELDS_1);
            DynamicObject dynamicObject = entryEntity.get(evtRow);
            String curField = dynamicObject.getString(FIELD_NAME);
            for (FieldId refField : refreshFields) {
					if (StringUtils.equals(curField, refField.getId())) {
						fieldIsv = refField.getIsv();
						break list;
					}
				}
			}
         String lockType = getPageCache().get("refreshfieldsafterop_locktype");
         // Removal is blocked only for a field owned by another listed ISV under lock or
         // speciallock; such a field with no lock leaves the button state unchanged, while any
         // other field enables it.
         if (DesignerUtils.ISV_LIST.contains(fieldIsv)
               && !StringUtils.equals(getPageCache().get("billIsv"), fieldIsv)) {
				if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
					getView().setEnable(Boolean.FALSE, new String[] { "btnremove" });
				}
			} else {
				getView().setEnable(Boolean.TRUE, new String[] { "btnremove" });
			}
		} else {
			getView().setEnable(Boolean.TRUE, new String[] { "btnremove" });
		}
	}

   /**
    * A node is disabled only when the entity's dev type is "2", an op id is given, the field is
    * among that operation's refresh fields with an ISV in DesignerUtils.ISV_LIST other than the
    * entity's, and the lock type is speciallock. A plain lock is applied instead by setExtLock,
    * through the single-select tree and the disabled remove button.
    */
   private boolean isLockTreeNode(String curFieldId, EntityMetadata entityMetadata, ExtLockTypeEnum lockTypeRefresh,
                                  String opId) {
      boolean lock = false;
      if (entityMetadata == null || !"2".equals(entityMetadata.getDevType()) || StringUtils.isBlank(opId)) {
         return lock;
      }
      List<FieldId> refreshFields = new ArrayList<>(10);
      List<Operation> operations = entityMetadata.getRootEntity().getOperations();
      for (Operation operation : operations) {
         if (StringUtils.equals(opId, operation.getId())) {
            refreshFields = operation.getRefreshFields();
         }
      }
      // 获取当前字段
      String fieldIsv = "";
      for (FieldId refField : refreshFields) {
         if (StringUtils.equals(curFieldId, refField.getId())) {
            fieldIsv = refField.getIsv();
            break;
         }
      }
      if (DesignerUtils.ISV_LIST.contains(fieldIsv) && !StringUtils.equals(entityMetadata.getIsv(), fieldIsv)
            && ExtLockTypeEnum.speciallock.equals(lockTypeRefresh)) {
         lock = true;
      }
      return lock;
   }
}
