/*
 * Tests the control-combination template gallery (bos_metafragmanage) and the template form
 * (bos_metafragtplnew) through the run/script harness. seed puts user 7 in isv1 and adds a
 * category tree, users, assistant data and two favourite rows for template 101; TEMPLATES holds
 * rows that each hit one filter. gallery opens the manage page for BillFormModel and cards
 * flattens its shown rows. newTemplate opens the form with a one-field design and an uploaded
 * image, and FILL sets the fields a save needs. Tests cover listing, permissions, edit and delete,
 * save checks, loading a stored template, and image clean-up.
 */
package kd.bos.designer.metafrag;

import static example.Run.script;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Control-combination templates: the gallery, and the form that saves and edits a template. */
class MetaFragTest {
    /**
     * Each row exercises one filter. 101 is the base case with two favourites and 102 has an empty
     * src and another creator; 103 is a mobile model and 104 sits in disabled category 12. 105
     * belongs to another ISV and 106 has an absolute src in category 13. 107 has a blank isv
     * (shared), and 108 is disabled.
     */
    private static final String TEMPLATES = "[{id:101,name:'Amount',modeltype:'BillFormModel',group:11,isv:'isv1',enable:'1',"
        + "src:'/img/a.png',srctype:'1',version:'2.0',creator:7,createtime:'2024-01-02 00:00:00'},"
        + "{id:102,name:'Total',modeltype:'BillFormModel',group:11,isv:'isv1',enable:'1',src:'',creator:8,createtime:'2024-01-01 00:00:00'},"
        + "{id:103,name:'Card',modeltype:'MobileBillFormModel',group:11,isv:'isv1',enable:'1',src:'/img/c.png',version:'',creator:7},"
        + "{id:104,name:'Retired',modeltype:'BillFormModel',group:12,isv:'isv1',enable:'1',creator:7},"
        + "{id:105,name:'Foreign',modeltype:'BillFormModel',group:11,isv:'isv2',enable:'1',creator:7},"
        + "{id:106,name:'Cdn',modeltype:'BillFormModel',group:13,isv:'isv1',enable:'1',src:'http://cdn/x.png',srctype:'0',"
        + "version:'2.0',creator:7,createtime:'2024-01-03 00:00:00'},"
        + "{id:107,name:'Shared',modeltype:'BillFormModel',group:11,isv:' ',enable:'1',creator:7,createtime:'2024-01-04 00:00:00'},"
        + "{id:108,name:'Off',modeltype:'BillFormModel',group:11,isv:'isv1',enable:'0',creator:7}]";

    static JSONObject seed(String settings) {
        // The settings text is appended inside the settings object, so callers pass text that
        // starts with a comma, and a repeated key replaces the earlier value. Categories 11 (order
        // 1) and 13 (order 2) are enabled children of root 1, while 12 is disabled. Users 7 and 8
        // both mark 101 as a favourite.
        JSONObject seed = JSON.parseObject("{settings:{currUserId:7,currentIsv:'isv1',domainContextUrl:'http://h/app'" + settings + "},"
            + "data:{bos_metafragtplcat:[{id:1,name:'All',level:1,order:0,enable:'1',parent:0},{id:13,name:'Layout',level:2,order:2,"
            + "enable:'1',parent:1},{id:11,name:'Fields',level:2,order:1,enable:'1',parent:1},{id:12,name:'Old',level:2,order:3,"
            + "enable:'0',parent:1}],bos_user:[{id:7,name:'Dev Seven'}],bos_assistantdata_detail:[{id:'d1',name:'Finance',"
            + "group:'domainassign'},{id:'s1',name:'Entry',group:'sceneassign'}]},sql:{T_BAS_USERCONFIG:[{FID:1,FUSERID:7,"
            + "FKEY:'metafragtpl_101'},{FID:2,FUSERID:8,FKEY:'metafragtpl_101'}]}}");
        seed.getJSONObject("data").put("bos_metafragtpl", JSON.parseArray(TEMPLATES));
        return seed;
    }

    /**
     * The page is always opened for BillFormModel, so mobile templates appear only after switching
     * the terminal to mob.
     */
    static Map<String, Object> gallery(String settings, String actions) {
        return run("bos_metafragmanage", script(seed(settings), "modelType:'BillFormModel'", actions));
    }

    /** The cards shown: "name|src|creator|collected". */
    static List<String> cards(Map<String, Object> out) {
        // Empty name or src values print as the text null; there is one card per entryentity row,
        // in the order shown.
        List<String> cards = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) at(out, "view.model.entryentity")) {
            cards.add(r.get("name") + "|" + r.get("src") + "|" + r.get("creator") + "|" + r.get("collectnum"));
        }
        return cards;
    }

    @Test
    void theGalleryShowsThisDevelopersEnabledPcTemplatesByCategoryAndName() {
        // By default: Total, Amount, Cdn. Total's empty src becomes the context URL plus a
        // no-image path, and its creator 8 has no bos_user row, so the resource key is shown.
        // Amount's relative src gets the context URL prefix, Cdn's absolute src is kept, and
        // Amount's count of 2 comes from both favourite rows.
        Map<String, Object> out = gallery("", "");
        assertEquals(List.of("Total|http://h/app/images/pc/other/metatpl_nosrc.png|MetaFragManagePlugin_0|0",
            "Amount|http://h/app/img/a.png|Dev Seven|2", "Cdn|http://cdn/x.png|Dev Seven|0"), cards(out));
        assertEquals("pc", at(out, "view.controls.terminal.active"));
        assertEquals(List.of("pc", "mob"), List.of(at(out, "view.controls.terminal.items[0].id"), at(out, "view.controls.terminal.items[1].id")));
        // Tab pages are added only for the enabled child categories 11 and 13, in their order.
        assertEquals(List.of(Map.of("id", "11", "text", "Fields", "type", "tabpage"), Map.of("id", "13", "text", "Layout", "type", "tabpage")),
            at(out, "view.controls.tabap.addedPages"));
        assertEquals(Map.of("-1:delete", true, "-1:edit", true), at(out, "view.controls.entryentity.childVisible"));
        // Switching the terminal to mob, picking tab 13, or searching "mou" each narrows the list
        // to one card.
        assertEquals(List.of("Card|http://h/app/img/c.png|Dev Seven|0"), cards(gallery("", "{do:'listboxClick',key:'terminal',item:'mob'}")));
        assertEquals(List.of("Cdn|http://cdn/x.png|Dev Seven|0"), cards(gallery("", "{do:'tabSelect',key:'tabap',tab:'13'}")));
        assertEquals(List.of("Amount|http://h/app/img/a.png|Dev Seven|2"), cards(gallery("", "{do:'search',key:'searchap',text:'mou'}")));
        // Clearing the search text brings back all three cards.
        assertEquals(3, cards(gallery("", "{do:'search',key:'searchap',text:'mou'},{do:'search',key:'searchap',text:''}")).size());
    }

    @Test
    void theVendorAlsoSeesSharedTemplatesAndWithoutPermissionNoneAreListed() {
        // With the vendor ISV the shared template, which has a blank isv, is listed first.
        assertEquals("Shared", at(gallery(",currentIsv:'kingdee'", ""), "view.model.entryentity[0].name"));
        // An empty permission list shows no cards: nopermflex gets vi 63 and entrydataflex gets vi
        // 0.
        Map<String, Object> none = gallery(",metaFragTplPermissions:[]", "");
        assertEquals(List.of(), at(none, "view.model.entryentity"));
        assertEquals(List.of(List.of("nopermflex", Map.of("vi", 63)), List.of("entrydataflex", Map.of("vi", 0))),
            List.of(at(none, "view.clientCalls[0].args"), at(none, "view.clientCalls[1].args")));
        // With only this one permission, delete stays visible and edit is hidden, and clicking
        // edit shows the plugin's message 5.
        Map<String, Object> deleteOnly = gallery(",metaFragTplPermissions:['4715e1f1000000ac']", "{do:'rowClick',key:'entryentity',row:0},"
            + "{do:'click',key:'edit'}");
        assertEquals(Map.of("-1:delete", true, "-1:edit", false), at(deleteOnly, "view.controls.entryentity.childVisible"));
        assertEquals("MetaFragManagePlugin_5", at(deleteOnly, "view.messages[0].text"));
    }

    @Test
    void aCardIsEditedInTheTemplateFormAndDeletedWithItsFavouritesAndImage() {
        // Row 1 is Amount (101). Edit opens the template form as a modal with a close callback and
        // the row's pk.
        Map<String, Object> edited = gallery("", "{do:'rowClick',key:'entryentity',row:1},{do:'click',key:'edit'},"
            + "{do:'setValue',form:'bos_metafragtplnew',key:'name',value:'Amount 2'},{do:'click',form:'bos_metafragtplnew',key:'ok'}");
        Map<String, Object> shown = at(edited, "view.shownForms[0]");
        assertEquals(List.of("bos_metafragtplnew", "Modal", "editclosecallback", "MetaFragManagePlugin_7"),
            List.of(shown.get("formId"), shown.get("showType"), shown.get("callBack"), shown.get("caption")));
        // fromManage tells the form it was opened from the gallery.
        assertEquals(Map.of("bos_metafragtpl_datapkid", "101", "fromManage", "true"), shown.get("params"));
        // After the form's ok, the list is refreshed with the new name. The card shows the stored
        // relative src without the context URL prefix.
        assertEquals("Amount 2|/img/a.png|Dev Seven|2", cards(edited).get(1));
        assertEquals("MetaFragTplPlugin_2", at(edited, "view.messages[0].text"));
        // Delete asks with OK/Cancel; OK shows a success message and leaves Total and Cdn.
        Map<String, Object> deleted = gallery("", "{do:'rowClick',key:'entryentity',row:1},{do:'click',key:'delete'},"
            + "{do:'answerConfirm',result:'OK'}");
        assertEquals(List.of("confirm", "OKCancel"), List.of(at(deleted, "view.messages[0].type"), at(deleted, "view.messages[0].options")));
        assertEquals("MetaFragManagePlugin_2", at(deleted, "view.messages[1].text"));
        assertEquals(List.of("Total", "Cdn"), List.of(cards(deleted).get(0).split("\\|")[0], cards(deleted).get(1).split("\\|")[0]));
        // Deleting 101 removes every favourite row for it, user 8's included, and deletes its
        // stored image.
        assertEquals(List.of(), at(deleted, "savedSql.t_bas_userconfig"));
        assertEquals(List.of("/img/a.png"), at(deleted, "services.imagesDeleted"));
        // Cancelling the confirm keeps all three cards.
        assertEquals(3, cards(gallery("", "{do:'rowClick',key:'entryentity',row:1},{do:'click',key:'delete'},"
            + "{do:'answerConfirm',result:'Cancel'}")).size());
    }

    static Map<String, Object> newTemplate(String settings, String params, String actions) {
        JSONObject seed = seed(settings);
        // The params text is appended after modelType, so ",src:''" or ",modelType:''" replaces
        // the default.
        return run("bos_metafragtplnew", script(seed, "meta:{formmeta:[{_Type_:'FieldAp',Id:'c1',Key:'amount',Name:'Amount'}],"
            + "entitymeta:[{_Type_:'DecimalField',Id:'c1',Key:'amount',Scale:2}]},src:'/upload/n.png',modelType:'BillFormModel'" + params,
            actions));
    }

    /**
     * Sets name, group 11, scene s1 and marked; marked makes the save add a favourite row for the
     * user.
     */
    private static final String FILL = "{do:'setValue',key:'name',value:'Amount field'},{do:'setValue',key:'group',value:11},"
        + "{do:'setValue',key:'scene',value:'s1'},{do:'setValue',key:'marked',value:true}";

    @Test
    void aNewTemplateIsStoredWithItsDesignAndMarkedAsFavourite() {
        // The form is opened from designerdata, so FILL is retargeted by rewriting every "{do:"
        // prefix into a form-qualified action.
        Map<String, Object> out = run("designerdata", script(seed(""), "", "{do:'showForm',formId:'bos_metafragtplnew',params:{meta:{formmeta:"
            + "[{_Type_:'FieldAp',Id:'c1',Key:'amount',Name:'Amount'}]},src:'/upload/n.png',modelType:'BillFormModel'}},"
            + FILL.replace("{do:", "{form:'bos_metafragtplnew',do:") + ",{do:'click',form:'bos_metafragtplnew',key:'ok'}"));
        List<Map<String, Object>> rows = at(out, "saved.bos_metafragtpl");
        // The new template is the last saved row. It has status C, enable 1, srctype 0 and version
        // 2.0, with the user's isv and the model type. Domain is empty, and entitydata_tag is
        // empty because this design has no entitymeta.
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals(List.of("Amount field", "C", "1", "/upload/n.png", "0", "2.0", "isv1", "BillFormModel", "s1", "", ""),
            List.of(row.get("name"), row.get("status"), row.get("enable"), row.get("src"), row.get("srctype"), row.get("version"),
                row.get("isv"), row.get("modeltype"), row.get("scene"), row.get("domain"), row.get("entitydata_tag")));
        // number and masterid both repeat the new id; group is 11 and creator is 7.
        assertEquals(List.of(row.get("id"), row.get("id"), 11L, 7L), List.of(row.get("number"), row.get("masterid"),
            ((Number) row.get("group")).longValue(), ((Number) row.get("creator")).longValue()));
        assertTrue(((String) row.get("data_tag")).startsWith("<FormMetadata><ModelType>BillFormModel</ModelType><Items list=\"true\"><FieldAp>"));
        // The favourite goes in after the two seeded user-config rows, under the metafragtpl_
        // prefix plus the new id.
        assertEquals("metafragtpl_" + row.get("id"), at(out, "savedSql.t_bas_userconfig[2].fkey"));
        assertEquals(List.of(Map.of("modelType", "BillFormModel")), at(out, "services.metaFragNewCount"));
        assertEquals(List.of(Map.of("type", "success", "text", "MetaFragTplPlugin_2")), at(out, "view.messages"));
        // The child form closes, and its model keeps the design JSON it was given.
        assertEquals(true, at(out, "view.shownForms[0].view.closed"));
        assertEquals("{\"formmeta\":[{\"_Type_\":\"FieldAp\",\"Id\":\"c1\",\"Key\":\"amount\",\"Name\":\"Amount\"}]}",
            at(out, "view.shownForms[0].view.model.data_tag"));
    }

    @Test
    void theChecksStopASaveAtTheFirstProblem() {
        String ok = ",{do:'click',key:'ok'}";
        // Each case fixes all earlier problems and leaves one open. With nothing filled, message 3
        // appears; with src emptied, 4; with only a name set, 5.
        assertEquals("MetaFragTplPlugin_3", at(newTemplate("", "", ok), "view.messages[0].text"));
        assertEquals("MetaFragTplPlugin_4", at(newTemplate("", ",src:''", FILL + ok), "view.messages[0].text"));
        assertEquals("MetaFragTplPlugin_5", at(newTemplate("", "", "{do:'setValue',key:'name',value:'N'}" + ok), "view.messages[0].text"));
        // Twenty comma-separated d1 ids in domain trigger message 6.
        assertEquals("MetaFragTplPlugin_6", at(newTemplate("", "", FILL + ",{do:'setValue',key:'domain',value:'" + "d1,".repeat(20) + "'}" + ok),
            "view.messages[0].text"));
        assertEquals("error：modelType is null", at(newTemplate("", ",modelType:''", FILL + ok), "view.messages[0].text"));
        // Adds 100 mobile templates to the one already seeded, so a mobile save hits the quota
        // message 9 and the form stays open.
        JSONObject full = seed("");
        JSONArray many = full.getJSONObject("data").getJSONArray("bos_metafragtpl");
        for (int i = 0; i < 100; i++) {
            many.add(JSON.parseObject("{id:" + (1000 + i) + ",modeltype:'MobileBillFormModel'}"));
        }
        Map<String, Object> quota = run("bos_metafragtplnew", script(full, "src:'/u.png',modelType:'MobileBillFormModel'", FILL + ok));
        assertEquals("MetaFragTplPlugin_9", at(quota, "view.messages[0].text"));
        assertEquals(false, at(quota, "view.closed"));
    }

    @Test
    void aStoredTemplateLoadsAndSavesItsChangesWithoutTouchingFavourites() {
        // Loading 101 fills the model from the stored row. The raw src is kept in the page cache,
        // and fromManage hides downloadbtn and marked.
        Map<String, Object> out = run("bos_metafragtplnew", script(seed(""), "bos_metafragtpl_datapkid:'101',fromManage:'true'",
            "{do:'setValue',key:'name',value:'Amount 2'},{do:'setValue',key:'marked',value:false},{do:'click',key:'ok'}"));
        assertEquals(List.of(101L, "/img/a.png", "BillFormModel", 11L), List.<Object>of(at(out, "view.model.id"), at(out, "view.cache.src"),
            at(out, "view.model.modeltype"), ((Number) at(out, "view.model.group.id")).longValue()));
        assertTrue(((List<?>) at(out, "view.clientCalls")).containsAll(List.of(Map.of("method", "updateControlMetadata", "args",
            List.of("downloadbtn", Map.of("vi", 0))), Map.of("method", "updateControlMetadata", "args", List.of("marked", Map.of("vi", 0))))));
        Map<String, Object> row = at(out, "saved.bos_metafragtpl[0]");
        assertEquals(List.of("Amount 2", "0", 7L), List.of(row.get("name"), row.get("srctype"), ((Number) row.get("modifier")).longValue()));
        // The save updates name, keeps srctype 0 and records modifier 7. Unticking marked touches
        // no favourite rows, so savedSql stays empty.
        assertEquals(Map.of(), at(out, "savedSql"));
        // Without fromManage, marked is loaded as true because user 7 has a favourite row for 101.
        Map<String, Object> marked = run("bos_metafragtplnew", script(seed(""), "bos_metafragtpl_datapkid:101", ""));
        assertEquals(true, at(marked, "view.model.marked"));
        // The seed's JSON text is rewritten to add customerDevModel config before settings. In
        // that mode devsrc holds the raw path, src gets the context URL prefix, and srctips gets
        // vi 0.
        Map<String, Object> dev = run("bos_metafragtplnew", script(JSON.parseObject(seed("").toJSONString().replace("\"settings\"",
            "\"config\":{\"customerDevModel\":\"true\"},\"settings\"")), "bos_metafragtpl_datapkid:101", ""));
        assertEquals(List.of("/img/a.png", "http://h/app/img/a.png"), List.of(at(dev, "view.model.devsrc"), at(dev, "view.model.src")));
        assertEquals(List.of("srctips", Map.of("vi", 0)), at(dev, "view.clientCalls[0].args"));
    }

    @Test
    void anEditKeepsTheStoredImageUntilSavedAndARefusedNewSaveCanBeRepeated() {
        String edit = "bos_metafragtpl_datapkid:'101',fromManage:'true'", upload = "{do:'upload',key:'uploadsrc',urls:['/u/b.png']}";
        // Upload then cancel deletes only the new upload; upload then ok deletes the replaced
        // stored image.
        assertEquals(List.of("/u/b.png"), at(run("bos_metafragtplnew", script(seed(""), edit, upload + ",{do:'click',key:'cancel'}")),
            "services.imagesDeleted"));
        assertEquals(List.of("/img/a.png"), at(run("bos_metafragtplnew", script(seed(""), edit, upload + ",{do:'click',key:'ok'}")),
            "services.imagesDeleted"));
        // A second ok after a refused save raises no error and repeats the same message.
        Map<String, Object> twice = newTemplate("", ",modelType:''", FILL + ",{do:'click',key:'ok'},{do:'click',key:'ok'}");
        assertEquals(List.of(), at(twice, "errors"));
        assertEquals("error：modelType is null", at(twice, "view.messages[1].text"));
    }

    @Test
    void uploadsReplaceTheUnsavedImageAndClosingDropsIt() {
        // Of two uploaded urls only the first is used. Closing without saving deletes both the
        // original and the uploaded image.
        Map<String, Object> uploaded = newTemplate("", "", "{do:'upload',key:'uploadsrc',urls:['/u/b.png','/u/c.png']},{do:'close'}");
        assertEquals("/u/b.png", at(uploaded, "view.model.src"));
        assertEquals(List.of("/upload/n.png", "/u/b.png"), at(uploaded, "services.imagesDeleted"));
        // Saving after an uploadsrc2 upload deletes only the original image and closes the form.
        Map<String, Object> saved = newTemplate("", "", FILL + ",{do:'upload',key:'uploadsrc2',urls:['/u/b.png']},{do:'click',key:'ok'}");
        assertEquals(List.of("/upload/n.png"), at(saved, "services.imagesDeleted"));
        assertEquals(true, at(saved, "view.closed"));
        JSONObject devSeed = seed("");
        devSeed.put("config", JSON.parseObject("{customerDevModel:'true'}"));
        // In dev model, setting devsrc and then clearing it toggles srctips and src. The upload
        // then puts its url into src and deletes nothing, so no services are recorded.
        Map<String, Object> dev = run("bos_metafragtplnew", script(devSeed, "modelType:'BillFormModel'", "{do:'setValue',key:'devsrc',"
            + "value:'/img/d.png'},{do:'setValue',key:'devsrc',value:''},{do:'upload',key:'uploadsrc',urls:['/u/e.png']}"));
        List<Object> calls = at(dev, "view.clientCalls");
        // Calls 0-1 follow setting devsrc, calls 3-4 follow clearing it, and calls 5-6 follow the
        // upload; call 2 is not checked.
        assertEquals(List.of(List.of("srctips", Map.of("vi", 63)), List.of("src", Map.of("vi", 0))), List.of(at(calls.get(0), "args"),
            at(calls.get(1), "args")));
        assertEquals(List.of(List.of("srctips", Map.of("vi", 0)), List.of("src", Map.of("vi", 63))), List.of(at(calls.get(3), "args"),
            at(calls.get(4), "args")));
        assertEquals(List.of(List.of("srctips", Map.of("vi", 63)), List.of("src", Map.of("vi", 0))), List.of(at(calls.get(5), "args"),
            at(calls.get(6), "args")));
        assertEquals("/u/e.png", at(dev, "view.model.src"));
        assertNull(at(dev, "services"));
        // The group F7 filters on parent != 0 and sorts by order, so only child categories are
        // offered.
        Map<String, Object> f7 = newTemplate("", "", "{do:'f7Select',key:'group',sourceMethod:'click'}");
        assertEquals(List.of("parent != 0"), at(f7, "view.controls.group.f7.filters"));
        assertEquals("order", at(f7, "view.controls.group.f7.orderBy"));
    }
}
