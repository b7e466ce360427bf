/*
 * Covers the form designer's core flows: opening the seeded demo1 form, adding a field and reading
 * it back, save validation, preview, export to a folder, switching between the form and list
 * designers, open parameters that select a sub designer, and new-page templates. The two private
 * designer overloads only forward to DesignerPage so tests can call them unqualified. Several
 * tests use run with DesignerPage.script directly when they need different open parameters.
 */
package kd.bos.designer;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The form designer page: open a stored form, add a field, save, preview, export, switch views. */
class FormDesignerPageTest {
    private static Map<String, Object> designer(String actions) {
        return DesignerPage.designer(actions);
    }

    private static Map<String, Object> designer(String settings, String data, String entity, String actions) {
        return DesignerPage.designer(settings, data, entity, actions);
    }

    @Test
    void opensStoredFormInTheDesigner() {
        // An empty action list only opens demo1, so every assertion checks the state set while
        // loading.
        Map<String, Object> out = designer("");
        assertEquals("BaseFormModel", at(out, "view.controls.formdesigner.modelType"));
        assertEquals("demo1", at(out, "view.controls.formdesigner.content.formmeta.Id"));
        assertEquals("demo", at(out, "view.controls.formdesigner.content.appNum"));
        assertEquals("isv1", at(out, "view.controls.formdesigner.content.isv"));
        assertEquals("demo_bill", at(out, "view.cache.openformid"));
        assertEquals("BaseFormModel", at(out, "view.cache.modelType"));
        assertEquals("true", at(out, "view.cache.isSupportBatchEdit"));
        assertNotNull(at(out, "view.cache.originMetadata"));
        // The designer-type selector offers four views, with the PC form view selected.
        assertEquals(4, ((List<?>) at(out, "view.controls.designertype.items")).size());
        assertEquals("btnpc", at(out, "view.model.designertype"));
        assertEquals(true, at(out, "view.visible.batchedit"));
        assertEquals(true, at(out, "view.visible.extensible"));
        assertEquals(false, at(out, "view.visible.export"));
        assertEquals(false, at(out, "view.visible.dcscheckin"));
        assertEquals("false", at(out, "view.cache.dcsMode"));
    }

    @Test
    void addedFieldIsSavedAndReadBack() {
        // Adds a field with its control and saves, then reloads through
        // EntityDesignerData.loadDesignerMetadata. The reloaded data proves the save reached
        // storage.
        Map<String, Object> out = designer("{do:'designerAdd',element:{_Type_:'TextField',Id:'f2',Key:'isv1_remark',Name:'Remark',"
            + "ParentId:'demo1',FieldName:'fk_isv1_remark'},control:{_Type_:'FieldAp',Id:'ap2',Key:'isv1_remark',ParentId:'demo1',"
            + "FieldId:'f2'}},{do:'click',key:'save'},"
            + "{do:'designerData',class:'EntityDesignerData',method:'loadDesignerMetadata',id:'demo1',lang:'zh_CN'}");
        assertEquals("success", at(out, "view.messages[0].type"));
        // The new field comes fourth among the entity items and its control third among the form
        // items. The modifier is the current user "7".
        assertEquals("isv1_remark", at(out, "results[0].entitymeta.Items[3].Key"));
        assertEquals("f2", at(out, "results[0].formmeta.Items[2].FieldId"));
        assertEquals("7", at(out, "results[0].modifierId"));
        assertEquals("saveFormMeta", at(out, "services.operationLog[0].opKey"));
        assertEquals(1, ((List<?>) at(out, "saved.meta_log")).size());
        assertTrue(((String) at(out, "view.cache.oldmetadata")).contains("isv1_remark"));
    }

    @Test
    void saveRefusesAnEntityPrimaryKeyOtherThanTheTables() {
        // The seeded table's primary key column is fid, so an entity declaring fbillid is rejected
        // before any metadata is written.
        Map<String, Object> out = designer("", "", ",PkFieldName:'fbillid'", "{do:'click',key:'save'}");
        assertEquals("保存失败，主表t_demo_bill中，已存在主键fid，请勿修改。", at(out, "view.messages[0].text"));
        assertEquals(List.of(), out.get("savedMetadata"));
    }

    @Test
    void previewOpensTheFormOfItsApp() {
        Map<String, Object> out = designer("{do:'click',key:'preview'}");
        assertEquals("demo_bill", at(out, "view.shownForms[0].formId"));
        assertEquals("Modal", at(out, "view.shownForms[0].showType"));
        assertEquals("zh_CN", at(out, "view.shownForms[0].params.formConfigShowLang"));
    }

    @Test
    void exportWritesTheDesignFilesIntoTheSubsystemFolder(@TempDir Path dir) throws Exception {
        // Backslashes become forward slashes so a Windows path can be embedded in the script
        // string unchanged.
        String folder = dir.toString().replace("\\", "/");
        Map<String, Object> out = designer("", ",bos_devportal_subsystem:[{id:'s1',number:'Bos',libaddress:'" + folder + "'}]", "",
            "{do:'click',key:'export'}");
        assertEquals("success", at(out, "view.messages[0].type"));
        // Export writes at least one file whose name starts with the form number into the
        // subsystem folder and lists it in the cache.
        assertTrue(Files.list(dir).anyMatch(f -> f.getFileName().toString().startsWith("demo_bill")));
        assertTrue(((String) at(out, "view.cache.fileList")).contains("demo_bill"));
    }

    @Test
    void switchesToTheListDesignerAndBackCommittingTheList() {
        // Visiting the list designer and coming back commits the list: ListMeta gains the
        // _BillList_ item, and the cached designer key is reset to "".
        Map<String, Object> out = designer("{do:'setValue',key:'designertype',value:'btnpclist'},"
            + "{do:'setValue',key:'designertype',value:'btnpc'}");
        assertEquals("BillListCardViewModel", at(out, "view.controls.subformdesigner.modelType"));
        assertEquals("ListMeta", at(out, "view.controls.subformdesigner.content.designer"));
        assertEquals("demo1", at(out, "view.controls.subformdesigner.content.designerparams.itemId"));
        assertEquals("tabpagedesigner", at(out, "view.controls.tabdesigners.activeTab"));
        assertEquals("", at(out, "view.cache.designer"));
        assertEquals("_BillList_", at(out, "view.controls.formdesigner.content.formmeta.Items[0].ListMeta.Items[6].Id"));
        assertTrue(((String) at(out, "view.cache.realtimemetadata")).contains("ListMeta"));
    }

    @Test
    void openParamsSwitchToASubDesigner() {
        // tabKey moblistmeta opens straight into the mobile list sub designer.
        Map<String, Object> out = run("ide_formdesigner", DesignerPage.script("params:{id:'demo1',bizappid:'app1',tabKey:'moblistmeta'},",
            "", "", "", ""));
        assertEquals("MobileListModel", at(out, "view.controls.subformdesigner.modelType"));
        assertEquals("MobListMeta", at(out, "view.cache.designer"));
        // hideFormListButton 'yes' switches the opening view to the mobile designer.
        out = run("ide_formdesigner", DesignerPage.script("params:{id:'demo1',bizappid:'app1',hideFormListButton:'yes'},", "", "", "", ""));
        assertEquals("MobMeta", at(out, "view.cache.designer"));
        assertEquals("btnmobile", at(out, "view.model.designertype"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"DynamicFormModel", "BillFormModel", "BaseFormModel", "KMModel", "WideTableBillFormModel",
        "WideTableBaseFormModel"})
    void newTemplateTakesAFieldAndIsSavedUnderItsNewId(String modelType) {
        Map<String, Object> out = run("ide_formdesigner", DesignerPage.script("params:{bizappid:'app1',newParam:{id:'new_page',modelType:'"
            + modelType + "',name:'New',bizappid:'app1'}},", "", "", "", "{do:'designerAdd',element:{_Type_:'TextField',Id:'f2',"
            + "Key:'isv1_remark',Name:'Remark',FieldName:'fk_isv1_remark'},control:{_Type_:'FieldAp',Id:'ap2',Key:'isv1_remark',"
            + "FieldId:'f2'}},{do:'click',key:'save'}"));
        assertEquals(modelType, at(out, "view.controls.formdesigner.modelType"));
        // The id is read back from the cache because the saved id is whatever the page assigned at
        // save time. Form and entity metadata are both saved under it.
        String id = at(out, "view.cache.id");
        assertEquals(List.of("form:" + id, "entity:" + id), out.get("savedMetadata"));
        assertEquals("保存成功。", at(out, "view.messages[0].text"));
        assertTrue(((String) at(out, "view.cache.oldmetadata")).contains("isv1_remark"));
    }

    @Test
    void newQueryListOpensWithFilterPanelToolbarAndListAndSaves() {
        // A new QueryListModel page is saved without adding anything, so its items come from the
        // template alone.
        Map<String, Object> out = run("ide_formdesigner", DesignerPage.script("params:{bizappid:'app1',newParam:{id:'new_query',"
            + "modelType:'QueryListModel',name:'Query',bizappid:'app1'}},", "", "", "", "{do:'click',key:'save'}"));
        List<Map<String, Object>> items = at(out, "view.controls.formdesigner.content.formmeta.Items");
        assertEquals("QueryListFormAp", items.get(0).get("_Type_"));
        // Only filter, toolbar, bar item and list items are kept, so the expected key order is
        // that of the template.
        assertEquals(List.of("_FilterContainer_", "tblrefresh", "tblclose", "_toolbar_", "_BillList_"), items.stream()
            .filter(i -> i.get("_Type_").toString().matches("FilterContainerAp|ToolbarAp|BarItemAp|BillListAp"))
            .map(i -> i.get("Key")).collect(java.util.stream.Collectors.toList()));
        assertEquals("保存成功。", at(out, "view.messages[0].text"));
        assertTrue(((String) at(out, "view.cache.oldmetadata")).contains("tblrefresh"));
    }
}
