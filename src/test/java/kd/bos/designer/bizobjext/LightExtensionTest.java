/*
 * Covers light extensions of a bill through the extension designer plug-in
 * bizobjectextdesignerplugin and the designer data calls on record EXT1. ext seeds the
 * t_meta_bizobj_ext row with a chosen fstatus, and META seeds EXT1's saved design. designer always
 * loads EXT1 first, so the caller's action results begin at results[1]. The tests follow fstatus
 * through staged save 0 to 1, test preview on 1, and publish from 2 to 3 with fispublished set.
 * They also check that an untested state and an unknown state are refused.
 */
package kd.bos.designer.bizobjext;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Light extensions: the designer's test buttons, staged save, test preview and publishing. */
class LightExtensionTest {
    /**
     * Only fstatus varies between tests. A staged save moves 0 to 1, publishing needs 2 and leaves
     * 3, 1 asks for the simulated test first, and 9 is refused as unknown.
     */
    private static String ext(String status) {
        return "sql:{t_meta_bizobj_ext:[{fid:'EXT1',fstatus:'" + status + "',fmodeltype:'BillFormModel'}]}";
    }

    /** The extension EXT1 as saved: a bill with a multi-select base-data field and a base-data property field. */
    private static final String META = "metadata:[{formmeta:{_Type_:'FormMetadata',Id:'EXT1',Key:'demo_ext',Name:{zh_CN:'扩展',"
        + "en_US:'Ext'},ModelType:'BillFormModel',EntityId:'EXT1',Isv:'isv1',DevType:'2',MasterId:'P1',Items:[{_Type_:'BillFormAp',"
        + "Id:'EXT1',Key:'demo_ext'}]},entitymeta:{_Type_:'EntityMetadata',Id:'EXT1',Key:'demo_ext',Isv:'isv1',Items:[{_Type_:"
        + "'BillEntity',Id:'EXT1',Key:'demo_ext',TableName:'tk_ext'},{_Type_:'MulBasedataField',Id:'M1',Key:'tags',Name:'Tags',"
        + "ParentId:'EXT1',BaseEntityId:'B1',TableName:'tk_isv1_tags'},{_Type_:'BasedataPropField',Id:'BP1',Key:'prop',Name:'Prop',"
        + "ParentId:'EXT1',RefBaseFieldId:'M1'}]}}]";

    /**
     * settings is spliced after currUserId:7 and seed after the settings object, each needing its
     * own leading comma. The load call is results[0], so the caller's actions are numbered from
     * results[1].
     */
    private static Map<String, Object> designer(String settings, String seed, String actions) {
        return run("designerdata", "{seed:{settings:{currentIsv:'isv1',currUserId:7" + settings + "}," + seed + "},actions:["
            + "{do:'designerData',class:'EntityDesignerData',method:'loadDesignerMetadata',id:'EXT1',lang:'zh_CN'}," + actions + "]}");
    }

    @Test
    void theDesignerShowsTheTestButtonsOfALightExtension() {
        // With bizext true, the test buttons show and the plain save is hidden. With no params,
        // the test buttons are hidden and the XML button stays.
        Map<String, Object> ext = run("bizobjectextdesignerplugin", "{params:{bizext:'true',id:'EXT1'}}");
        assertEquals(true, at(ext, "view.visible.testsave"));
        assertEquals(false, at(ext, "view.visible.save"));
        Map<String, Object> plain = run("bizobjectextdesignerplugin", "{params:{}}");
        assertEquals(false, at(plain, "view.visible.testdeploy"));
        assertEquals(true, at(plain, "view.visible.btnxml"));
    }

    @Test
    void aStagedSaveKeepsTheDesignOnTheExtensionRecord() {
        // tempSaveAction passes the loaded design '$0' as both new and old content.
        Map<String, Object> out = designer("", ext("0") + "," + META, tempSaveAction());
        assertEquals(true, at(out, "results[1].success"));
        assertEquals("暂存成功。如需发布请进行模拟测试，测试完成后可发布。", at(out, "results[1].message"));
        Map<String, Object> row = at(out, "savedSql.t_meta_bizobj_ext[0]");
        // The staged design is written as XML into the tag columns of the extension row itself,
        // with status 1 and modifier 7. The English name goes to the _l table, and savedMetadata
        // stays empty, so no form or entity is stored.
        assertEquals("1", row.get("fstatus"));
        assertEquals(7, ((Number) row.get("fmodifier")).intValue());
        assertTrue(row.get("fformdata_tag").toString().startsWith("<FormMetadata><Id>EXT1</Id>"));
        assertTrue(row.get("fentitydata_tag").toString().contains("<TableName>tk_isv1_tags</TableName>"));
        assertEquals("en_US", at(out, "savedSql.t_meta_bizobj_ext_l[0].flocaleid"));
        assertEquals("Ext", at(out, "savedSql.t_meta_bizobj_ext_l[0].fname"));
        assertEquals(List.of(), out.get("savedMetadata"));
    }

    private static String tempSaveAction() {
        return "{do:'designerData',class:'TempSaveDesignerData',method:'save',input:'$0',old:'$0'}";
    }

    @Test
    void aStagedSaveChecksTheBaseDataFieldsItAdds() {
        // This variant drops the prop field's RefBaseFieldId and renames the tags table to t_tags,
        // which lacks the tk_isv1_ prefix.
        String meta = META.replace(",RefBaseFieldId:'M1'", "").replace("TableName:'tk_isv1_tags'", "TableName:'t_tags'");
        // The old content holds only the form and the bill entity, so the tags and prop fields
        // count as added in this save and their table names are checked.
        String newTable = "{do:'designerData',class:'TempSaveDesignerData',method:'save',input:'$0',old:{formmeta:{_Type_:"
            + "'FormMetadata',Id:'EXT1',ModelType:'BillFormModel',EntityId:'EXT1',Items:[{_Type_:'BillFormAp',Id:'EXT1'}]},"
            + "entitymeta:{_Type_:'EntityMetadata',Id:'EXT1',Items:[{_Type_:'BillEntity',Id:'EXT1'}]}}}";
        // results[1] is the same-content save, which fails only on the missing RefBaseFieldId.
        // results[2] adds the prefix error for a total of two.
        Map<String, Object> out = designer("", ext("0") + "," + meta, tempSaveAction() + "," + newTable);
        assertEquals(false, at(out, "results[1].success"));
        assertEquals("RefBaseFieldId", at(out, "results[1].errors[0].propertyName"));
        List<Map<String, Object>> errors = at(out, "results[2].errors");
        assertEquals("多选基础资料【Tags】的表名“t_tags”不符合规范：前缀必须为“tk_isv1_”。", errors.get(0).get("error"));
        assertEquals(2, errors.size());
        // Turning designer_isv_check off in publicParameters leaves a single error. Here
        // results[1] is the newTable save, because no tempSaveAction precedes it.
        Map<String, Object> unchecked = designer(",publicParameters:{designer_isv_check:false}", ext("0") + "," + meta, newTable);
        assertEquals(1, ((List<?>) at(unchecked, "results[1].errors")).size());
    }

    @Test
    void aTestPreviewBuildsTheTestRuntimeFromTheStagedDesign() {
        // Status 1 with only a form XML tag staged on the row.
        String staged = "sql:{t_meta_bizobj_ext:[{fid:'EXT1',fstatus:'1',fmodeltype:'BillFormModel',fformdata_tag:'<FormMetadata><Id>"
            + "EXT1</Id><Items list=\"true\"><BillFormAp><Id>EXT1</Id></BillFormAp></Items></FormMetadata>'}]}";
        Map<String, Object> out = run("bizobjectextdesignerplugin", "{params:{bizext:'true',id:'EXT1'},seed:{" + staged + "},"
            + "actions:[{do:'click',key:'testpreview'}]}");
        // The preview opens the modal bos_bizextpreview for the bill model and stores the runtime
        // under the testruntime key of EXT1.
        assertEquals("bos_bizextpreview", at(out, "view.shownForms[0].formId"));
        assertEquals("Modal", at(out, "view.shownForms[0].showType"));
        assertEquals("BillFormModel", at(out, "view.shownForms[0].params.modelType"));
        assertEquals(List.of("testruntime:EXT1"), out.get("savedMetadata"));
        // With productEnvIgnoreOwnerIsv false, the same click shows an error and opens nothing.
        Map<String, Object> prod = run("bizobjectextdesignerplugin", "{params:{bizext:'true',id:'EXT1'},seed:{" + staged
            + ",settings:{productEnvIgnoreOwnerIsv:false}},actions:[{do:'click',key:'testpreview'}]}");
        assertEquals("error", at(prod, "view.messages[0].type"));
        assertEquals(List.of(), at(prod, "view.shownForms"));
    }

    private static String deploy() {
        // Asks for the publish dialog of EXT1 with callback dopublish.
        return "{do:'designerData',method:'createDeployShowParameter',id:'EXT1',callBackId:'dopublish'}";
    }

    @Test
    void publishingNeedsTheSimulatedTestAndMarksTheExtensionPublished() {
        // From status 2, the first deploy opens the publish tip. ExtDeployDesignerData.save
        // (results[2]) stores form and entity and sets fstatus 3 with fispublished 1. The second
        // deploy then reports that nothing is left to publish.
        Map<String, Object> out = designer("", ext("2") + "," + META, deploy() + ",{do:'designerData',class:'ExtDeployDesignerData',"
            + "method:'save',input:'$0',old:'$0'}," + deploy());
        assertEquals("bos_bizobjext_publishtip", at(out, "view.shownForms[0].formId"));
        assertEquals("dopublish", at(out, "view.shownForms[0].callBack"));
        assertEquals(true, at(out, "results[2].success"));
        assertEquals(List.of("form:EXT1", "entity:EXT1"), out.get("savedMetadata"));
        assertEquals("3", at(out, "savedSql.t_meta_bizobj_ext[0].fstatus"));
        assertEquals("1", at(out, "savedSql.t_meta_bizobj_ext[0].fispublished"));
        assertEquals("本次修改已发布，无需再次发布。", at(out, "view.messages[0].text"));
        // Status 1 has not passed the simulated test. Status 9 is unknown and leaves the extension
        // row unwritten.
        Map<String, Object> untested = designer("", ext("1") + "," + META, deploy());
        assertEquals("请先完成模拟测试，再执行发布。", at(untested, "view.messages[0].text"));
        Map<String, Object> unknown = designer("", ext("9") + "," + META, deploy());
        assertEquals("轻扩展数据未知状态。", at(unknown, "view.messages[0].text"));
        assertNull(at(unknown, "savedSql.t_meta_bizobj_ext"));
    }
}
