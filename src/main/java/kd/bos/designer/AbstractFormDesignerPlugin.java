/*
 * Base plugin for a form designer page. It registers itself with the designer control for
 * property-button clicks and control-combination events. Each property click is answered in one of
 * two ways: by opening a modal editor form, or by pushing computed trees back to the designer
 * client. Editors return through closedCallBack under the PARAM_PROPERTY_EDIT action id, and their
 * data is written into the designer with setProperty. Rule and formula trees are built from the
 * click context: index 0 holds form items, index 1 entity items, and the first map of the last
 * list describes the selected control. The page cache holds the model type, the preview language
 * and a pending reference-field payload.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.designer.property.alias.PropertyConverterFactory;
import kd.bos.designer.property.updValue.IPropertyUpdValue;
import kd.bos.designer.property.updValue.PropertyUpdValueFactory;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CollectCtrlCombArgs;
import kd.bos.form.control.events.MetaCtrlCombListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BaseUnitqtyField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.ExchangeRateField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.metatemplate.MetaTemplateDao;
import kd.bos.metadata.report.ReportCommFilterPanelAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportMoreFilterPanelAp;
import kd.bos.metadata.treebuilder.ControlsTreeBuildOption;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 表单设计器插件基类，实现表单设计器基础功能。
 */
@SdkPublic
public class AbstractFormDesignerPlugin extends AbstractFormPlugin
    implements PropertyListener, MetaCtrlCombListener {
    
  public static final String BOS_MOBILEPREVIEW = "bos_mobilepreview";
  
  public static final String FORM_ID = "formId";
  
  public static final String PARAM_FORM = "form";
  
  public static final String PARAM_VALUE = "value";
  
  public static final String PARAM_CONTEXT = "context";
  
  public static final String PARAM_ITEM = "item";
  
  public static final String PARAM_ITEM_ID = "itemId";
  
  public static final String PARAM_MODEL_TYPE = "modelType";
  
  public static final String PARAM_META_TYPE = "metaType";
  
  public static final String PARAM_PROPERTY_NAME = "propertyName";
  
  public static final String PARAM_DESIGNER_MODEL_TYPE = "designermodeltype";
  
  public static final String PARAM_PROPERTY_EDIT = "propertyEdit";
  
  /**
   * Model types starting with this prefix are treated as mobile in preview, JS plugin naming and
   * control-combination messages.
   */
  public static final String PREFIX_MOB = "Mob";

  public static final String PARAM_DESIGNER_PAGEID = "designerPageId";
  
  public static final String PARAM_MODEL_TYPE_1 = "modeltype";
  
  /**
   * Default key of the FormDesigner control on this page.
   */
  private static final String designerKey = "formdesigner";
  
  /**
   * Page-cache key for the preview language, written by switchPreviewLang and read by
   * getPreviewLang.
   */
  private static final String PREVIEWLANG = "preview_lang";
  
  /**
   * Script type value used as a filter when searching existing JS plugin scripts in
   * createJsPlugin.
   */
  private static final String JS_PLUGIN_TYPE = "14";
  
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

  /**
   * Every designer lookup and client invocation in this class goes through this method, so
   * overriding it retargets the whole plugin to another designer control.
   */
  protected String getDesignerKey() {
    return designerKey;
  }

  @Override
  public void registerListener(EventObject e) {
    // Registration has to happen before any designer event can reach this plugin. It adds this
    // plugin for property-button clicks and control-combination callbacks, plus a default UI
    // element creation listener.
    FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
    designer.addPropertyButtonClickListener(this);
    designer.addCreateUIElemntListener(new DefCreateUIElemntListener());
    designer.addMetaCtrlCombListener(this);
  }

  /**
   * Builds a lookup list for the bill form named by openParameter formId, which is required. The
   * size defaults to 960px by 580px unless width or height are given. The form id comes from the
   * F7 list form of that bill's list config.
   */
  private FormShowParameter createListShowParameter(Map<String, Object> openParameter) {
    FormShowParameter showParameter = new ListShowParameter();
    ((ListShowParameter) showParameter).setBillFormId(openParameter.get(FORM_ID).toString());
    showParameter.setCustomParam("selectaction", "FieldEdit");

    StyleCss css = new StyleCss();
    if (openParameter.containsKey("width")) {
      css.setWidth(openParameter.get("width").toString());
    }
    else {
      css.setWidth("960px");
    }
    if (openParameter.containsKey("height")) {
      css.setHeight(openParameter.get("height").toString());
    }
    else {
      css.setHeight("580px");
    }
    FormConfig formConfig = FormMetadataCache.getListFormConfig(openParameter.get(FORM_ID).toString());
    showParameter.setFormId(formConfig.getF7ListFormId());
    showParameter.getOpenStyle().setInlineStyleCss(css);
    ((ListShowParameter) showParameter).setLookUp(true);

    boolean isMultiSelect = false;
    // Multi-select is on only when the value equals the string true; a Boolean true does not
    // match, because Boolean.equals of a String is false.
    if (openParameter.containsKey("multiSelect") && openParameter.get("multiSelect").equals("true")) {
      isMultiSelect = true;
    }
    ((ListShowParameter) showParameter).setMultiSelect(isMultiSelect);
    showParameter.setShowTitle(false);
    // A modeltype entry takes priority over listStyle: when both are present the form stays an F7
    // lookup. Only listStyle alone switches to the ordinary list form with lookup off.
    if (openParameter.containsKey(PARAM_MODEL_TYPE_1)) {
      String formPara = openParameter.get(PARAM_MODEL_TYPE_1).toString();
      showParameter.setCustomParam(PARAM_MODEL_TYPE_1, formPara);
    }
    else if (openParameter.containsKey("listStyle")) {
      ((ListShowParameter) showParameter).setLookUp(false);
      showParameter.setFormId(formConfig.getListFormId());
    }
    return showParameter;
  }

  public void click(PropertyEvent e) {
    // The event is cached in the view first; closedCallBack clears it after an editor returns
    // data.
    PropertyEditHelper.cachePropEventParam(this.getView(), e);
    
    Map<String, Object> clickParam = e.getParam();
    // FrontEndRules and ExecuteActions are answered in place by pushing trees to the client, so
    // they never open an editor.
    if ("FrontEndRules".equals(e.getPropertName())) {
      setDesignerRulesData(e);
      return;
    }
    else if ("ExecuteActions".equals(e.getPropertName())) {
      setFormulaData(e);
      return;
    }
    // A type of del, in any case, is a removal request. It is handed to deleteRefField, which does
    // nothing unless a subclass overrides it. Any other click opens the editor described by param
    // form.
    if (clickParam.containsKey("type") && "del".equalsIgnoreCase((String) clickParam.get("type"))) {
      deleteRefField(e);
    }
    else {
      FormShowParameter showParameter;
      @SuppressWarnings("unchecked")
      Map<String, Object> openParameter = (Map<String, Object>) clickParam.get(PARAM_FORM);
      // showType ListType opens a list rather than a form. Any other value, or none, builds the
      // editor straight from openParameter.
      if (openParameter.containsKey("showType") && openParameter.get("showType").equals("ListType")) {
        showParameter = createListShowParameter(openParameter);
        // For the standard-field list, the clicked item is looked up by Id in the first list of
        // the context. If it has a non-blank RefField, a JSON payload with RefField, ItemId and
        // MetaType entitymeta is cached under delref. That payload overwrites any earlier one.
        if ("bos_devpn_stanardfield".equals(((ListShowParameter) showParameter).getBillFormId())) {
          String itemId = e.getItemId();
          Map<String, Object> param = e.getParam();
          @SuppressWarnings("unchecked")
          List<Map<String, Object>> fieldItems = (List<Map<String,Object>>) ((List<?>) param.get(PARAM_CONTEXT)).get(0);
          for (Map<String, Object> fieldItem : fieldItems) {
            if (itemId.equals(fieldItem.get("Id"))) {
              Object refFieldObj = fieldItem.get("RefField");
              if (refFieldObj instanceof String && StringUtils.isNotBlank((String)refFieldObj)) {
                Map<String, Object> paramMap = new HashMap<>(5);
                paramMap.put("RefField", (String)refFieldObj);
                paramMap.put("ItemId", itemId);
                paramMap.put("MetaType", "entitymeta");
                getPageCache().put("delref", SerializationUtils.toJsonString(paramMap));
              }
            }
          }
        }
      }
      else {
        showParameter = FormShowParameter.createFormShowParameter(openParameter);
      }

      // Every editor is modal and carries the clicked item id, this designer's page id, the model
      // type cached on this page and the meta type.
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCustomParam(PARAM_ITEM_ID, e.getItemId());
      showParameter.setCustomParam(PARAM_DESIGNER_PAGEID, this.getView().getPageId());
      showParameter.setCustomParam(PARAM_MODEL_TYPE, this.getPageCache().get(PARAM_MODEL_TYPE));
      showParameter.setCustomParam(PARAM_META_TYPE, e.getMetaType());

      String propName = e.getPropertName();
      showParameter.setCustomParam(PARAM_PROPERTY_NAME, propName);
      // 修改必录条件功能表单Caption
      if ("MustInputCondition".equals(propName)) {
          showParameter.setCaption(ResManager.loadKDString("必录条件设置", "AbstractFormDesignerPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
      }

      // 自定义控件表单显示全屏
      if ("ide_custctrlconfig".equals(showParameter.getFormId())) {
        showParameter.setShowFullScreen(true);
      }
      else if ("ide_plugins".equals(showParameter.getFormId()) || "ide_report_plugin".equals(showParameter.getFormId())) {
        showParameter.setCustomParam("hideJava", "true");
      }

      showParameter.setCustomParam(PARAM_VALUE, e.getParam().get(PARAM_VALUE));
      showParameter.setCustomParam(PARAM_CONTEXT, e.getParam().get(PARAM_CONTEXT));

      // The parent form id is read from the page cache entry openformid.
      showParameter.setParentFormId(this.getPageCache().get("openformid"));

      // The designer model type is forwarded as a client parameter, together with the domain model
      // version, only when the open parameters name one.
      if (openParameter.containsKey(PARAM_DESIGNER_MODEL_TYPE)) {
        showParameter.setClientParam(PARAM_MODEL_TYPE, openParameter.get(PARAM_DESIGNER_MODEL_TYPE));
        showParameter.setClientParam("modelver", DomainModelType.getVersion());
      }
      // BasdataNumber editors are opened with access granted up front through setHasRight.
      if ("BasdataNumber".equals(e.getPropertName())) {
        showParameter.setHasRight(true);
      }
      // bizappid is always copied from this page's own show parameter, even when null. bizext is
      // copied only when it is non-blank.
      String bizappid = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
      showParameter.setCustomParam("bizappid", bizappid);
      Object param = this.getView().getFormShowParameter().getCustomParam("bizext");
      if (StringUtils.isNotBlank(param)) {
        showParameter.setCustomParam("bizext", param);
      }
      // The callback id PARAM_PROPERTY_EDIT is what closedCallBack matches on. The control key
      // ties the callback to the clicked designer control.
      CloseCallBack closeCallBack = new CloseCallBack(this, PARAM_PROPERTY_EDIT);
      closeCallBack.setControlKey(((Control)e.getSource()).getKey());
      showParameter.setCloseCallBack(closeCallBack);
      // The subclass hook runs after every default is set, just before the form opens, so it can
      // change any of them.
      this.beforeShowPropertyEdit(e, showParameter);
      this.getView().showForm(showParameter);
    }
  }


  @SuppressWarnings("unchecked")
  protected void setFormulaData(PropertyEvent e) {
    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    String key = getDesignerKey();

    Map<String, Object> param = e.getParam();
    String action = (String) param.get("action");
    if ("updateField".equals(action)) {
      List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) param.get("context");
      Map<String, Object> map = new HashMap<>(1);
      String controlId = formContext.get(formContext.size() - 1).get(0).get("ParentId").toString();
      String controlAp = formContext.get(formContext.size() - 1).get(0).get("_Type_").toString();

      EntityFieldTreeBuildOption entityOption = createEntityOption(controlId, controlAp);
      // Candidate fields come from the entity items at context index 1.
      TreeNode treeNode = FormTreeBuilder.buildEntityFieldsTree(formContext.get(1), entityOption);
      map.put("treenode", treeNode);
      map.put("action", getAction(formContext, controlId, controlAp));
      clientViewProxy.invokeControlMethod(key, "setFormulaData", new Object[] { map });
    }
  }

  @SuppressWarnings("unchecked")
  private EntityFieldTreeBuildOption createEntityOption(String controlId, String controlAp) {
    EntityFieldTreeBuildOption entityOption = new EntityFieldTreeBuildOption();
    entityOption.setCurrentEntity(controlId);
    entityOption.setOnlyBillHead(true);

    entityOption.addMatchedClassTypes(DecimalField.class);
    entityOption.addMatchedClassTypes(IntegerField.class);
    entityOption.addMatchedClassTypes(BigIntField.class);
    entityOption.addMatchedClassTypes(StepperField.class);

    entityOption.addMatchedClassTypes(QtyField.class);
    entityOption.addMatchedClassTypes(AmountField.class);
    entityOption.addMatchedClassTypes(PriceField.class);

    entityOption.addInvalidClassTypes(BaseUnitqtyField.class);
    entityOption.addInvalidClassTypes(ExchangeRateField.class);
    entityOption.addInvalidClassTypes(PrintCountField.class);

    entityOption.addInvalidClassTypes(AttachmentCountField.class);

    if ("EntryFieldAp".equals(controlAp)) {
      entityOption.setOnlyBillHead(false);
      entityOption.setIncludeChildEntity(false);
      entityOption.setIncludeParentEntity(false);
      entityOption.setIncludeMainEntity(false);
    }
    return entityOption;
  }

  /**
   * Answers a FrontEndRules click. Unlike setFormulaData, the control id is the selected item's
   * own Id rather than its ParentId. The client receives three things: the action-target tree from
   * getAction, a controls map naming each action type that got a tree, and treemap holding those
   * trees by the same id.
   */
  protected void setDesignerRulesData(PropertyEvent e) {
    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    String key = getDesignerKey();

    Map<String, Object> treemap = new HashMap<>(16);
    Map<String, Object> controls = new HashMap<>(16);
    Map<String, Object> param = e.getParam();
    @SuppressWarnings("unchecked")
    List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) param.get("context");

    Map<String, Object> map = new HashMap<>();
    String controlId = formContext.get(formContext.size() - 1).get(0).get("Id").toString();
    String controlAp = formContext.get(formContext.size() - 1).get(0).get("_Type_").toString();

    buildActionTree(controlAp, controlId, formContext, controls, treemap);
    TreeNode action = getAction(formContext, controlId, controlAp);
    map.put("action", action);
    map.put("controls", controls);
    map.put("treemap", treemap);

    clientViewProxy.invokeControlMethod(key, "setDesignerRulesData", new Object[] { map });
  }

  @SuppressWarnings("unchecked")
  private void buildActionTree(String controlAp, String controlId, List<List<Map<String, Object>>> formContext,
      Map<String, Object> controls, Map<String, Object> treemap) {
    // Walks every cached form rule action type and keeps only those with a non-blank id and meta
    // type formmeta. For each kept type it builds the tree that actions of that type pick their
    // targets from. Service type decides which branch applies, and control type decides between a
    // field tree and a control tree.
    List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getAllFormRuleActionTypes();
    for (FormRuleActionType metaData : formRuleActionTypes) {
      String id = metaData.getId();
      if (StringUtils.isBlank(id) || !"formmeta".equalsIgnoreCase(metaData.getMetaType())) {
        continue;
      }

        // 动作控制类型(字段: 1; 控件: 2)
        int controlType = metaData.getControlType();

        // 动作作用目标
        int serviceType = metaData.getServiceTypes();

        TreeNode root = null;
        // For card entries only service type 2 produces a tree. Its id is stored with the first
        // six characters removed, and field actions use the card-specific tree limited to the
        // selected card entry.
        if ("CardEntryAp".equals(controlAp) || "SubCardEntryAp".equals(controlAp)) {
          if (2 == serviceType) {
            id = id.substring(6);
            if (controlType == 1) {
              root = buildCardFieldTree(formContext.get(0), controlId);
            }
            else if (controlType == 2) {
              root = FormTreeBuilder.buildControlsTree(formContext.get(0), CONTROLOPTION);
            }
          }
        }
        else if (1 == serviceType) {
          // For a grid entry the empty statement lets the four format actions fall through and get
          // trees. For any other control those four are skipped.
          if ("EntryAp".equals(controlAp)) {
            // 设置单元格录入控制和单元格格式、行字段格式动作显示每个单元格
            ;
          }
          else if ("SetFieldFmtAction".equals(id) || "DelFieldFmtAction".equals(id)
              || "SetRowFmtAction".equals(id) || "DelRowFmtAction".equals(id)) {
            continue;
          }
          if (controlType == 1) {
            // Field trees exclude FlatFieldAp items, parent entities and embedded sub-entries. For
            // EntryAp the tree is rooted at that entry and child entities are excluded as well.
            FormFieldTreeBuildOption option = new FormFieldTreeBuildOption();
            // 避免自定义控件的字段生成树节点
            option.addInvalidClassTypes(FlatFieldAp.class);
            option.setIncludeParentEntity(false);
            option.setIncludeEmbedSubEntry(false);
            if ("EntryAp".equals(controlAp)) {
              option.setCurrentEntityId(controlId);
              option.setIncludeParentEntity(false);
              option.setIncludeEmbedSubEntry(false);
              option.setIncludeChildEntity(false);
            }
            root = FormTreeBuilder.buildFormFieldTree(formContext.get(0), formContext.get(1), option);
          }
          else if (controlType == 2) {
            // Control trees share the static CONTROLOPTION, so every call filters out the same
            // control types.
            root = FormTreeBuilder.buildControlsTree(formContext.get(0), CONTROLOPTION);
          }
        }
        // Only non-null roots are opened and registered. The controls map stores the id as both
        // key and value, and action types left without a root are absent from both maps.
        if (root != null) {
          root.setIsOpened(true);
          controls.put(id, id);
          treemap.put(id, root);
        }
    }
  }

  /**
   * Builds a tree with the form root ap on top and one node for the selected card entry under it.
   * That node gets every field and non-entry container from the first CardEntryRowAp of each
   * CardEntryViewAp whose parent is the card entry. The root's text falls back to its key when its
   * name is null. controlId is expected to name an item present in the metadata.
   */
  private TreeNode buildCardFieldTree(List<Map<String, Object>> formContext, String controlId) {
    FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formContext);
    formMetadata.createIndex();

    String rootId = formMetadata.getRootAp().getKey();
    TreeNode root = new TreeNode();
    root.setParentid("");
    root.setId(rootId);
    if (formMetadata.getRootAp().getName() == null) {
      root.setText(rootId);
    }
    else {
      root.setText(formMetadata.getRootAp().getName().toString());
    }
    // CardEntryAp下的所有节点都添加到一个节点下
    ControlAp<?> cardEntryAp = formMetadata.getItem(controlId);
    TreeNode cardEntryRoot = new TreeNode();
    cardEntryRoot.setId(cardEntryAp.getKey());
    cardEntryRoot.setParentid(rootId);
    cardEntryRoot.setText(cardEntryAp.getName() == null ? "" : cardEntryAp.getName().toString());
    root.addChild(cardEntryRoot);


    for (ControlAp<?> control : formMetadata.getItems()) {
      if (control instanceof CardEntryViewAp && control.getParentId().equals(controlId)) {
        // Only the first CardEntryRowAp child is used, and a view without one contributes nothing.
        Optional<ControlAp<?>> op = ((ContainerAp<?>) control).getItems().stream().filter(item -> item instanceof CardEntryRowAp).findFirst();
        if (op.isPresent()) {
          control = op.get();
        }
        else {
          continue;
        }
        for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
          // Nested grid entries are skipped. Other containers are expanded recursively. Fields
          // become leaves whose long text is prefixed with the card entry's text.
          if (controlAp instanceof ContainerAp || controlAp instanceof FieldAp) {
            if (controlAp instanceof ContainerAp) {
              if (controlAp instanceof EntryAp) {
                continue;
              }
              getContainer(cardEntryRoot, (ContainerAp<?>) controlAp);
            }
            else {
              addNode(controlAp, cardEntryRoot, cardEntryRoot.getText());
            }
          }
        }
      }
    }
    return root;
  }

  /**
   * Recursively adds fields and list columns as leaves under entryNode, and turns each non-empty
   * sub-container into a child node. Empty containers therefore leave no node. Each leaf takes the
   * nearest node's text as its long-text prefix. Sub-container names are read with toString, so
   * they must be non-null.
   */
  public void getContainer(TreeNode entryNode, ContainerAp<?> control) {
    for (ControlAp<?> controlAp : control.getItems()) {
      if (controlAp instanceof FieldAp || controlAp instanceof ListColumnAp) {
        addNode(controlAp, entryNode, entryNode.getText());
      }
      else if (controlAp instanceof ContainerAp && !((ContainerAp<?>) controlAp).getItems().isEmpty()) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(controlAp.getKey());
        treeNode.setText(controlAp.getName().toString());
        // The child's parent id is the container being walked, not entryNode's id. The two differ
        // when entryNode is the card entry root.
        treeNode.setParentid(control.getKey());
        getContainer(treeNode, (ContainerAp<?>) controlAp);
        entryNode.addChild(treeNode);
      }
    }
  }

  /**
   * Creates a leaf for controlAp under root. Its text is name(key): name Amount and key amt give
   * Amount(amt), while a null name gives empty text. Long text adds the parent text and a dot, so
   * parent Entry gives Entry.Amount(amt); a blank parent leaves it unchanged. The node type is the
   * ap's simple class name.
   */
  public void addNode(ControlAp<?> controlAp, TreeNode root, String parentText) {
    TreeNode fieldNode = new TreeNode();
    fieldNode.setParentid(root.getId());
    fieldNode.setId(controlAp.getKey());
    fieldNode.setText(controlAp.getName() == null ? "" : controlAp.getName() + "(" + controlAp.getKey() + ")");
    fieldNode.setType(controlAp.getClass().getSimpleName());
    String longText = fieldNode.getText();
    if (StringUtils.isNotBlank(parentText)) {
      longText = parentText + "." + longText;
    }
    fieldNode.setLongText(longText);
    root.addChild(fieldNode);
  }

  /**
   * Builds the entity-field tree from context index 1, leaving out multi-language text, base data,
   * base data property, multi base data and bill reference fields. By default only header fields
   * of controlId's entity are included. Grid, card, sub-card and entry-field controls lift that
   * limit, include the parent entity and exclude children.
   */
  private TreeNode getAction(List<List<Map<String, Object>>> formContext, String controlId, String controlAp) {
    TreeNode treeNode = new TreeNode();
    EntityFieldTreeBuildOption entityOption = new EntityFieldTreeBuildOption();
    entityOption.setCurrentEntity(controlId);

    entityOption.addInvalidClassTypes(MuliLangTextField.class);
    entityOption.addInvalidClassTypes(MuliLangTextProp.class);
    entityOption.addInvalidClassTypes(BasedataPropField.class);
    entityOption.addInvalidClassTypes(BasedataField.class);
    entityOption.addInvalidClassTypes(MulBasedataField.class);
    entityOption.addInvalidClassTypes(RefBillField.class);

    entityOption.setOnlyBillHead(true);

    List<Map<String, Object>> entityContext = formContext.get(1);

    if ("EntryAp".equals(controlAp) || "CardEntryAp".equals(controlAp) || "SubCardEntryAp".equals(controlAp)
        || "EntryFieldAp".equals(controlAp)) {
      entityOption.setOnlyBillHead(false);
      entityOption.setIncludeChildEntity(false);
      entityOption.setIncludeParentEntity(true);

      String type = "";
      // Finds the first entity item whose Id equals controlId. When none matches, type stays empty
      // and the parent entity stays included. When the type is a sub-entry kind, the parent is
      // dropped as well.
      for (Map<String, Object> map : entityContext) {
        if (controlId.equals(map.get("Id"))) {
          type = (String) map.get("_Type_");
          break;
        }
      }
      // 当前实体为子分录时，不包含父实体
      if ("SubEntryEntity".equals(type) || "TreeSubEntryEntity".equals(type)
          || "EmbedSubEntryEntity".equals(type)) {
        entityOption.setIncludeParentEntity(false);
      }
    }
    treeNode = FormTreeBuilder.buildEntityFieldsTree(entityContext, entityOption);
    return treeNode;
  }

  /**
   * Shared filter for every control tree, so form roots, fields, tab pages and the filter panels
   * are not offered as targets. It is filled once in the static block below and reused by every
   * call.
   */
  private static ControlsTreeBuildOption CONTROLOPTION = new ControlsTreeBuildOption();

  static {
    CONTROLOPTION.addInvalidClassTypes(FormAp.class);
    CONTROLOPTION.addInvalidClassTypes(FieldAp.class);
    CONTROLOPTION.addInvalidClassTypes(TabPageAp.class);
    CONTROLOPTION.addInvalidClassTypes(FilterContainerAp.class);
    CONTROLOPTION.addInvalidClassTypes(ReportFilterAp.class);
    CONTROLOPTION.addInvalidClassTypes(ReportCommFilterPanelAp.class);
    CONTROLOPTION.addInvalidClassTypes(ReportMoreFilterPanelAp.class);
  }

  /**
   * Extension hook called by click after all defaults are set and just before the editor opens.
   * The base version does nothing.
   */
  protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // Only results for the PARAM_PROPERTY_EDIT action id, ignoring case, that carry data are
    // applied. A List is applied as several property updates, and anything else is cast to a
    // single map. The event cached by click is cleared afterwards. When the editor closes without
    // data the cache entry stays.
    if (PARAM_PROPERTY_EDIT.equalsIgnoreCase(e.getActionId())) {
      if (e.getReturnData() != null) {
        FormDesigner designer = (FormDesigner) this.getView().getControl(getDesignerKey());
        Object returnData = e.getReturnData();
        if (returnData instanceof List) {
          @SuppressWarnings("unchecked")
          List<Map<String, Object>> para = (List<Map<String, Object>>) returnData;
          designer.setProperty(para);
        }
        else {
          @SuppressWarnings("unchecked")
          Map<String, Object> para = (Map<String, Object>) returnData;
          designer.setProperty(para);
        }
        PropertyEditHelper.clearPropEventParamCache(this.getView());
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void getPropertyAlias(PropertyEvent e) {
    // Computes a display alias with the converter registered for the editor formId in param form.
    // With no converter nothing happens. Otherwise the designer receives the item id, meta type,
    // property name, raw value and alias. The event source must be the FormDesigner.
    Map<String, Object> openParameter = (Map<String, Object>) e.getParam().get("form");
    String formId = (String) openParameter.get("formId");
    IPropertyConverter cv = PropertyConverterFactory.create(formId);
    if (cv != null) {
      cv.setContext(e.getParam().get(PARAM_CONTEXT), e.getItemId());
      cv.setModelType(this.getPageCache().get(PARAM_MODEL_TYPE));
      Object value = e.getParam().get(PARAM_VALUE);
      Object alias = cv.convert(value);
      Map<String, Object> para = new HashMap<String, Object>();
      para.put(PARAM_ITEM_ID, e.getItemId());
      para.put(PARAM_META_TYPE, e.getMetaType());
      para.put(PARAM_PROPERTY_NAME, e.getPropertName());
      para.put(PARAM_VALUE, value);
      para.put("alias", alias);
      FormDesigner designer = (FormDesigner) e.getSource();
      designer.setProperty(para);
    }
  }

  public void updatePropsValue(PropertyEvent e) {
    // Looks up an updater by property name and lets it rewrite values in the view. It passes the
    // context, item id, cached model type, any extra selected item ids and the event source.
    // Properties with no updater are ignored.
    String propertyName = e.getPropertName();
    IPropertyUpdValue uv = PropertyUpdValueFactory.create(propertyName);
    if (uv != null) {
      uv.setContext(e.getParam().get(PARAM_CONTEXT), e.getItemId());
      uv.setModelType(this.getPageCache().get(PARAM_MODEL_TYPE));
      if (e.getItemIdList() != null) {
        uv.addItemIdList(e.getItemIdList());
      }
      Object value = e.getParam().get(PARAM_VALUE);
      uv.setSource(e.getSource());
      uv.updatePropsValue(value, this.getView());
    }
  }

  public void openEmbedForm(PropertyEvent e) {
    // Runs the same updater steps as updatePropsValue, chosen by the property name.
    String propertyName = e.getPropertName();
    IPropertyUpdValue uv = PropertyUpdValueFactory.create(propertyName);
    if (uv != null) {
      uv.setContext(e.getParam().get(PARAM_CONTEXT), e.getItemId());
      uv.setModelType(this.getPageCache().get(PARAM_MODEL_TYPE));
      if (e.getItemIdList() != null) {
        uv.addItemIdList(e.getItemIdList());
      }
      Object value = e.getParam().get(PARAM_VALUE);
      uv.setSource(e.getSource());
      uv.updatePropsValue(value, this.getView());
    }
  }

  protected void preview(String formId, String modelType) {
    // A blank formId does nothing. Mobile model types open bos_mobilepreview in a new window with
    // the real number and model type, so MobileBillFormModel and formId f1 opens the preview with
    // number f1. Other types open formId itself as a modal. modelType must not be null.
    if (StringUtils.isNotBlank(formId)) {
      Map<String, Object> para = new HashMap<String, Object>();
      String tempNumber = formId;
      if (modelType.startsWith(PREFIX_MOB)) {
        tempNumber = BOS_MOBILEPREVIEW;
      }
      para.put(FORM_ID, tempNumber);
      FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
      if (modelType.startsWith(PREFIX_MOB)) {
        showParameter.setCustomParam("number", formId);
        showParameter.setCustomParam("modelType", modelType);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // 设置preview为true，表明是预览
        showParameter.setClientParam("preview", "true");
      } else {
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
      }
      // Both kinds of preview receive the language picked by getPreviewLang.
      showParameter.setCustomParam("formConfigShowLang", this.getPreviewLang());
      this.getView().showForm(showParameter);
    }
  }

  /**
   * 预览时，补充继承字段信息
   * 
   * @param originMeta 原元数据
   * @param needFillMeta 需要补充继承信息的元数据
   * @return needFillMeta
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> fillBackInheritProperty(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
    // Copies Inherit flags, matched by item Id, from originMeta onto the Items of needFillMeta in
    // place and returns that same map. Items whose id has no flag in the origin keep their own
    // value. Null or empty maps, or missing Items, return needFillMeta unchanged.
    if (null == originMeta || originMeta.isEmpty() || null == needFillMeta || needFillMeta.isEmpty()) {
      return needFillMeta;
    }
    List<Map<String, Object>> items = (List<Map<String, Object>>) needFillMeta.get("Items");
    if (null == items) {
      return needFillMeta;
    }
    Map<String, Boolean> inheritMap = this.getInheritMap(originMeta);
    for (Map<String, Object> item : items) {
      String id = (String) item.get("Id");
      if (StringUtils.isNotBlank(id) && inheritMap.containsKey(id)) {
        item.put("Inherit", inheritMap.get(id));
      }
    }
    return needFillMeta;
  }

  /**
   * 预览时切换多语言
   * 
   * @param lang
   */
  protected void switchPreviewLang(String lang) {
    // A blank language leaves any earlier choice in the cache.
    if (StringUtils.isNotBlank(lang)) {
      this.getPageCache().put(PREVIEWLANG, lang);
    }
  }

  /**
   * 获取预览语言
   * 
   * @return
   */
  protected String getPreviewLang() {
    Object lang = this.getPageCache().get(PREVIEWLANG);
    // Without a cached choice the current request language is used.
    return null == lang ? RequestContext.get().getLang().toString() : lang.toString();
  }

  /**
   * 获取元数据中控件是否继承信息
   * 
   * @param meta
   * @return
   */
  @SuppressWarnings("unchecked")
  private Map<String, Boolean> getInheritMap(Map<String, Object> meta) {
    // Items with a blank id or no Inherit value are skipped. A later item with the same Id
    // overwrites an earlier one. A null or empty meta or item list gives an empty map.
    Map<String, Boolean> inheritMap = new HashMap<>();
    if (null == meta || meta.isEmpty()) {
      return inheritMap;
    }

    List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
    if (null == items || items.isEmpty()) {
      return inheritMap;
    }
    items.stream().forEach(item -> {
      String id = (String) item.get("Id");
      Boolean inherit = (Boolean) item.get("Inherit");
      if (StringUtils.isNotBlank(id) && null != inherit) {
        inheritMap.put(id, inherit);
      }
    });

    return inheritMap;
  }

  /**
   * 添加移除引用字段接口（子类重写）
   * 
   * @param e
   */
  protected void deleteRefField(PropertyEvent e) {
  }

  /**
   * 恢复多语
   * 
   * @param metadata
   * @param localeItems
   * @param excludeLang
   */
  protected void restoreLang(AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems, String excludeLang) {
    // Returns at once when there are no locale items. Otherwise the target languages are the
    // enabled language numbers minus excludeLang, and they are handed to a LangWriter built over
    // the metadata and the locale items.
    if (localeItems == null || localeItems.isEmpty()) {
      return;
    }
    MetadataSerializer serializer = new MetadataSerializer(metadata.getModelType());
    LangWriter writer = new LangWriter(serializer.getBinder(), metadata, localeItems);
    List<String> langs = new ArrayList<>();
    IInteService inteService = (IInteService) ServiceFactory.getService(IInteService.class);
    List<String> designerLangs = new ArrayList<>();
    List<EnabledLang> languages = inteService.getEnabledLang();
    if (null != languages && !languages.isEmpty()) {
      for (EnabledLang lang : languages) {
        if (StringUtils.isNotBlank(lang.getNumber())) {
          designerLangs.add(lang.getNumber());
        }
      }
    }
    // The fallback also applies when the service returned languages that all had blank numbers.
    if (null == designerLangs || designerLangs.isEmpty()) {
      // 获取启用的多语言失败时，取默认多语言
      designerLangs = Arrays.asList("zh_CN", "zh_TW", "en_US");
    }
    // Example: with zh_CN and en_US enabled and excludeLang en_US, only zh_CN is passed on.
    for (String dlang : designerLangs) {
      if (dlang.equals(excludeLang)) {
        continue;
      }
      langs.add(dlang);
    }
    writer.setLoaceValue(langs);
  }

  /**
   * 获取控件属性值
   * 
   * @param type 控件类型
   * @param elements 设计器控件元素
   * @param propNames 属性名
   * @return Map&lt;String, Map&lt;String, Object&gt;&gt; key:field id, value:{key:属性名,value:属性值}
   */
  protected Map<String, Map<String, Object>> extractControlAttribute(Class<? extends ControlAp> type,
      List<? extends ControlAp> elements, List<String> propNames) {

    // Reads the named properties of each element that is an instance of type through its ORM
    // metadata, keyed by the element's primary key as a string. Unknown names are dropped; if none
    // remain, or there is no primary key, the result is empty. Null elements and null values are
    // skipped. An element with no non-null value gets no entry.
    Map<String, Map<String, Object>> result = new HashMap<>(elements.size());

    IDataEntityType dt = OrmUtils.getDataEntityType(type);
    ISimpleProperty pkProp = dt.getPrimaryKey();
    List<IDataEntityProperty> propertyList = new ArrayList<>(propNames.size());
    for (String propName : propNames) {
      IDataEntityProperty prop = (IDataEntityProperty) dt.getProperties().get(propName);
      if (prop != null) {
        propertyList.add(prop);
      }
    }

    if (pkProp != null && !propertyList.isEmpty()) {
      for (Object element : elements) {
        if (element != null && type.isAssignableFrom(element.getClass())) {
          String pkValue = String.valueOf(pkProp.getValue(element));

          Map<String, Object> propDataMap = new HashMap<>(propertyList.size());
          for (IDataEntityProperty prop : propertyList) {
            Object propData = prop.getValue(element);
            if (propData != null) {
              propDataMap.put(prop.getName(), propData);
            }
          }

          // Elements with equal primary keys overwrite each other here, so the last one wins.
          if (propDataMap.size() > 0) {
            result.put(pkValue, propDataMap);
          }
        }
      }
    }
    return result;
  }

  /**
   * 初始化旧元数据JsPlugins属性
   */
  @SuppressWarnings("unchecked")
  protected void initializeJsPluginForOldMeta(Map<String, Object> designerMetadata) {
    // Makes sure the form root ap, and the root aps of its MobMeta, ListMeta and MobListMeta
    // layouts, each carry a JS plugin of their own. The first item of formmeta Items is taken as
    // the root ap. designerMetadata must contain formmeta and modelType.
    Map<String, Object> formMeta = (Map<String,Object>) designerMetadata.get("formmeta");
    String formId = (String) formMeta.get("Id");
    String formNumber = (String)formMeta.get("Key");
    String formName = (String)formMeta.get("Name");
    String modelType = (String)designerMetadata.get("modelType");
    List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");
    if (items != null) {
      Map<String, Object> rootApMap = items.get(0);

      // The main layout counts as mobile when modelType starts with Mob, otherwise pc. Layout
      // source numbers add _mob, _list or _moblist to the form key, so key demo gives demo_list.
      String formType = modelType.startsWith(PREFIX_MOB) ? "mobile" : "pc";
      innerAddJsPlugin(rootApMap, formId, formNumber, formName, modelType, formType);

      Map<String,Object> mobMeta = (Map<String,Object>) rootApMap.get("MobMeta");
      innerAddItemMetaJsPlugin(mobMeta, formId, formNumber + "_mob", formName, modelType, "mobile");

      Map<String, Object> listMeta = (Map<String,Object>)rootApMap.get("ListMeta");
      innerAddItemMetaJsPlugin(listMeta, formId, formNumber + "_list", formName, modelType, "list");

      Map<String,Object> mobListMeta = (Map<String,Object>)rootApMap.get("MobListMeta");
      innerAddItemMetaJsPlugin(mobListMeta, formId, formNumber + "_moblist", formName, modelType, "moblist");
    }
  }

  public void beforeNewCtrlComb(Map<String, Object> params) {
    // 判断是否有自助式开发组合模板权限
    if (!checkMetaFragPerm()) {
        this.getView().showErrorNotification(ResManager.getKDString("AbstractFormDesignerPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
      return;
    }

    // 验证租户是否超出创建数量
    String modelType = this.getView().getPageCache().get("open_modelType");
    if (StringUtils.isBlank(modelType)) {
      modelType = this.getView().getPageCache().get("modelType");
      if (StringUtils.isBlank(modelType)) {
        modelType = "MobileBillFormModel";
      }
    }
    int count = MetaTemplateDao.getInstance().getEnterPriceMetaFragCount(modelType);
    // The limit is inclusive, so a count of exactly 100 already blocks creation. The message names
    // the mobile or PC kind depending on the Mob prefix.
    if (count >= 100) {

      String type = ResManager.getKDString("AbstractFormDesignerPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]);
      if (modelType.startsWith(PREFIX_MOB)) {
          type = ResManager.getKDString("AbstractFormDesignerPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]);
      }
      String msg = String.format(ResManager.getKDString("AbstractFormDesignerPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), type);
      this.getView().showErrorNotification(msg);
      return;
    }

    // customerDevModel unset or exactly false gives prod. Any other value, including FALSE, gives
    // dev.
    String customerDevModel = System.getProperty("customerDevModel", "false");
    String mode = "false".equals(customerDevModel) ? "prod" : "dev";
    params.put("mode", mode);

    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    // On success the client is asked to call getCtrlCombData with the params, which now include
    // mode.
    clientViewProxy.invokeControlMethod(getDesignerKey(), "getCtrlCombData", new Object[] { params });
  }

  /**
   * Opens the new-template form as a modal with the given params plus the model type. The
   * modelType entry overwrites any modelType already in params. There is no MobileBillFormModel
   * default here, so a blank model type is passed as it is.
   */
  public void newCtrlComb(Map<String, Object> params) {
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_metafragtplnew");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCustomParams(params);

    String modelType = this.getView().getPageCache().get("open_modelType");
    if (StringUtils.isBlank(modelType)) {
      modelType = this.getView().getPageCache().get("modelType");
    }
    fsp.setCustomParam("modelType", modelType);

    this.getView().showForm(fsp);

  }

  /**
   * Marks or unmarks the combination as collected, using the id found for its key. It reports the
   * key, collected as 1 or 0, and the DAO's success flag through the collectStatus client call.
   */
  public void collectCtrlComb(CollectCtrlCombArgs args) {
    boolean collected = args.isCollected();
    String ctrlCombKey = args.getCtrlCombKey();
    String id = MetaTemplateDao.getInstance().getIdByNumber(ctrlCombKey);

    Map<String, Object> result = new HashMap<>(2);
    boolean success = false;
    if (collected) {
      success = MetaTemplateDao.getInstance().collectMetaFrag(id);
    } else {
      success = MetaTemplateDao.getInstance().unCollectMetaFrag(id);
    }
    result.put("key", ctrlCombKey);
    result.put("collected", collected ? "1" : "0");
    result.put("success", success);

    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    clientViewProxy.invokeControlMethod(getDesignerKey(), "collectStatus", new Object[] { result });
  }

  public void openMetaTplManage() {
      
    // Either of the two permission items is enough to open the management page in a new window
    // with the open_modelType value, else the cached modelType. Without either, an error is shown.
    boolean enableManage = MetaTemplateDao.getInstance().hasMetaFragTplPermission("4715a0df000000ac")
        || MetaTemplateDao.getInstance().hasMetaFragTplPermission("4715e1f1000000ac");
    if (enableManage) {
      FormShowParameter fsp = new FormShowParameter();
      fsp.setFormId("bos_metafragmanage");
      String modelType = this.getPageCache().get("open_modelType");
      if (StringUtils.isBlank(modelType)) {
        modelType = this.getPageCache().get("modelType");
      }
      fsp.setCustomParam("modelType", modelType);

      fsp.getOpenStyle().setShowType(ShowType.NewWindow);
      this.getView().showForm(fsp);
    }
    else {
      this.getView().showErrorNotification(ResManager.getKDString("AbstractFormDesignerPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
    }
  }

  /**
   * Checks one permission item on entity bos_metafragtpl for the current user. A null result
   * counts as denied.
   */
  private boolean checkMetaFragPerm() {
    PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
    CheckPermissionReq req = new CheckPermissionReq();
    req.setUserId(RequestContext.get().getCurrUserId());
    req.setEntityNum("bos_metafragtpl");
    req.setPermItemId("47156aff000000ac");
    PermResult permResult = permissionService.checkPermission(req);
    return permResult != null && permResult.isOk();
  }

  @SuppressWarnings("unchecked")
  private void innerAddItemMetaJsPlugin(Map<String, Object> itemMeta, String formId,
      String sourceNumber, String formName, String modelType, String formType) {
    // Applies innerAddJsPlugin to the first item of a layout's Items. A missing layout or Items
    // list is skipped, and an existing Items list must not be empty.
    if (itemMeta != null) {
      List<Map<String, Object>> items = (List<Map<String, Object>>) itemMeta.get("Items");
      if (items != null) {
        Map<String, Object> itemRootApMap = items.get(0);
        innerAddJsPlugin(itemRootApMap, formId, sourceNumber, formName, modelType, formType);
      }
    }
  }

  /**
   * formType区分页面计算插件名
   *
   * @param rootApMap rootApMap
   * @param formId formId
   * @param sourceNumber sourceNumber
   * @param formName formName
   * @param modelType modelType
   * @param formType pc/mobile/list/moblist
   */
  @SuppressWarnings("unchecked")
  private void innerAddJsPlugin(Map<String, Object> rootApMap, String formId,
      String sourceNumber, String formName, String modelType, String formType) {
    // 如果没有就创建基本JsPlugin
    boolean hasSelfPageJsPlugin = false;
    // A page has its own plugin when any entry lacks Inherit or has it false. Only when every
    // entry is inherited is a new one appended, with row key equal to the list size, e.g. 2 after
    // two entries. A missing JsPlugins list is created with one plugin at row key 0. rootApMap is
    // changed in place.
    if (rootApMap.get("JsPlugins") != null) {
      List<Map<String, Object>> jsPlugins = (List<Map<String, Object>>) rootApMap.get("JsPlugins");
      // 判断Plugin里是否存在此页面的JS插件
      for (Map<String, Object> jsPlugin : jsPlugins) {
        if (jsPlugin.get("Inherit") == null || !(boolean) jsPlugin.get("Inherit")) {
          hasSelfPageJsPlugin = true;
          break;
        }
      }

      if (!hasSelfPageJsPlugin) {
        // 没有此页面JS插件就直接生成JS插件
        Plugin selfPlugin = createJsPlugin(formId, sourceNumber, formName, jsPlugins.size(), formType);
        jsPlugins.add(new MetadataSerializer(modelType).serializeToMap(selfPlugin));
      }
    }
    else {
      // 整个JS插件都为空，生成结构并生成JS插件
      Plugin selfPlugin = createJsPlugin(formId, sourceNumber, formName, 0, formType);
      List<Map<String, Object>> jsPlugins = new ArrayList<>(1);
      jsPlugins.add(new MetadataSerializer(modelType).serializeToMap(selfPlugin));
      rootApMap.put("JsPlugins", jsPlugins);
    }
  }

  /**
   * Builds an enabled JS plugin whose class name is formId, a suffix for the form type, then the
   * plugin fpk. The suffix is _mob_, _list_, _moblist_, or _ for pc and anything else. It first
   * searches cached ide_pluginscript rows of the JS script type whose class name starts with that
   * prefix. Only when no row matches is a new short UUID used as the fpk.
   */
  private Plugin createJsPlugin(String formId, String sourceNumber, String formName, int rowKey, String formType) {
    String classNameSuffix = "";
    if ("mobile".equals(formType)) {
      classNameSuffix = "_mob_";
    } else if ("list".equals(formType)) {
      classNameSuffix = "_list_";
    } else if ("moblist".equals(formType)) {
      classNameSuffix = "_moblist_";
    } else {
      classNameSuffix = "_";
    }
    // 先判断系统中是否已存在该插件，存在则复用其fpk
    String likeValue = formId + classNameSuffix + "%";
    QFilter[] qFilter = {
        new QFilter("classname", "like", likeValue),
            new QFilter("cbox_script_type", "=", JS_PLUGIN_TYPE)
    };
    Map<Object, DynamicObject> queryMap = BusinessDataReader.loadFromCache("ide_pluginscript", "id, classname", qFilter);
    String scriptId = "";
    if (!CollectionUtils.isEmpty(queryMap)) {
      Iterator<Map.Entry<Object, DynamicObject>> it = queryMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Object, DynamicObject> pluginItem = it.next();
        // Map keys are the row ids as strings. A row keyed abc and named f1_list_abc matches for
        // formId f1 and a list form, so its fpk is reused. For pc, the prefix f1_% also finds
        // f1_mob_ rows, but the exact-name check rejects them.
        String dbFpk = (String)pluginItem.getKey();
        DynamicObject plugin = pluginItem.getValue();
        String dbClassName = plugin.getString("classname");
        String className = formId + classNameSuffix + dbFpk;
        if (className.equals(dbClassName)) {
          scriptId = dbFpk;
          break;
        }
      }
    }
    // 生成基本插件js
    Plugin selfPlugin = new Plugin();
    if (StringUtils.isBlank(scriptId)) {
      scriptId = Uuid8.generateShortUuid();
    }
    selfPlugin.setFpk(scriptId);
    String className = formId + classNameSuffix + selfPlugin.getFpk();
    selfPlugin.setClassName(className);
    selfPlugin.setEnabled(true);
    selfPlugin.setSourceNumber(sourceNumber);
    selfPlugin.setSourceName(new LocaleString(formName));
    // The row key is the position given by the caller, 0 for a new list or the current list size
    // when appending.
    selfPlugin.setRowKey(rowKey);
    return selfPlugin;
  }
}
