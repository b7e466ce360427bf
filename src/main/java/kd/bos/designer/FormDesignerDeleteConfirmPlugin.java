/*
 * Runs the confirmation dialog opened before fields are deleted in the form designer. It reads its
 * custom params (fields to delete, the items referencing them, and the origin item) and shows
 * either a one-line summary of where a single field is referenced or a details button for several.
 * On confirm it returns those params to the parent view together with the list control ids that
 * should also go. These ids are worked out from the "listFieldSyncInfo" JSON in the parent's page
 * cache, and then the dialog closes.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.batchedit.ListFieldSyncInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 设计器删除字段确认页面
 */
public class FormDesignerDeleteConfirmPlugin extends AbstractFormPlugin implements ClickListener {
  /**
   * 删除字段按钮
   */
  private static final String KEY_BTN_DELETE = "button_delete";
  /**
   * 关闭按钮
   */
  private static final String KEY_BTN_CLOSE = "button_colse";
  /**
   * 查看详细按钮
   */
  private static final String KEY_BTN_DETAILS = "button_filed_details";

  /**
   * 国际化参数
   */
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

  /**
   * 删除字段引用时，删除文本
   */
  private static final String KEY_LABELAP_LIST = "delete_filed_details_list";


  // 要删除的字段
  protected static final String DELETE_FILED_LIST = "deleteFiledList";
  // 删除字段引用的项标识
  protected static final String DELETE_FILED_REFERENCED_LIST = "deleteReferencedList";

  /**
   * Custom-param key whose value is handed back to the parent unchanged on confirm.
   */
  protected static final String FROM_ITEM = "fromitem";

  /**
   * Key under which doOk returns the list control ids to remove along with the deleted fields.
   */
  protected static final String DELETE_List_FIELD_ID = "deleteListFieldId";

  @Override
  public void initialize() {
    // All three buttons are routed to click, which dispatches by button key.
    this.addClickListeners(KEY_BTN_DELETE, KEY_BTN_CLOSE, KEY_BTN_DETAILS);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // With no referenced list, both the label and the details button keep their default
    // visibility.
    List<Map<String, Object>> deleteReferencedList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(DELETE_FILED_REFERENCED_LIST);
    if (deleteReferencedList != null) {
      // For one referenced field, the label names each kind of metadata that uses it; ListMeta,
      // MobMeta and MobListMeta each count only when non-empty.
      if (deleteReferencedList.size() == 1) {
        Map<String, Object> deleteFiled = deleteReferencedList.get(0);
        List<String> listMetaList = (List<String>) deleteFiled.get("ListMeta");
        List<String> mobMetaList = (List<String>) deleteFiled.get("MobMeta");
        List<String> mobListMetaList = (List<String>) deleteFiled.get("MobListMeta");
        Label label = (Label) getControl(KEY_LABELAP_LIST);
        String text = ResManager.loadKDString("- 该字段已经被", "FormDesignerDeleteConfirmPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
        if (listMetaList != null && listMetaList.size() > 0) {
          text += ResManager.loadKDString("列表、", "FormDesignerDeleteConfirmPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]);
        }
        if (mobMetaList != null && mobMetaList.size() > 0) {
          text += ResManager.loadKDString("移动表单、", "FormDesignerDeleteConfirmPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]);
        }
        if (mobListMetaList != null && mobListMetaList.size() > 0) {
          text += ResManager.loadKDString("移动列表、", "FormDesignerDeleteConfirmPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]);
        }
        // The last character, the separator after the final appended source, is cut before
        // formatting. Example: ListMeta and MobMeta non-empty give "- 该字段已经被列表、移动表单、", which
        // becomes "- 该字段已经被列表、移动表单引用".
        text = String.format(ResManager.loadKDString("%s引用", "FormDesignerDeleteConfirmPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), text.substring(0, text.length() - 1));
        label.setText(text);
        // The label already says everything for a single field, so the details button is hidden.
        this.getView().setVisible(false, KEY_BTN_DETAILS);
      } else {
        // With several referenced fields the summary label is hidden, and the details button opens
        // the full list.
        this.getView().setVisible(false, KEY_LABELAP_LIST);
      }
    }
  }

  @Override
  public void click(EventObject paramEventObject) {
    Button btn = (Button) paramEventObject.getSource();
    // The key is lower-cased with the English locale so that matching against the lowercase
    // constants does not depend on the default locale's case rules.
    switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
      case KEY_BTN_DELETE:
        doOk();
        break;
      case KEY_BTN_DETAILS:
        showFiledContentList();
        break;
      case KEY_BTN_CLOSE:
        getView().close();
        break;
      default:
        // do nothing
    }
  }

  private void showFiledContentList() {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("bos_devp_filed_details");
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    // The details form receives the same referenced list this dialog was opened with.
    formShowParameter.setCustomParam(DELETE_FILED_REFERENCED_LIST, this.getView().getFormShowParameter().getCustomParam(DELETE_FILED_REFERENCED_LIST));
    this.getView().showForm(formShowParameter);
  }

  /**
   * 通知前台执行删除字段操作
   */
  private void doOk() {
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    Map<String, Object> data = new HashMap<>();
    data.put(DELETE_FILED_LIST, formShowParameter.getCustomParam(DELETE_FILED_LIST));
    data.put(DELETE_FILED_REFERENCED_LIST, formShowParameter.getCustomParam(DELETE_FILED_REFERENCED_LIST));
    data.put(FROM_ITEM, formShowParameter.getCustomParam(FROM_ITEM));
    data.put(DELETE_List_FIELD_ID, getDeleteListIds());
    // The data is returned before closing, so the parent receives it as this view closes.
    getView().returnDataToParent(data);
    getView().close();
  }

  private List<String> getDeleteListIds() {
    IFormView parentView = this.getView().getParentView();
    if (parentView == null) {
      return Collections.emptyList();
    }
    // A missing parent view, or no sync info in its page cache, means no list controls are
    // removed.
    String listFieldSyncInfo = parentView.getPageCache().get("listFieldSyncInfo");
    if (listFieldSyncInfo == null) {
      return Collections.emptyList();
    }
    ListFieldSyncInfo fieldSyncInfo = SerializationUtils.fromJsonString(listFieldSyncInfo, ListFieldSyncInfo.class);
    List<Map<String, Object>> deleteFieldList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(DELETE_FILED_LIST);
    if (deleteFieldList == null || deleteFieldList.isEmpty() || fieldSyncInfo.getFieldIds().isEmpty()) {
      return Collections.emptyList();
    }
    // Collects the keys of deleted fields whose ids appear among the synced field ids; blank keys
    // are skipped.
    Set<String> fieldKey = new HashSet<>(deleteFieldList.size());
    for (Map<String, Object> deleteField : deleteFieldList) {
      String id = (String) deleteField.get("id");
      if (fieldSyncInfo.getFieldIds().contains(id)) {
        String key = (String) deleteField.get("key");
        if (StringUtils.isNotBlank(key)) {
          fieldKey.add(key);
        }
      }

    }
    List<String> deleteListIds = new ArrayList<>();
    // Only list grid column and list scheme filter control ids, merged into one set, can be
    // selected for removal.
    Set<String> listGridColumnApId = new HashSet<>(fieldSyncInfo.getListGridFieldIdMap().keySet());
    Set<String> listSchemeFilterApId = new HashSet<>(fieldSyncInfo.getListSchemeFilterFieldIdMap().keySet());
    listGridColumnApId.addAll(listSchemeFilterApId);
    List<Map<String, Object>> deleteReferencedList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(DELETE_FILED_REFERENCED_LIST);
    if (deleteReferencedList == null) {
      return deleteListIds;
    }
    // Example: deleting {id "a", key "k"} with "a" synced, a referenced entry {key "k", ListMeta
    // ["c1","c2"]}, and grid ids {"c1"} gives ["c1"]; ids outside the merged set are skipped.
    for (Map<String, Object> referenced : deleteReferencedList) {
      String key = (String) referenced.get("key");
      if (StringUtils.isNotBlank(key) && fieldKey.contains(key)) {
        List<String> listItemIds = (List<String>) referenced.get("ListMeta");
        if (listItemIds == null || listItemIds.isEmpty()) {
          continue;
        }
        listItemIds.forEach(listItemId -> {
          if (listGridColumnApId.contains(listItemId)) {
            deleteListIds.add(listItemId);
          }
        });
      }
    }
    return deleteListIds;

  }
}
