/*
 * Each test drives one DCS flow by building a seed state, running one form's plugin through a
 * scripted list of user actions, and reading the result map by dotted paths. seed() gives the base
 * state, entry adds repository entries (some with their stored file or form metadata), and
 * dcs(seed) exposes the repository part whose logins, checkouts and projects a test edits before
 * run. Actions replay in order, so messages[n] and shownForms[n] are indexed by the order in which
 * the actions raised them. Results are read from the view (messages, returnData, cache,
 * shownForms, model, controls), from the repository state and from saved rows.
 */
package kd.bos.designer.dcs;

import static example.Run.at;
import static example.Run.run;
import static kd.bos.designer.dcs.DcsSeeds.dcs;
import static kd.bos.designer.dcs.DcsSeeds.dym;
import static kd.bos.designer.dcs.DcsSeeds.entry;
import static kd.bos.designer.dcs.DcsSeeds.script;
import static kd.bos.designer.dcs.DcsSeeds.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The DCS flows (login, check-in, number clashes, renames, pulls, projects), each started where its host page starts it. */
class DcsFlowsTest {
    /**
     * A cloud entry numbered othercloud at version 2, and its stored file; the two clash tests
     * pass them together to entry so that the repository already holds the number the page then
     * reuses.
     */
    private static final String CLOUD9 = "{metaType:'cloud',number:'othercloud',id:'cl9',name:'Other Cloud',version:2}";
    private static final String CLOUD9_FILE = "{fileName:'othercloud.cloud',fileContent:{id:'cl9',number:'othercloud',name:'Other Cloud'}}";

    @Test
    void loginRefusesABlankAccountAndAWrongPasswordThenKeepsTheLogin() {
        JSONObject seed = seed();
        // An empty logins object leaves nobody logged in, so the login form's own checks run: the
        // first click has a blank account, the second a wrong password and the third the right
        // one, giving two messages and then the close.
        dcs(seed).put("logins", new JSONObject());
        Map<String, Object> out = run("dcsgitloginplugin", script(seed, "parent:{formId:'bos_formdesigner'},actions:["
            + "{do:'click',key:'btnok'},{do:'setValue',key:'account',value:' dev1 '},{do:'setValue',key:'password',value:'bad'},"
            + "{do:'click',key:'btnok'},{do:'setValue',key:'password',value:'secret'},{do:'click',key:'btnok'}]"));
        assertEquals("GitLab账号不能为空。", at(out, "view.messages[0].text"));
        assertEquals("account or password is wrong", at(out, "view.messages[1].text"));
        // The account was typed as ' dev1 ' with spaces but comes back as 'dev1', so the returned
        // account is trimmed.
        assertEquals(Map.of("account", "dev1", "success", true), at(out, "view.returnData"));
        assertEquals(true, at(out, "view.closed"));
        assertEquals("dev1@x.com", at(out, "dcs.logins.7.gitEmail"));
    }

    @Test
    void checkInWithANoteStoresANewVersionAndReleasesTheCheckOut() {
        JSONObject seed = entry(seed(), "{metaType:'meta',number:'myapp_order',cloudNumber:'mycloud',appNumber:'myapp'}",
            dym("f1", "myapp_order", "Order"));
        // A checkout with the same metaType and number as the entry, held by dev1, so the check-in
        // has a checkout to release and checkouts ends empty.
        dcs(seed).getJSONArray("checkouts").add(JSONObject.parseObject("{metaType:'meta',number:'myapp_order',gitEmail:'dev1@x.com'}"));
        // The first click has no note yet and yields messages[0]; only after checkinnote is set
        // does the second click store the new version, version 2, whose first history description
        // is the note.
        Map<String, Object> out = run("dcscheckinplugin", script(seed, "parent:{formId:'bos_formdesigner'},params:{metaXml:'[]',"
            + "number:'myapp_order',cloudNumber:'mycloud',appNumber:'myapp'},actions:[{do:'click',key:'btnok'},"
            + "{do:'setValue',key:'checkinnote',value:'add a field'},{do:'click',key:'btnok'}]"));
        assertEquals("请填写签入备注信息。", at(out, "view.messages[0].text"));
        assertTrue(((String) at(out, "view.returnData")).contains("\"success\":true"));
        assertEquals(2L, ((Number) at(out, "dcs.entries[0].version")).longValue());
        assertEquals("add a field", at(out, "dcs.entries[0].history[0].description"));
        assertEquals(Map.of(), at(out, "dcs.checkouts"));
    }

    @Test
    void appNumberClashOffersThePullAndReturnsThePulledApp() {
        JSONObject seed = entry(seed(), CLOUD9, CLOUD9_FILE);
        entry(seed, "{metaType:'app',number:'shared',id:'ap9',name:'Shared',cloudNumber:'othercloud',version:3}",
            "{fileName:'shared.app',fileContent:{id:'ap9',number:'shared',name:'Shared',bizcloud:'cl9'}}");
        // The first project is given no clouds; the clash detail then names the project, the cloud
        // and the app in that order.
        dcs(seed).getJSONArray("projects").getJSONObject(0).put("clouds", List.of());
        // Number 'shared' matches repository app ap9, so the save raises the dcsSaveAppPull
        // confirm; answering Yes returns ap9's id and name with cl9, the cloud taken from its
        // file's bizcloud.
        Map<String, Object> out = run("bos_devp_bizappedit", script(seed, "parent:{formId:'bos_devp_applist'},showParameter:'base',status:'ADDNEW',"
            + "actions:[{do:'setValue',key:'number',value:'shared'},{do:'setValue',key:'bizcloud',value:'cl1'},"
            + "{do:'click',key:'btnsave'},{do:'answerConfirm',callBackId:'dcsSaveAppPull',result:'Yes'}]"));
        assertEquals("相同编码元数据位置：Project One，Other Cloud（othercloud），Shared（shared）", at(out, "view.messages[0].detail"));
        assertEquals(Map.of("bizappId", "ap9", "bizappName", "Shared", "bizcloudId", "cl9"), at(out, "view.returnData"));
        // The parent list's cache gets freshCloudList, and two bizapp rows end up saved.
        assertEquals("true", at(out, "parent.cache.freshCloudList"));
        assertEquals(Map.of("dcsMode", "true", "directClose", "true"), at(out, "view.cache"));
        assertEquals(2, ((List<?>) at(out, "saved.bos_devportal_bizapp")).size());
    }

    @Test
    void extendingIntoAnAppThatTheRepositoryHoldsElsewhereIsRefused() {
        // The repository holds myapp as ap7 under mycloud while the extension targets ap1, so the
        // extension is refused: the repository keeps its single entry and the view stays open.
        JSONObject seed = entry(seed(), "{metaType:'app',number:'myapp',id:'ap7',cloudNumber:'mycloud'}");
        Map<String, Object> out = run("bos_cusdev_extobj", script(seed, "actions:[{do:'setValue',key:'number',value:'myapp_ext'},"
            + "{do:'setValue',key:'bizappid',value:'ap1'},{do:'click',key:'btnok'}]"));
        assertEquals("扩展失败，检测到仓库已存在扩展对象的应用（myappMy App），请拉取应用后重新扩展该对象。", at(out, "view.messages[0].text"));
        assertEquals(1, ((List<?>) at(out, "dcs.entries")).size());
        assertEquals(false, at(out, "view.closed"));
    }

    @Test
    void savingARenamedAppRenamesItsRepositoryEntryAndChecksInAppAndCloud() {
        // Renaming myapp to myapp2 in EDIT status moves the entry from version 1 to 3, records the
        // rename as the first history line, leaves only myapp2.app as its file and adds the cloud
        // mycloud as a second entry.
        JSONObject seed = entry(seed(), "{metaType:'app',number:'myapp',id:'ap1',cloudNumber:'mycloud',version:1}");
        Map<String, Object> out = run("bos_devp_bizappedit", script(seed, "parent:{formId:'bos_devp_applist'},showParameter:'base',"
            + "pkId:'ap1',status:'EDIT',actions:[{do:'setValue',key:'number',value:'myapp2'},{do:'click',key:'btnsave'}]"));
        // In EDIT status the cloud field is disabled.
        assertEquals(false, at(out, "view.enable.bizcloud"));
        assertEquals("myapp2", at(out, "dcs.entries[0].number"));
        assertEquals(3L, ((Number) at(out, "dcs.entries[0].version")).longValue());
        assertEquals("rename myapp to myapp2", at(out, "dcs.entries[0].history[0].description"));
        assertEquals(List.of("myapp2.app"), at(out, "dcs.entries[0].files"));
        assertEquals("mycloud", at(out, "dcs.entries[1].number"));
        // After the save oldAppNumber holds the new number myapp2, so a later save compares
        // against it.
        assertEquals("myapp2", at(out, "view.cache.oldAppNumber"));
    }

    @Test
    void aNewAppChecksInItsMainFormWithoutCheckingItOutAndSkipsAnotherIsvsCloud() {
        JSONObject seed = seed();
        // Form f2 keyed newapp_main is added to metadata and chosen as mainformid; it becomes the
        // second entry, tied to appNumber newapp, while checkouts stays empty.
        seed.getJSONArray("metadata").add(JSONObject.parseObject("{formmeta:{_Type_:'FormMetadata',Id:'f2',Key:'newapp_main'}}"));
        Map<String, Object> out = run("bos_devp_bizappedit", script(seed, "parent:{formId:'bos_devp_applist'},showParameter:'base',status:'ADDNEW',"
            + "params:{apptype:'NORMAL_APP'},actions:[{do:'setValue',key:'number',value:'newapp'},{do:'setValue',key:'bizcloud',"
            + "value:'cl1'},{do:'setValue',key:'mainformid',value:'f2'},{do:'click',key:'btnsave'}]"));
        assertEquals(2, ((List<?>) at(out, "dcs.entries")).size()); // the cloud's isv differs from the app's: not checked in
        assertEquals("newapp_main", at(out, "dcs.entries[1].number"));
        assertEquals("newapp", at(out, "dcs.entries[1].appNumber"));
        assertEquals(Map.of(), at(out, "dcs.checkouts"));
    }

    @Test
    void cloudNumberClashPullsTheRepositoryCloud() {
        // Reusing othercloud in a new cloud triggers a confirm with no callBackId; Yes writes a
        // second t_meta_bizcloud row numbered othercloud and closes the view with only directClose
        // cached.
        JSONObject seed = entry(seed(), CLOUD9, CLOUD9_FILE);
        dcs(seed).getJSONArray("projects").getJSONObject(0).put("clouds", List.of());
        Map<String, Object> out = run("bos_devp_bizcloudedit", script(seed, "parent:{formId:'bos_devp_bizcloudlist'},actions:["
            + "{do:'setValue',key:'number',value:'othercloud'},{do:'click',key:'btnsave'},{do:'answerConfirm',result:'Yes'}]"));
        assertEquals("相同编码元数据位置：Project One，Other Cloud（othercloud）", at(out, "view.messages[0].detail"));
        assertEquals("othercloud", at(out, "savedSql.t_meta_bizcloud[1].fnumber"));
        assertEquals(Map.of("directClose", "true"), at(out, "view.cache"));
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void savingARenamedCloudRenamesItsEntryAndItsAppsThenChecksItIn() {
        // The cloud is seeded first and its app second, but after the rename the app sits at index
        // 0 with cloudNumber newcloud and the renamed cloud at index 1 at version 3.
        JSONObject seed = entry(seed(), "{metaType:'cloud',number:'mycloud',id:'cl1',version:1}");
        entry(seed, "{metaType:'app',number:'myapp',id:'ap1',cloudNumber:'mycloud'}");
        dcs(seed).getJSONArray("projects").getJSONObject(0).put("clouds", List.of());
        Map<String, Object> out = run("bos_devp_bizcloudedit", script(seed, "parent:{formId:'bos_devp_bizcloudlist'},pkId:'cl1',status:'EDIT',"
            + "actions:[{do:'setValue',key:'number',value:'newcloud'},{do:'click',key:'btnsave'}]"));
        assertEquals("newcloud", at(out, "dcs.entries[1].number"));
        assertEquals(3L, ((Number) at(out, "dcs.entries[1].version")).longValue());
        assertEquals("newcloud", at(out, "dcs.entries[0].cloudNumber"));
        // Unlike the app rename, the cache keeps the old number mycloud here.
        assertEquals(Map.of("oldCloudNumber", "mycloud"), at(out, "view.cache"));
    }

    @Test
    void newPageNumberClashPullsThePageIntoTheApp() {
        // Repository page myapp_invoice is f9 at version 4; answering Yes to dcsNewFormPull
        // returns f9 with its app, cloud and unit ids and sets syncedVersion to 4, matching the
        // entry version.
        JSONObject seed = entry(seed(), "{metaType:'meta',number:'myapp_invoice',id:'f9',name:'Invoice',cloudNumber:'mycloud',"
            + "appNumber:'myapp',version:4}", dym("f9", "myapp_invoice", "Invoice"));
        Map<String, Object> out = run("bos_devp_newpage", script(seed, "parent:{formId:'bos_cdp_appdetail'},actions:["
            + "{do:'setValue',key:'number',value:'myapp_invoice'},{do:'setValue',key:'bizappid',value:'ap1'},{do:'click',key:'btnok'},"
            + "{do:'answerConfirm',callBackId:'dcsNewFormPull',result:'Yes'}]"));
        assertEquals("f9", at(out, "view.returnData.formid"));
        assertEquals(Map.of("bizpageid", "f9", "bizappid", "ap1", "bizcloudid", "cl1", "bizunitid", "u1"), at(out, "view.returnData.data"));
        assertEquals("拉取成功", at(out, "view.returnData.message"));
        assertEquals(Map.of(), at(out, "view.cache"));
        assertEquals(4L, ((Number) at(out, "dcs.entries[0].syncedVersion")).longValue());
    }

    @Test
    void aNewPageIsCheckedInAndCheckedOutToItsCreator() {
        // myapp_bill is not in the repository, so it is added as an entry and checked out to dev1
        // under the key that joins metaType and number with a colon.
        Map<String, Object> out = run("bos_devp_newpage", script(seed(), "parent:{formId:'bos_cdp_appdetail'},actions:["
            + "{do:'setValue',key:'number',value:'myapp_bill'},{do:'setValue',key:'bizappid',value:'ap1'},{do:'click',key:'btnok'}]"));
        assertEquals("对象创建成功，已自动签出，可正常进行编辑。", at(out, "view.messages[0].text"));
        assertEquals("myapp_bill", at(out, "dcs.entries[0].number"));
        assertEquals("dev1@x.com", at(out, "dcs.checkouts.meta:myapp_bill.gitEmail"));
    }

    @Test
    void pullOfAPageOpensTheDiffViewAndItsReturnFlagsTheRow() {
        // The repository copy is version 2 named 'Order 2' while the local form is named 'Order';
        // dcspull on the clicked row opens the diff form with the repository copy as baseDym and
        // the local one as lastDym.
        JSONObject seed = entry(seed(), "{metaType:'meta',number:'myapp_order',cloudNumber:'mycloud',appNumber:'myapp',version:2}",
            dym("f1", "myapp_order", "Order 2"));
        Map<String, Object> out = run("bos_cdp_appdetail", script(seed, "params:{appid:'ap1'},actions:[{do:'rowClick',key:'entryentity',"
            + "row:0},{do:'itemClick',key:'toolbarap',item:'dcspull'},{do:'returnFromChild',form:'bos_devp_metadatadiff',"
            + "data:'{\"success\":true,\"formNumber\":\"myapp_order\",\"appNumber\":\"myapp\"}'}]"));
        Map<String, Object> params = at(out, "view.shownForms[0].params");
        assertEquals("dcs", params.get("mode"));
        assertEquals("f1", params.get("itemId"));
        assertTrue(((String) params.get("baseDym")).contains("Order 2"));
        assertTrue(((String) params.get("lastDym")).contains("\"Name\":\"Order\""));
        assertEquals("dcsPullCallback", at(out, "view.shownForms[0].callBack"));
        assertEquals("拉取成功", at(out, "view.messages[0].text"));
        // A successful diff return flags row 0 with dcsdiff, and the second client call receives
        // entryentity and row 0.
        assertEquals(true, at(out, "view.model.entryentity[0].dcsdiff"));
        assertEquals(List.of("entryentity", 0), at(out, "view.clientCalls[1].args"));
    }

    @Test
    void appPullLogsInFirstThenPullsTheChosenEntriesAndRefreshesTheProjects() {
        // syncedVersion 0 below version 2 makes the entry pullable, and emptied logins make the
        // first dcsapppull open the login form instead of the manager.
        JSONObject seed = entry(seed(), "{metaType:'meta',number:'myapp_stock',cloudNumber:'mycloud',appNumber:'myapp',version:2,"
            + "syncedVersion:0}", dym("f5", "myapp_stock", "Stock"));
        dcs(seed).put("logins", new JSONObject());
        Map<String, Object> out = run("bos_cdp_appdetail", script(seed, "params:{appid:'ap1'},actions:["
            + "{do:'itemClick',key:'toolbarap',item:'dcsapppull'},{do:'setValue',form:'dcsgitloginplugin',key:'account',value:'dev1'},"
            + "{do:'setValue',form:'dcsgitloginplugin',key:'password',value:'secret'},{do:'click',form:'dcsgitloginplugin',key:'btnok'},"
            + "{do:'itemClick',key:'toolbarap',item:'dcsapppull'},{do:'selectRows',form:'dcsplat_warehousemanage',key:'entryentity',"
            + "rows:[0]},{do:'click',form:'dcsplat_warehousemanage',key:'btnpull'}]"));
        assertEquals("dcsGitLoginCallback", at(out, "view.shownForms[0].callBack"));
        assertEquals("dev1@x.com", at(out, "view.model.dcsgitaccount"));
        // The second dcsapppull, after the login, opens the manager filtered to cloud mycloud and
        // app myapp within project prj1.
        assertEquals("{\"cloudNumber\":\"mycloud\",\"appNumber\":[\"myapp\"]}", at(out, "view.shownForms[1].params.filterVersion"));
        assertEquals("prj1", at(out, "view.shownForms[1].params.projectNumber"));
        assertEquals("cl1", at(out, "view.cache.bizcloudid"));
        // Pulling row 0 adds myapp_stock as the second row of the list, not flagged dcsdiff, and
        // shows redpointseat on row 0 of the project list.
        assertEquals("myapp_stock", at(out, "view.model.entryentity[1].formnumber"));
        assertEquals(false, at(out, "view.model.entryentity[1].dcsdiff"));
        assertEquals(true, at(out, "view.controls.entryentity1.childVisible.0:redpointseat"));
    }

    @Test
    void projectPullOpensTheManagerForTheCurrentProject() {
        // dcsprojectpull opens the manager for the current project, prj1, with no login step,
        // since the base seed holds a login.
        Map<String, Object> out = run("bos_cdp_appdetail", script(seed(), "params:{appid:'ap1'},actions:["
            + "{do:'itemClick',key:'toolbarap',item:'dcsprojectpull'}]"));
        assertEquals("dcsplat_warehousemanage", at(out, "view.shownForms[0].formId"));
        assertEquals("dcsProjectPullCallback", at(out, "view.shownForms[0].callBack"));
        assertEquals("prj1", at(out, "view.shownForms[0].params.projectNumber"));
    }

    @Test
    void projectsShowTheirUpdatesAndAnIsvMismatch() {
        // Version 3 against syncedVersion 2 counts as an update, so project row 0 shows its red
        // point; the project's isv is set to isv9 so it differs from the data center's and the
        // mismatch message appears.
        JSONObject seed = entry(seed(), "{metaType:'cloud',number:'mycloud',version:3,syncedVersion:2}");
        dcs(seed).getJSONArray("projects").getJSONObject(0).put("isv", "isv9");
        Map<String, Object> out = run("bos_cdp_appdetail", script(seed, "params:{appid:'ap1'}"));
        assertEquals("true", at(out, "view.cache.dcsProjectLinked"));
        assertEquals("http://localhost/git/prj1.git", at(out, "view.model.entryentity1[0].projectgiturl"));
        assertEquals(true, at(out, "view.controls.entryentity1.childVisible.0:redpoint"));
        assertEquals("已关联项目“prj1”的开发商标识与数据中心的开发商标识不一致。", at(out, "view.messages[0].text"));
    }

    @Test
    void withNoProjectThePageGoesToProjectManagement() {
        JSONObject seed = seed();
        // With no projects the link flag is false, the project list stays empty while the form
        // list does not, and answering OK to the dcsprojectmgr confirm opens project management.
        dcs(seed).getJSONArray("projects").clear();
        Map<String, Object> out = run("bos_cdp_appdetail", script(seed, "params:{appid:'ap1'},actions:[{do:'answerConfirm',result:'OK'}]"));
        assertEquals("false", at(out, "view.cache.dcsProjectLinked"));
        assertEquals("dcsprojectmgr", at(out, "view.messages[0].callBackId"));
        assertEquals("dcsplat_projectmanage", at(out, "view.shownForms[0].formId"));
        assertEquals(List.of(), at(out, "view.model.entryentity1"));
        assertFalse(((List<?>) at(out, "view.model.entryentity")).isEmpty());
    }
}
