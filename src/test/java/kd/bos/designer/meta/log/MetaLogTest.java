/*
 * Drives the metadata-log pages through the run/script harness and asserts on the printed view, on
 * the saved rows and on the service calls. design builds bill B1's form and entity design around
 * one field name, and log wraps a snapshot into a log row with one entry. seed assembles the user
 * and ISV settings, app app1, unit u1 and the given logs. savedTwice saves the design again and
 * logs both versions, so there is an older version to compare or restore. The tests cover the host
 * choosing its child list, list filtering, compare, restore and its checks, light-extension
 * restore and rollback, and clean-up by months.
 */
package kd.bos.designer.meta.log;

import static example.Run.script;
import static example.Run.at;
import static example.Run.run;
import static kd.bos.designer.meta.log.ShownPages.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The metadata log: the log host, its lists, compare, restore, revert and clean-up. */
class MetaLogTest {
    /**
     * Page parameters set so that no restore check fires: not gray, not production, no deploy
     * running, not a bank ISV, same ISV. Each value matches one that
     * theRestoreChecksStopAtTheFirstThatFails flips to raise an error. Tests append it after their
     * own id and flags.
     */
    private static final String RESTORE_PARAMS = "designerMetaLog:'true',gray:false,prod:false,deploy:false,currentIsvIsBank:false,"
        + "isvIsSame:true,isPrintModel:'false'";

    /** The design of bill B1 whose field remark is shown under the given name. */
    static JSONObject design(String name) {
        // The name is spliced unescaped into both the FieldAp of formmeta and the TextField of
        // entitymeta. So design("Remark") and design("Note") differ only in that Name, and the
        // diff test looks for exactly that difference; a quote in the name would break the parse.
        return JSON.parseObject("{formmeta:{_Type_:'FormMetadata',Id:'B1',Key:'demo_bill',Name:'Demo',ModelType:'BillFormModel',"
            + "EntityId:'B1',Isv:'isv1',Items:[{_Type_:'BillFormAp',Id:'B1',Key:'demo_bill'},{_Type_:'FieldAp',Id:'T1',Key:'remark',"
            + "Name:'" + name + "',FieldId:'T1',ParentId:'B1'}]},entitymeta:{_Type_:'EntityMetadata',Id:'B1',Key:'demo_bill',Name:'Demo',"
            + "Isv:'isv1',Items:[{_Type_:'BillEntity',Id:'B1',Key:'demo_bill',Name:'Demo',TableName:'tk_demo_bill'},{_Type_:'TextField',"
            + "Id:'T1',Key:'remark',Name:'" + name + "',ParentId:'B1',FieldName:'fremark'}]}}");
    }

    /** A log entry of a page: entry row id, type and snapshot. */
    static JSONObject log(long id, String metaId, int type, String xml) {
        // The entry id is the row id plus 10, so log(1, ...) gets entry 11 and the two ids stay
        // apart within one seed. The xml is put in after parsing, so a JSON snapshot full of
        // quotes needs no escaping inside the literal.
        JSONObject entry = JSON.parseObject("{id:" + (id + 10) + ",metaid:'" + metaId + "',version:1}");
        entry.put("xml", xml);
        // The type is stored as a string (for example '2'), although the list filters print it as
        // numbers. A far-future operation date keeps every seeded log inside any clean-up window.
        JSONObject row = JSON.parseObject("{id:" + id + ",number:'demo_bill',type:'" + type + "',opdate:'2099-01-01 00:00:00'}");
        row.put("entryentity", new JSONArray(List.of(entry)));
        return row;
    }

    /** Bill B1 saved once (version 1) in app app1 and unit u1, with the given log entries. */
    static JSONObject seed(JSONObject... logs) {
        // User 7 with ISV isv1 matches the design's Isv. The app row and the unit relation place
        // B1 in app app1 and unit u1, which restore needs; removing sql later produces the empty
        // group/app message.
        JSONObject seed = JSON.parseObject("{settings:{currUserId:7,currentIsv:'isv1',envRegion:'cn'},data:{bos_devportal_bizapp:[{id:'app1',"
            + "number:'demo',dbroute:'r1'}]},sql:{t_meta_bizunitrelform:[{fformid:'B1',fbizappid:'app1',fbizunitid:'u1'}]}}");
        // The stored metadata is always the Remark version; a test that needs a different current
        // version saves design("Note") through the designer.
        seed.put("metadata", new JSONArray(List.of(design("Remark"))));
        // The cast makes List.of yield a List<Object> for JSONArray's constructor, and the
        // ArrayList copy gives it a mutable backing list instead of the immutable one. With no
        // logs, meta_log is an empty array.
        seed.getJSONObject("data").put("meta_log", new JSONArray(new ArrayList<>(List.of((Object[]) logs))));
        return seed;
    }

    /**
     * Text of the first message printed on the given view.
     */
    private static String text(Map<String, Object> view) {
        return at(view, "messages[0].text");
    }

    @Test
    void aLightExtensionLogOpensInTheDeployTabAndATabClickReloadsItIntoThatPage() {
        // The tab click comes after opening, so shownForms[0] is the initial load into the deploy
        // tab and shownForms[1] is the reload triggered by the click.
        Map<String, Object> out = run("bos_devp_metalog_new", script(seed(), "id:'B1',bizext:'true',mode:'dcs',bizOperateKey:'testsave',"
            + RESTORE_PARAMS, "{do:'tabSelect',key:'tabap',tab:'savetabap'}"));
        // Light extensions are shown in the tab control, so the plain panel is hidden.
        assertEquals(false, at(out, "view.visible.flexpanelap"));
        // The deploy tab gets bizObjExtKey testdeploy although the page asked for testsave; mode
        // dcs is passed through but bizOperateKey is not.
        Map<String, Object> deploy = at(out, "view.shownForms[0]");
        assertEquals(List.of("meta_log_bizobjext", "InContainer", "deploytabap", "metaLogCallBack"),
            List.of(deploy.get("formId"), deploy.get("showType"), deploy.get("targetKey"), deploy.get("callBack")));
        assertEquals("testdeploy", at(deploy, "params.bizObjExtKey"));
        assertEquals("dcs", at(deploy, "params.mode"));
        assertNull(at(deploy, "params.bizOperateKey"));
        assertEquals("savetabap", at(out, "view.shownForms[1].targetKey"));
        assertEquals("testsave", at(out, "view.shownForms[1].params.bizObjExtKey"));
    }

    /**
     * Without bizext the tab control is hidden and the list goes into flexpanelap.
     * dataModel:'true' picks meta_log_datamodel, and no bizObjExtKey parameter is passed.
     */
    @Test
    void aFormLogOpensInThePanelAndTheDataModelFlagPicksItsList() {
        Map<String, Object> out = run("bos_devp_metalog_new", script(seed(), "id:'B1',dataModel:'true'," + RESTORE_PARAMS, ""));
        assertEquals(false, at(out, "view.visible.tabap"));
        assertEquals("meta_log_datamodel", at(out, "view.shownForms[0].formId"));
        assertEquals("flexpanelap", at(out, "view.shownForms[0].targetKey"));
        assertFalse(((Map<?, ?>) at(out, "view.shownForms[0].params")).containsKey("bizObjExtKey"));
    }

    @Test
    void theListsResultIsRelayedToTheDesignerAndNoResultKeepsTheHostOpen() {
        // A close click in the child list relays {action: close} to the designer and closes the
        // host.
        Map<String, Object> closed = run("bos_devp_metalog_new", script(seed(), "id:'B1'," + RESTORE_PARAMS,
            "{do:'click',form:'meta_log_bizobjext',key:'close'}"));
        assertEquals(Map.of("action", "close"), at(closed, "view.returnData"));
        assertEquals(true, at(closed, "view.closed"));
        // A null return from the child neither closes the host nor returns data to its caller.
        Map<String, Object> open = run("bos_devp_metalog_new", script(seed(), "id:'B1'," + RESTORE_PARAMS,
            "{do:'returnFromChild',form:'meta_log_bizobjext',data:null}"));
        assertEquals(false, at(open, "view.closed"));
        assertEquals(false, at(open, "view.returned"));
    }

    @Test
    void theDesignerListShowsThisPagesEntriesOfTheTypesOfItsTab() {
        // Four logs: types 1, 2 and 3 for B1 and one type-1 log for another page, B9, used to
        // check the page filter.
        JSONObject seed = seed(log(1, "B1", 1, ""), log(2, "B1", 2, ""), log(3, "B1", 3, ""), log(4, "B9", 1, ""));
        Map<String, Object> form = run("meta_log_bizobjext", script(seed, "id:'B1',designerMetaLog:'true'", ""));
        // The designer list for a normal page filters to this page's metaid and types 3 and 1,
        // which leaves rows 1 and 3; the filter container and the rollback button are hidden.
        assertEquals(List.of("entryentity.metaid = B1", "type in [3, 1]"), at(form, "view.list.filters"));
        assertEquals(List.of(1L, 3L), ids(form));
        assertEquals(false, at(form, "view.visible.filtercontainerap"));
        assertEquals(false, at(form, "view.visible.revertbegin"));
        // A light extension opened with testsave sees only the type-2 entry.
        assertEquals(List.of(2L), ids(run("meta_log_bizobjext", script(seed, "id:'B1',designerMetaLog:'true',bizext:'true',"
            + "bizObjExtKey:'testsave'", ""))));
        // A light extension with no key sees all three B1 entries, and the rollback button's
        // visibility is not set at all (null).
        Map<String, Object> anyKey = run("meta_log_bizobjext", script(seed, "id:'B1',designerMetaLog:'true',bizext:'true'", ""));
        assertEquals(List.of(1L, 2L, 3L), ids(anyKey));
        assertNull(at(anyKey, "view.visible.revertbegin"));
        // Without the designerMetaLog flag no filter applies, so all four rows are listed,
        // including B9's.
        assertEquals(4, ids(run("meta_log_bizobjext", script(seed, "id:'B1'", ""))).size());
    }

    /**
     * Collects the row ids as long values, so assertions can compare them with 1L whether parsing
     * produced Integer or Long.
     */
    private static List<Object> ids(Map<String, Object> out) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) at(out, "view.list.rows")) {
            ids.add(((Number) row.get("id")).longValue());
        }
        return ids;
    }

    /** The page saved twice: its first version is logged, then its field is renamed Note. */
    private static Map<String, Object> savedTwice(String actions) {
        // Steps: log version 1 (Remark), save design("Note") through the designer, log version 2,
        // refresh the list, then select row 0. The compare test shows row 0 holds the Remark
        // snapshot, so the caller's actions act on the older version.
        return run("meta_log_bizobjext", script(seed(), "id:'B1'," + RESTORE_PARAMS, "{do:'writeMetaLog',id:'B1'},"
            + "{do:'designerData',method:'save',input:" + design("Note").toJSONString() + "},{do:'writeMetaLog',id:'B1'},"
            + "{do:'operation',key:'refresh'},{do:'selectListRows',rows:[0]}," + actions));
    }

    @Test
    void aLoggedVersionIsComparedWithTheCurrentMetadataInTheDiffView() {
        // Compare opens the modal diff form with commit ids 1 and 2, the logged Remark design as
        // lastDym and the current Note design as baseDym.
        Map<String, Object> out = savedTwice("{do:'operation',key:'operate'}");
        Map<String, Object> shown = at(out, "view.shownForms[0]");
        assertEquals(List.of("bos_devp_metadatadiff", "Modal"), List.of(shown.get("formId"), shown.get("showType")));
        assertEquals(List.of("1", "2", "false"), List.of(at(shown, "params.oldCommitId"), at(shown, "params.newCommitId"),
            at(shown, "params.isNotShowTree")));
        assertTrue(((String) at(shown, "params.lastDym")).contains("\"Name\":\"Remark\""));
        assertTrue(((String) at(shown, "params.baseDym")).contains("\"Name\":\"Note\""));
        // The diff page is found among the shown forms. One row must describe field remark's Name
        // property, with current Remark and target Note.
        List<Map<String, Object>> rows = at(page(out, "bos_devp_metadatadiff"), "model.entryentity");
        assertTrue(rows.stream().anyMatch(r -> "Remark(remark)".equals(r.get("elementname")) && "Name".equals(r.get("propertyname"))
            && "Remark".equals(r.get("current")) && "Note".equals(r.get("target"))));
    }

    @Test
    void aLogEntryWithoutSnapshotIsShownAloneWithTheFormNumber() {
        // An empty xml snapshot has nothing to diff against. The diff is told not to show its
        // tree, gets the form number demo_bill, and hides its panel.
        Map<String, Object> out = run("meta_log_bizobjext", script(seed(log(1, "B1", 1, "")), "id:'B1',designerMetaLog:'true'",
            "{do:'selectListRows',rows:[0]},{do:'operation',key:'operate'}"));
        assertEquals("true", at(out, "view.shownForms[0].params.isNotShowTree"));
        assertEquals("demo_bill", at(out, "view.shownForms[0].params.number"));
        assertEquals(false, at(page(out, "bos_devp_metadatadiff"), "visible.flexpanelap"));
    }

    @Test
    void aCompareWithNoEntrySelectedAsksForOne() {
        // Compare with no selected row shows the prompt message instead of throwing, so errors
        // stays empty.
        Map<String, Object> out = run("meta_log_bizobjext", script(seed(log(1, "B1", 1, "")), "id:'B1',designerMetaLog:'true'",
            "{do:'operation',key:'operate'}"));
        assertEquals("请先选中一条记录。", at(out, "view.messages[0].text"));
        assertEquals(List.of(), at(out, "errors"));
    }

    @Test
    void restoreDeploysTheLoggedVersionLogsItAndTellsTheDesigner() {
        // Restore first asks for confirmation. On Yes it returns {restore, success} and closes.
        Map<String, Object> out = savedTwice("{do:'click',key:'restore'},{do:'answerConfirm',result:'Yes'}");
        assertEquals("确认要将当前版本元数据还原至数据库吗？", text(at(out, "view")));
        assertEquals(Map.of("action", "restore", "status", "success"), at(out, "view.returnData"));
        assertEquals(true, at(out, "view.closed"));
        // Restore writes its own log, so meta_log grows from 2 to 3. The new row is type '1',
        // version 3, and its snapshot holds the restored Remark name.
        List<Map<String, Object>> logs = at(out, "saved.meta_log");
        assertEquals(3, logs.size());
        assertEquals("1", logs.get(2).get("type"));
        assertEquals(3L, ((Number) at(logs.get(2), "entryentity[0].version")).longValue());
        assertTrue(((String) at(logs.get(2), "entryentity[0].xml")).contains("\"Name\":\"Remark\""));
    }

    @Test
    void theRestoreChecksStopAtTheFirstThatFails() {
        // Each case gives page params, extra settings and the expected error. Each later case
        // clears the flags of the earlier ones, so exactly one check fires. The first case sets
        // both gray and prod and gets only the gray message, so gray is checked before production.
        String[][] cases = {
            {"gray:true,prod:true", "", "灰度功能不允许编辑元数据。"},
            {"gray:false,prod:true", "", "为保证环境稳定，生产环境暂不允许编辑元数据。"},
            {"bizext:'true',gray:false,prod:true", "productEnvIgnoreOwnerIsv:false", "仅支持在生产环境使用轻扩展。"},
            {"gray:false,prod:false,deploy:true", "", "平台正在进行系统升级，暂不允许进行此操作，请稍后再试。"},
            {"gray:false,prod:false,deploy:false,currentIsvIsBank:true", "", "当前数据中心未注册开发商，请用超级用户登录并注册开发商。"},
            {"gray:false,prod:false,deploy:false,currentIsvIsBank:false,isvIsSame:false", "",
                "资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。"}};
        // None of these runs selects a row, yet each gets its own check message rather than the
        // selection prompt, so these checks run before the selection check.
        for (String[] c : cases) {
            JSONObject seed = seed(log(1, "B1", 2, ""));
            // c[1] is merged into settings; an empty c[1] parses as {} and adds nothing.
            seed.getJSONObject("settings").putAll(JSON.parseObject("{" + c[1] + "}"));
            Map<String, Object> out = run("meta_log_bizobjext", script(seed, "id:'B1'," + c[0], "{do:'click',key:'restore'}"));
            assertEquals(List.of(Map.of("type", "error", "text", c[2])), at(out, "view.messages"), c[0]);
        }
        JSONObject lightProduct = seed();
        lightProduct.getJSONObject("settings").put("productEnvIgnoreOwnerIsv", false);
        // Marking the stored formmeta with LightExt, while productEnvIgnoreOwnerIsv is false,
        // makes restore refuse with the light-product message even outside production.
        lightProduct.getJSONArray("metadata").getJSONObject(0).getJSONObject("formmeta").put("LightExt", JSON.parseObject("{FormId:'B1'}"));
        assertEquals("轻制品仅支持在开发环境编辑。", text(at(run("meta_log_bizobjext", script(lightProduct, "id:'B1'," + RESTORE_PARAMS,
            "{do:'click',key:'restore'}")), "view")));
        // With the checks passing and no logs to select, restore asks for a selection.
        assertEquals("请先选中一条记录。", text(at(run("meta_log_bizobjext", script(seed(), "id:'B1'," + RESTORE_PARAMS,
            "{do:'click',key:'restore'}")), "view")));
        // Without the sql section the unit relation is gone. After a row is selected, restore
        // stops on the empty group-or-app check, so that check comes after selection.
        JSONObject noUnit = seed(log(1, "B1", 1, ""));
        noUnit.remove("sql");
        assertEquals("当前表单所属分组或应用不能为空。", text(at(run("meta_log_bizobjext", script(noUnit, "id:'B1'," + RESTORE_PARAMS,
            "{do:'selectListRows',rows:[0]},{do:'click',key:'restore'}")), "view")));
    }

    @Test
    void inDcsModeAPageCheckedOutByAnotherDeveloperIsNotRestored() {
        // DCS setup: the app gets a cloud, user 7 is logged in as dev1, a project exists for isv1,
        // and demo_bill has a repository entry that dev2 has checked out.
        JSONObject seed = seed(log(1, "B1", 1, ""));
        seed.getJSONObject("data").getJSONArray("bos_devportal_bizapp").getJSONObject(0).put("bizcloud", JSON.parseObject("{id:'cl1',number:'mycloud'}"));
        seed.put("dcs", JSON.parseObject("{enabled:true,accounts:{dev1:{password:'p',gitEmail:'dev1@x.com',dcsName:'Dev One'},"
            + "dev2:{password:'p',gitEmail:'dev2@x.com',dcsName:'Dev Two'}},logins:{'7':'dev1'},projects:[{projectNumber:'prj1',"
            + "projectName:'P',gitRepository:'http://localhost/git/p.git',isv:'isv1'}],entries:[{metaType:'meta',number:'demo_bill',"
            + "cloudNumber:'mycloud',appNumber:'demo',id:'B1'}],checkouts:[{metaType:'meta',"
            + "number:'demo_bill',gitEmail:'dev2@x.com',dcsName:'Dev Two'}]}"));
        String actions = "{do:'selectListRows',rows:[0]},{do:'click',key:'restore'}";
        // In dcs mode a checkout by another developer blocks restore with a message giving that
        // developer's name and git email.
        Map<String, Object> other = run("meta_log_bizobjext", script(seed, "id:'B1',mode:'dcs'," + RESTORE_PARAMS, actions));
        assertEquals("对象已被开发者Dev Two（dev2@x.com）签出，禁止修改", text(at(other, "view")));
        // Checked out by the logged-in developer, restore reaches its confirm step.
        seed.getJSONObject("dcs").put("checkouts", JSON.parseArray("[{metaType:'meta',number:'demo_bill',gitEmail:'dev1@x.com',dcsName:'Dev One'}]"));
        assertEquals("confirm", at(run("meta_log_bizobjext", script(seed, "id:'B1',mode:'dcs'," + RESTORE_PARAMS, actions)),
            "view.messages[0].type"));
        // With no git login for user 7, the DCS login form is shown and no message is printed.
        seed.getJSONObject("dcs").put("logins", new JSONObject());
        Map<String, Object> loggedOut = run("meta_log_bizobjext", script(seed, "id:'B1',mode:'dcs'," + RESTORE_PARAMS, actions));
        assertEquals("dcsgitloginplugin", at(loggedOut, "view.shownForms[0].formId"));
        assertEquals(List.of(), at(loggedOut, "view.messages"));
    }

    @Test
    void aFailedDeployIsReturnedAsAnErrorAndStillCloses() {
        // The type-2 snapshot holds only a formmeta Id, and bizext routes restore to the
        // light-extension deploy, which rejects B1.
        Map<String, Object> out = run("meta_log_bizobjext", script(seed(log(1, "B1", 2, "{\"formmeta\":{\"Id\":\"B1\"}}")),
            "id:'B1',bizext:'true'," + RESTORE_PARAMS, "{do:'selectListRows',rows:[0]},{do:'click',key:'restore'},"
            + "{do:'answerConfirm',result:'Yes'}"));
        // The deploy's error message is returned under status error, and the page still closes.
        assertEquals(Map.of("action", "restore", "status", "error", "message", "B1 不是轻扩展"), at(out, "view.returnData"));
        assertEquals(true, at(out, "view.closed"));
    }

    /** Light extension EXT1 of bill P1: it renamed the parent's field and added its own field F9. */
    static JSONObject extensionSeed() {
        // Extension EXT1 starts in fstatus '0' and has its own unit relation. Its parent P1
        // belongs to isv0 and names field F1 Remark; the extension renames F1 to Memo and adds F9.
        JSONObject seed = JSON.parseObject("{settings:{currUserId:7,currentIsv:'isv1'},data:{bos_devportal_bizapp:[{id:'app1',number:'demo'}]},"
            + "sql:{t_meta_bizobj_ext:[{fid:'EXT1',fstatus:'0',fmodeltype:'BillFormModel'}],t_meta_bizunitrelform:[{fformid:'EXT1',"
            + "fbizappid:'app1',fbizunitid:'u1'}]}}");
        seed.put("metadata", JSON.parseArray("[{formmeta:{_Type_:'FormMetadata',Id:'P1',Key:'demo_bill',Name:'Bill',ModelType:'BillFormModel',"
            + "EntityId:'P1',Isv:'isv0',Items:[{_Type_:'BillFormAp',Id:'P1',Key:'demo_bill'},{_Type_:'FieldAp',Id:'F1',Key:'remark',"
            + "Name:'Remark',FieldId:'F1',ParentId:'P1'}]},entitymeta:{_Type_:'EntityMetadata',Id:'P1',Key:'demo_bill',Items:[{_Type_:"
            + "'BillEntity',Id:'P1',Key:'demo_bill',TableName:'tk_bill'}]}},{formmeta:{_Type_:'FormMetadata',Id:'EXT1',Key:'demo_ext',"
            + "Name:'Ext',ModelType:'BillFormModel',EntityId:'EXT1',Isv:'isv1',DevType:'2',MasterId:'P1',ParentId:'P1',Items:[{_Type_:"
            + "'BillFormAp',Id:'EXT1',Key:'demo_ext'},{_Type_:'FieldAp',Id:'F1',Key:'remark',Name:'Memo',FieldId:'F1',ParentId:'EXT1'},"
            + "{_Type_:'FieldAp',Id:'F9',Key:'extra',Name:'Extra',ParentId:'EXT1'}]},entitymeta:{_Type_:'EntityMetadata',Id:'EXT1',"
            + "Key:'demo_ext',ParentId:'P1',Items:[{_Type_:'BillEntity',Id:'EXT1',Key:'demo_ext',TableName:'tk_bill'}]}}]"));
        return seed;
    }

    @Test
    void aLightExtensionRestoresItsLoggedTestSaveAndPublishesIt() {
        JSONObject seed = extensionSeed();
        // The logged testsave snapshot holds only the extension's BillFormAp, with no remark or
        // extra field.
        String logged = "{\"formmeta\":{\"_Type_\":\"FormMetadata\",\"Id\":\"EXT1\",\"Key\":\"demo_ext\",\"Name\":\"Ext\",\"EntityId\":\"EXT1\","
            + "\"Isv\":\"isv1\",\"DevType\":\"2\",\"ParentId\":\"P1\",\"Items\":[{\"_Type_\":\"BillFormAp\",\"Id\":\"EXT1\",\"Key\":\"demo_ext\"}]},"
            + "\"entitymeta\":{\"_Type_\":\"EntityMetadata\",\"Id\":\"EXT1\",\"Key\":\"demo_ext\",\"Items\":[{\"_Type_\":\"BillEntity\","
            + "\"Id\":\"EXT1\",\"Key\":\"demo_ext\",\"TableName\":\"tk_bill\"}]}}";
        // The extension's single type-2 log is set in place of the empty meta_log that
        // extensionSeed has none of.
        seed.getJSONObject("data").put("meta_log", new JSONArray(List.of(log(1, "EXT1", 2, logged))));
        Map<String, Object> out = run("meta_log_bizobjext", script(seed, "id:'EXT1',bizext:'true',designerMetaLog:'true',"
            + "bizObjExtKey:'testsave'," + RESTORE_PARAMS, "{do:'selectListRows',rows:[0]},{do:'click',key:'restore'},"
            + "{do:'answerConfirm',result:'Yes'}"));
        assertEquals(Map.of("action", "restore", "status", "success"), at(out, "view.returnData"));
        Map<String, Object> ext = at(out, "savedSql.t_meta_bizobj_ext[0]");
        // Restoring a testsave log marks the extension row fstatus 3 and published. Its published
        // form data drops remark, and a new type-2 log follows the restored one.
        assertEquals(List.of("3", "1"), List.of(ext.get("fstatus"), ext.get("fispublished")));
        assertFalse(((String) ext.get("fformdata_tag")).contains("remark"));
        assertEquals("2", at(out, "saved.meta_log[1].type"));
    }

    @Test
    void aLightExtensionIsRolledBackToItsParentsItemsAndPublished() {
        // Rollback (revertbegin) asks for confirmation before rebuilding the extension from its
        // parent.
        Map<String, Object> out = run("meta_log_bizobjext", script(extensionSeed(), "id:'EXT1',bizext:'true'," + RESTORE_PARAMS,
            "{do:'click',key:'revertbegin'},{do:'answerConfirm',result:'Yes'}"));
        assertEquals("将还原至扩展时的初始状态，不包含扩展后修改内容，完成模拟测试和发布后生效，确定还原至初始状态？", text(at(out, "view")));
        // The app and unit ids from the unit relation are cached on the page for the rollback.
        assertEquals(Map.of("bizAppId", "app1", "bizUnitId", "u1"), at(out, "view.cache"));
        assertEquals(Map.of("action", "restore", "status", "success"), at(out, "view.returnData"));
        // The published data carries the parent's Remark name and none of the extension's own
        // field F9. The rollback is logged as type 2, and it is the first meta_log row.
        String published = at(out, "savedSql.t_meta_bizobj_ext[0].fformdata_tag");
        assertTrue(published.contains("<Name>Remark</Name>"));
        assertFalse(published.contains("extra"));
        assertEquals("2", at(out, "saved.meta_log[0].type"));
    }

    @Test
    void cleaningKeepsTheConfiguredMonthsAndRecordsTheOperation() {
        // Three months are kept. Row 1 falls outside the window and row 2 lies in the far future.
        JSONObject seed = JSON.parseObject("{config:{meta_log_save_month:'3'},data:{meta_log:[{id:1,type:'1',opdate:'2020-01-01 00:00:00'},"
            + "{id:2,type:'1',opdate:'2099-01-01 00:00:00'}]}}");
        // The double click opens the row in VIEW status, and the cleanlog item then asks for
        // confirmation.
        Map<String, Object> out = run("metadataloglistplugin", script(seed, "", "{do:'listRowDoubleClick',row:0},"
            + "{do:'itemClick',key:'toolbarap',item:'cleanlog'},{do:'answerConfirm',result:'Yes'}"));
        assertEquals("VIEW", at(out, "view.shownForms[0].status"));
        assertEquals("将保留最近3个月的记录，确认清理？", text(at(out, "view")));
        // After Yes only row 2 remains, and the clean-up is written to the operation log.
        assertEquals(List.of(2L), ids(out));
        assertEquals("清理元数据操作日志", at(out, "services.opLog[0].opDesc"));
        // The value '-6' is shown with the half-year wording in the confirm text.
        seed.put("config", JSON.parseObject("{meta_log_save_month:'-6'}"));
        assertEquals("将保留最近半年的记录，确认清理？", text(at(run("metadataloglistplugin", script(seed, "",
            "{do:'itemClick',key:'toolbarap',item:'cleanlog'}")), "view")));
        seed.put("config", JSON.parseObject("{meta_log_save_month:'6m'}"));
        // A value that is not an integer ('6m') gets a tip instead of a confirm.
        Map<String, Object> bad = run("metadataloglistplugin", script(seed, "", "{do:'itemClick',key:'toolbarap',item:'cleanlog'}"));
        assertEquals(List.of(Map.of("type", "tip", "text", "参数配置有误，请确保配置的参数为整数。")), at(bad, "view.messages"));
    }
}
