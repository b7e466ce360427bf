/*
 * Loads the designer metadata of the form referenced by an embedded-form item's ShowParam and
 * sends it to the client designer control through setEmbedFormContent. updatePropsValue reads
 * RefFormId, RefModelType and ShowType from the first item of the first context list. It then
 * takes one of three paths: plain form metadata, a PC list or a mobile list. The list paths take
 * the list metadata stored on the form's root item, or build a blank one when none is stored, and
 * send it with its designer controls and the bill entity id. source must be the FormDesigner
 * control, and every path returns null.
 */
package kd.bos.designer.property.updValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.servicehelper.DBServiceHelper;

public class EmbedFormUpdateValue extends AbstractPropertyUpdValue {

    @Override
    public Object updatePropsValue(Object value, IFormView formView) {
        List<List<Map<String,Object>>> items = (List<List<Map<String,Object>>>)context;
        Map<String,Object> item = items.get(0).get(0);
        // ShowParam carries RefFormId, RefModelType and ShowType.
        Map<String, Object> showParams = (Map<String, Object>) item.get("ShowParam");
        if(item == null || showParams==null){
            return null;
        }
        String refFormId = (String) showParams.get("RefFormId");
        // Without a referenced form id there is nothing to embed, so nothing is sent to the
        // client.
        if(StringUtils.isBlank(refFormId)){
            return null;
        }
        String refModelType = (String) showParams.get("RefModelType");
        String showType = (String) showParams.get("ShowType");
        // Whether the target is mobile depends only on the model type.
        boolean isMobile = StringUtils.equals(refModelType, "MobileFormModel")|| StringUtils.equals(refModelType,"MobileBillFormModel");
        boolean isList = StringUtils.equals(showType,"list");
        // ShowType "list" is overridden for query-list, dynamic-form and mobile-form models, so
        // those always show the form itself. Example: "MobileBillFormModel" with "list" takes the
        // mobile list path, while "MobileFormModel" with "list" shows the form.
        if(StringUtils.equals(refModelType, "QueryListModel")||StringUtils.equals(refModelType, "DynamicFormModel")||StringUtils.equals(refModelType, "MobileFormModel")){
            isList=false;
        }
        if(!isList){
            showFormMeta(formView, item, showParams);
        }else{
            if(isMobile){
                showMobileListFormMeta(formView, item, showParams);
            }else{
                showListMeta(formView, item, showParams);
            }
        }

        // The result is always null; the only effect is the client call made by the chosen show
        // method.
        return null;
    }

    private void showFormMeta(IFormView formView, Map<String, Object> item, Map<String, Object> showParams) {
        String refFormId = (String) showParams.get("RefFormId");
        FormDesigner formDesigner = (FormDesigner) this.source;
        // Metadata is loaded in the current request's language. A null result sends nothing to the
        // client.
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(refFormId, RequestContext.get().getLang().toString());
        if(designerMetadata==null){
            return;
        }
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        // The client receives the embedded item's Id and the loaded designer metadata as it is.
        proxy.invokeControlMethod(formDesigner.getKey(), "setEmbedFormContent",
                new Object[]{item.get("Id"),designerMetadata });
    }

    private void showListMeta(IFormView formView, Map<String, Object> item, Map<String, Object> showParams) {
        String refFormId = (String) showParams.get("RefFormId");
        FormDesigner formDesigner = (FormDesigner) this.source;
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(refFormId, RequestContext.get().getLang().toString());
        if(designerMetadata==null){
            return;
        }
        Map<String, Object> formmeta = (Map<String, Object>) designerMetadata.get("formmeta");
        List<Map<String,Object>> formItems =(List<Map<String,Object>>)formmeta.get("Items");
        Map<String, Object> entitymeta = (Map<String, Object>) designerMetadata.get("entitymeta");
        String entityId = (String) entitymeta.get("Id");
        Map<String ,Object> listmetaMap = null;
        String formId = (String) formmeta.get("Id");
        // The stored list metadata sits on the formmeta item whose Id equals the form's own Id;
        // only the first match is used.
        for (Map<String, Object> formItem : formItems) {
            if(StringUtils.equals(formId,(String) formItem.get("Id")) ){
                listmetaMap = (Map<String ,Object>) formItem.get("ListMeta");
                break;
            }
        }
        // The DynamicFormModel template rebuilds stored ListMeta. When nothing is stored, a
        // minimal FormMetadata is created whose root FormAp takes entityId as its id. It is then
        // serialized, so the client still receives a formmeta map.
        IFormTemplate template = new DynamicFormTemplate("DynamicFormModel");
        FormMetadata listMeta = null;
        if(listmetaMap!=null){
            listMeta =(FormMetadata) template.deserializeFromMap(listmetaMap, null);
        }else{
            //新建列表元数据，以entityId作为根控件id
            listMeta = new FormMetadata();
            FormAp formAp = new FormAp();
            formAp.setId(entityId);
            listMeta.setRootAp(formAp);
            listMeta.getItems().add(formAp);
            listmetaMap = template.serializeToMap(listMeta);
        }
        // The items are indexed before builderDesgnerControls builds the designer controls from
        // them.
        listMeta.createIndex();
        // The payload tells the client to render a PC card-view list (isPC true) bound to
        // entityId.
        Map<String,Object> embedListContent = new HashMap<>(2);
        embedListContent.put("formmeta", listmetaMap);
        embedListContent.put("ui", listMeta.builderDesgnerControls());
        embedListContent.put("id", listMeta.getId());
        embedListContent.put("billentityid", entityId);
        embedListContent.put("modelType", "BillListCardViewModel");
        embedListContent.put("isPC", true);
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(formDesigner.getKey(), "setEmbedFormContent",
                new Object[] { item.get("Id"), embedListContent});
    }

    private void showMobileListFormMeta(IFormView formView, Map<String, Object> item, Map<String, Object> showParams) {
        String refFormId = (String) showParams.get("RefFormId");
        FormDesigner formDesigner = (FormDesigner) this.source;
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(refFormId, RequestContext.get().getLang().toString());
        if(designerMetadata==null){
            return;
        }
        Map<String, Object> formmeta = (Map<String, Object>) designerMetadata.get("formmeta");
        List<Map<String,Object>>  formItems =(List<Map<String,Object>>)formmeta.get("Items");
        Map<String, Object> entitymeta = (Map<String, Object>) designerMetadata.get("entitymeta");
        String entityId = (String) entitymeta.get("Id");
        Map<String ,Object> listmetaMap = null;
        String formId = (String) formmeta.get("Id");
        // name stays empty when no root item matches; it becomes the name of a blank mobile list.
        String name = "";
        for (Map<String, Object> formItem : formItems) {
            if(StringUtils.equals(formId,(String) formItem.get("Id")) ){
                name = (String) formItem.get("Name");
                // Mobile list metadata is stored under MobListMeta rather than ListMeta, and it is
                // read with the MobileListModel template.
                listmetaMap = (Map<String ,Object>)formItem.get("MobListMeta");
                break;
            }
        }
        FormMetadata listMeta = null;
        IFormTemplate template = new DynamicFormTemplate("MobileListModel");
        if(listmetaMap!=null){
            listMeta  = (FormMetadata)template.deserializeFromMap(listmetaMap, null);
            // Only deserialized metadata is indexed here, because createBlankMobFormMetadata
            // already indexes its own result.
            listMeta.createIndex();
        }else{
            listMeta = createBlankMobFormMetadata(name, entityId);
            listmetaMap = template.serializeToMap(listMeta);
        }
        Map<String,Object> embedListContent = new HashMap<>(2);
        embedListContent.put("formmeta", listmetaMap);
        embedListContent.put("ui", listMeta.builderDesgnerControls());
        embedListContent.put("id", listMeta.getId());
        embedListContent.put("billentityid", entityId);
        embedListContent.put("modelType", "MobileListModel");
        // isPC false together with modelType MobileListModel marks the payload as a mobile list.
        embedListContent.put("isPC", false);
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(formDesigner.getKey(), "setEmbedFormContent",
                new Object[] { item.get("Id"), embedListContent});
    }

    /**
     * Builds the default mobile list layout: a column MobileListFormAp root, a "_BillList_"
     * BillListAp bound to entityId, a "cardview" ListCardViewAp under it, and one CardRowPanelAp
     * row under that. The items are linked by parent ids. The form id and the row id are generated
     * anew on every call.
     */
    public FormMetadata createBlankMobFormMetadata(String name,String entityId) {
        FormMetadata formMeta = new FormMetadata();
        MobileListFormAp formAp = new MobileListFormAp();
        formAp.setDirection("column");
        formAp.setAlignItems("stretch");
        formAp.setListFormId("bos_moblist");
        formAp.setF7ListFormId("bos_moblistmodalf7");
        formAp.setShowType("Modal");
        formMeta.getItems().add(formAp);
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setKey("moblist");
        formMeta.setModelType("MobileListModel");
        BillListAp bl = new BillListAp();
        bl.setId("_BillList_");
        bl.setKey("_BillList_");
        // The bill list's parent is the form id, so that id must be generated before this line.
        bl.setParentId(formMeta.getId());
        bl.setName(new LocaleString(name));
        bl.setEntityId(entityId);
        formMeta.getItems().add(bl);
        // The form takes the bill list's name, which is an empty string when the caller found no
        // root item.
        formMeta.setName(bl.getName());
        ListCardViewAp cw = new ListCardViewAp();
        cw.setId("cardview");
        cw.setKey("cardview");
        cw.setParentId(bl.getId());
        cw.setName(new LocaleString("Card view"));
        formMeta.getItems().add(cw);
        CardRowPanelAp cwr = new CardRowPanelAp();
        cwr.setId(DBServiceHelper.genStringId());
        cwr.setKey("cardviewrow");
        cwr.setName(new LocaleString("Card row"));
        cwr.setParentId(cw.getId());
        formMeta.getItems().add(cwr);
        // The finished item tree is indexed before it is returned.
        formMeta.createIndex(true);
        return formMeta;
    }

}
