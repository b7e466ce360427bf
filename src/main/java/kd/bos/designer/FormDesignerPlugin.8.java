/*
 * Designer plugin that keeps the page cache, the metadata database and the designer view in step.
 * It deletes cached removed-field rows from the metadata table, and fills and switches the
 * designer-type combo between form and list views for PC and mobile. When the cached batch-edit
 * flag is on, it passes newly added elements to a list-field handler. Before a control is added,
 * it checks an extension lock for adding fields. If adding is allowed, it opens a modal add-field
 * form whose result returns through a named close callback. Most state is shared through page
 * cache keys such as "id", "modelType" and "isSupportBatchEdit".
 */
package kd.bos.designer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.batchedit.ListFieldHandler;
import kd.bos.designer.batchedit.ListFieldSync;
import kd.bos.designer.batchedit.ListFieldSyncInfo;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementEvent;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlEvent;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener, AddElementListener, BeforeAddControlListener
{
  /**
   * Used only to record exceptions that afterAddElement catches and swallows.
   */
  private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);


  /**
   * Runs up to two independent deletes on t_meta_fieldsentry through the meta route, each limited
   * to the given entity. A blank entity number skips both. The first delete removes rows of type
   * 'R' whose fid is in the cached "deleterefieldids" set. The second removes rows whose field key
   * is in the cached "deletefiledkey" set.
   */
  private void saveDeleteField2Db(String entityNumber) {
    if (StringUtils.isNotBlank(entityNumber)) {
      String deleteRefFieldStr = (String)getPageCache().get("deleterefieldids");
      if (StringUtils.isNotBlank(deleteRefFieldStr)) {
        List<Object> fids = new ArrayList();
        // Deserialized ids may come back as strings or numbers. String ids are parsed to Long, so
        // "1024" becomes 1024L before reaching the IN list. A non-numeric string throws
        // NumberFormatException, and that exception propagates.
        Set<Object> deleteIdsCache = (Set)SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
        for (Object id : deleteIdsCache) {
          if ((id instanceof String)) {
            fids.add(Long.valueOf((String)id));
          } else
          {
            fids.add(id);
          }
        }
        // Guards against issuing a delete when the cached set yields no ids.
        if (fids.size() > 0) {
          SqlBuilder sql = new SqlBuilder();
          sql.append("delete from t_meta_fieldsentry ", new Object[0]).appendIn("where fid", fids).appendIn(" and fentityid", new String[] { entityNumber }).append(" and ftype= 'R'", new Object[0]);
          DB.execute(DBRoute.meta, sql);
        }
      }
      String deleteFieldStr = (String)getPageCache().get("deletefiledkey");
      if (StringUtils.isNotBlank(deleteFieldStr)) {
        List<Object> fieldsNumbers = new ArrayList();
        Set<Object> cacheDeletField = (Set)SerializationUtils.fromJsonString(deleteFieldStr, Set.class);
        for (Object fieldNum : cacheDeletField) {
          // Non-string entries are dropped, so only string field keys reach the IN clause.
          if ((fieldNum instanceof String)) {
            fieldsNumbers.add(fieldNum);
          }
        }
        // If every cached entry was a non-string, the second delete is skipped entirely.
        if (fieldsNumbers.size() > 0) {
          SqlBuilder sql = new SqlBuilder();
          sql.append("delete from t_meta_fieldsentry ", new Object[0]).appendIn("where fentityid", new String[] { entityNumber }).appendIn("and ffieldkey", fieldsNumbers);
          DB.execute(DBRoute.meta, sql);
        }
      }
    }
  }


  /**
   * Replaces the combo items for the given mode, selects a default value and refreshes the
   * control. "mobile" defaults to btnmobile; every other known mode defaults to btnpc. An
   * unrecognised type changes nothing, and a null type throws from the string switch.
   */
  private void initDesignerTypeCombo(String type, ComboEdit designerType) {
    switch (type) {
      case "pc":
        designerType.setComboItems(buildTypeCombo("pc"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
      case "mobile":
        designerType.setComboItems(buildTypeCombo("mobile"));
        getModel().setValue("designertype", "btnmobile");
        getView().updateView("designertype");
        break;
      case "all":
        designerType.setComboItems(buildTypeCombo("all"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
      case "special":
        designerType.setComboItems(buildTypeCombo("special"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
      case "onlybill":
        designerType.setComboItems(buildTypeCombo("onlybill"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
    }
  }

  /**
   * Items are always added in the same order, so the first item is the default view. For example,
   * "special" yields only the form item (btnpc) and the mobile list item (btnmobilelist). An
   * unknown type yields an empty list.
   */
  private List<ComboItem> buildTypeCombo(String designerType) {
    List<ComboItem> comboItems = new ArrayList(4);
    ComboItem pcForm = new ComboItem(ResManager.getLocaleString("表单", "FormDesignerPlugin_50", "bos-designer-plugin"), "btnpc");
    ComboItem pcList = new ComboItem(ResManager.getLocaleString("列表", "FormDesignerPlugin_51", "bos-designer-plugin"), "btnpclist");
    ComboItem mobileForm = new ComboItem(ResManager.getLocaleString("移动表单", "FormDesignerPlugin_52", "bos-designer-plugin"), "btnmobile");
    ComboItem mobileList = new ComboItem(ResManager.getLocaleString("移动列表", "FormDesignerPlugin_53", "bos-designer-plugin"), "btnmobilelist");
    if ("all".equals(designerType)) {
      comboItems.add(pcForm);
      comboItems.add(pcList);
      comboItems.add(mobileForm);
      comboItems.add(mobileList);
    } else if ("mobile".equals(designerType)) {
      comboItems.add(mobileForm);
      comboItems.add(mobileList);
    } else if ("pc".equals(designerType)) {
      comboItems.add(pcForm);
      comboItems.add(pcList);
    } else if ("special".equals(designerType)) {
      comboItems.add(pcForm);
      comboItems.add(mobileList);
    } else if ("onlybill".equals(designerType)) {
      comboItems.add(pcForm);
    }
    return comboItems;
  }
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Only a change to the designertype field switches views; all other properties are handled by
    // the superclass alone.
    if ("designertype".equalsIgnoreCase(e.getProperty().getName())) {
      String designerType = (String)getModel().getValue("designertype");
      switch (designerType) {
        case "btnpc":
          // btnpc calls back() unconditionally. The other modes first commit the current
          // sub-designer and switch only if that commit returns true, so a failed commit leaves
          // the current view in place.
          back();
          break;
        case "btnpclist":
          if (commitSubDesignerData()) {
            changeView("ListMeta");
            // The PC list view uses the "btnjs" script button and hides the user guide. Both
            // mobile views use "btnjsmob" and show the user guide.
            showJSBtn("btnjs");
            getView().setVisible(Boolean.FALSE, new String[] { "userguide" });
          }
          break;
        case "btnmobile":
          if (commitSubDesignerData()) {
            changeView("MobMeta");
            showJSBtn("btnjsmob");
            getView().setVisible(Boolean.TRUE, new String[] { "userguide" });
          }
          break;
        case "btnmobilelist":
          if (commitSubDesignerData()) {
            changeView("MobListMeta");
            showJSBtn("btnjsmob");

            getView().setVisible(Boolean.TRUE, new String[] { "userguide" });
          }
          break;
      }

    }
  }

  /**
   * Returns true when the first non-space character is '<'; for example, "  <root/>" stops at
   * index 2 and returns true. Only the ' ' character is skipped, so a leading tab or newline makes
   * the result false.
   */
  private boolean isXML(String localeXml) {
    if (StringUtils.isBlank(localeXml)) return false;
    int index;
    // The loop body is empty on purpose; the loop only advances index past leading spaces.
    for (index = 0; index < localeXml.length() && localeXml.charAt(index) == ' '; index++);


    return (localeXml.charAt(index) == '<');
  }

  public void afterAddElement(AddElementEvent event) {
    try {
      // The flag is stored as the string "true". A missing value or any other value skips
      // list-field handling.
      String supportBatchEdit = (String)getPageCache().get("isSupportBatchEdit");
      if (!"true".equals(supportBatchEdit)) {
        return;
      }
      Map<String, Object> params = event.getEntityParams();
      ListFieldHandler handler = new ListFieldHandler(params, getView());
      handler.handleListField();
    } catch (Exception e) {
      log.error("add element error", e);
    }
  }

  /**
   * Uses the same batch-edit gate as afterAddElement. It also returns when no sync info is cached,
   * or when both the grid-field and scheme-filter maps are empty. This way ListFieldSync is built
   * only when there is something to sync.
   */
  private void syncListField(Map<String, Object> content) {
    String supportBatchEdit = (String)getPageCache().get("isSupportBatchEdit");
    if (!"true".equals(supportBatchEdit)) {
      return;
    }
    ListFieldSyncInfo listFieldSyncInfo = getListFieldSyncInfo();
    if ((listFieldSyncInfo == null) || ((listFieldSyncInfo.getListGridFieldIdMap().isEmpty()) &&
      (listFieldSyncInfo.getListSchemeFilterFieldIdMap().isEmpty())))
      return;
    ListFieldSync listFieldSync = new ListFieldSync(content, listFieldSyncInfo);
    listFieldSync.syncField();
  }

  /**
   * Returns null when the cache holds no entry; otherwise deserializes the cached JSON into a new
   * object.
   */
  private ListFieldSyncInfo getListFieldSyncInfo() {
    String listFieldSyncInfo = (String)getPageCache().get("listFieldSyncInfo");
    if (StringUtils.isBlank(listFieldSyncInfo)) {
      return null;
    }
    return (ListFieldSyncInfo)SerializationUtils.fromJsonString(listFieldSyncInfo, ListFieldSyncInfo.class);
  }

  /**
   * When adding fields is locked, only the tip is shown and no dialog opens. Otherwise the modal
   * form receives the field type, the cached model type and the designer's "entitymeta" serialized
   * as JSON. That JSON is an empty string when the content or the entry is absent.
   */
  public void beforeAddControl(BeforeAddControlEvent event)
  {
    if (checkLockAddField()) {
      return;
    }
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("custom_addentityfield");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("fieldType", event.getFieldType());
    parameter.setCustomParam("modelType", getPageCache().get("modelType"));
    FormDesigner designer = (FormDesigner)event.getSource();
    Map<String, Object> designerContent = designer.getContent();
    String entityContextJson = "";
    if (designerContent != null) {
      Object entityContextObj = designerContent.get("entitymeta");
      if (entityContextObj != null) {
        entityContextJson = SerializationUtils.toJsonString(entityContextObj);
      }
    }
    parameter.setCustomParam("entityContext", entityContextJson);
    // The dialog's result returns to this plugin under the action key "beforeAddControl_callBack".
    CloseCallBack closeCallBack = new CloseCallBack(this, "beforeAddControl_callBack");
    parameter.setCloseCallBack(closeCallBack);
    getView().showForm(parameter);
  }

  /**
   * Loads entity metadata by the cached id and reads the "AddField" lock under "OtherConfig" for
   * the cached model type. It returns true, after showing the tip, only when the lock type is
   * lock; any other lock type allows adding.
   */
  private boolean checkLockAddField() {
    EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta((String)getPageCache().get("id"), MetaCategory.Entity);
    ExtLockTypeEnum addFieldLockType = ExtensibleDao.getExtOtherConfigLockType(entityMetadata, "OtherConfig", (String)getPageCache().get("modelType"), "AddField");
    if (ExtLockTypeEnum.lock.equals(addFieldLockType)) {
      getView().showTipNotification(ResManager.getKDString("CusDevDesignerPlugin_32", "bos-custom-devportal-plugin", new Object[0]));
      return true;
    }
    return false;
  }
}
