/*
 * Checks the DCS rules in two ways: by calling DCSApiHandleUtil on a bare page, or by running
 * designer forms with scripted actions and reading the result with at. Each test builds its data
 * centre from DcsSeeds and varies the login map, the project members or the check-out list to
 * reach each refusal. Tests that edit the seed between calls call open or run again afterwards.
 * script serialises the seed at the moment it is called, so later edits do not reach a page that
 * is already open.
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
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.Example;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.openapi.common.result.CustomApiResult;

/** The service rules and the util's answers that the DCS flows rest on, and the checks served to the designer page and the metadata log. */
class DcsRulesTest {
    /**
     * Repository entry for the form at version 3, so a check-out recorded at base version 2 is
     * behind it.
     */
    private static final String ORDER = "{metaType:'meta',number:'myapp_order',id:'f1',cloudNumber:'mycloud',appNumber:'myapp',version:3}";

    /** Opens a page on the given data centre; the util is then called as the other parts' plug-ins call it. */
    private static HostView open(JSONObject seed) {
        // Runs the login plug-in's form with the seed and no actions, then opens a bare diff-view
        // host. The util calls that follow see the seed as it stood when script serialised it.
        Example.run("dcsgitloginplugin", script(seed, ""));
        return Host.openBare("bos_devp_metadatadiff", null);
    }

    /**
     * With the flag false, the app's own number and id pass, but with it true the same pair gets
     * 407. A different id clashes with 407 and carries the number in its data. An unused number
     * with a null id passes.
     */
    @Test
    void theSameItemPassesTheNumberCheckAndAnyOtherClashesWith407() {
        open(entry(seed(), "{metaType:'app',number:'myapp',id:'ap1',cloudNumber:'mycloud'}"));
        assertTrue(DCSApiHandleUtil.checkMetaNumber("myapp", "ap1", "app", "mycloud", null, false).isStatus());
        assertEquals("407", DCSApiHandleUtil.checkMetaNumber("myapp", "ap1", "app", "mycloud", null, true).getErrorCode());
        CustomApiResult other = DCSApiHandleUtil.checkMetaNumber("myapp", "ap2", "app", "mycloud", null, false);
        assertEquals("407", other.getErrorCode());
        assertEquals("GIT仓库存在相同编码", other.getMessage());
        assertEquals("myapp", ((Map<?, ?>) other.getData()).get("metaNumber"));
        assertTrue(DCSApiHandleUtil.checkMetaNumber("newapp", null, "app", "mycloud", null, true).isStatus());

        // When the entry has no id, a null id passes on the entry's cloud but fails on another
        // cloud.
        open(entry(seed(), "{metaType:'app',number:'myapp',cloudNumber:'mycloud'}"));
        assertTrue(DCSApiHandleUtil.checkMetaNumber("myapp", null, "app", "mycloud", null, false).isStatus());
        assertFalse(DCSApiHandleUtil.checkMetaNumber("myapp", null, "app", "othercloud", null, false).isStatus());
    }

    @Test
    void checkInIsRefusedWithoutLoginProjectMembershipOrTheCheckOut() {
        JSONObject seed = entry(seed(), ORDER);
        // The logged-in dev1 holds the check-out at base version 2, against the entry's version 3.
        dcs(seed).getJSONArray("checkouts").add(JSONObject.parseObject("{metaType:'meta',number:'myapp_order',gitEmail:'dev1@x.com',"
            + "baseVersion:2}"));
        open(seed);
        // The plain check-in gets 302 and the call with the trailing true succeeds. A form on a
        // cloud that no project covers gets 501.
        assertEquals("302", DCSApiHandleUtil.checkIn("[]", "myapp_order", "meta", "mycloud", "myapp", "n").get("errorCode"));
        assertEquals(true, DCSApiHandleUtil.checkIn("[]", "myapp_order", "meta", "mycloud", "myapp", "n", true).get("success"));
        assertEquals("501", DCSApiHandleUtil.checkIn("[]", "x_form", "meta", "othercloud", "x", "n").get("errorCode"));

        // Leaves dev2 as the project's only member, so the logged-in dev1 is refused with 403.
        dcs(seed).getJSONArray("projects").getJSONObject(0).put("members", List.of("dev2@x.com"));
        open(seed);
        Map<String, Object> denied = DCSApiHandleUtil.checkIn("[]", "myapp_order", "meta", "mycloud", "myapp", "n");
        assertEquals(false, denied.get("success"));
        assertEquals("403", denied.get("errorCode"));

        // User 7 now logs in as dev2, a member, but dev1 still holds the check-out. Check-in gets
        // 303, and both check-in and check-out name the holder.
        dcs(seed).put("logins", JSONObject.parseObject("{'7':'dev2'}"));
        open(seed);
        Map<String, Object> held = DCSApiHandleUtil.checkIn("[]", "myapp_order", "meta", "mycloud", "myapp", "n");
        assertEquals("303", held.get("errorCode"));
        assertEquals("checked out by Dev One (dev1@x.com)", held.get("message"));
        assertEquals("checked out by Dev One (dev1@x.com)", DCSApiHandleUtil.checkOut("myapp_order", "mycloud", "myapp").get("message"));

        // With no login, the pull is refused with the not-logged-in message and getLoginInfo gives
        // null.
        dcs(seed).put("logins", new JSONObject());
        open(seed);
        assertEquals("未登录Git账号", DCSApiHandleUtil.pullMetaDataFromGit("myapp_order", "meta", "mycloud", "myapp").get("message"));
        assertNull(DCSApiHandleUtil.getLoginInfo());
    }

    @Test
    void unknownOperationsAndServiceFailuresComeBackAsResults() {
        open(seed());
        CustomApiResult unknown = DCSApiHandleUtil.invokeDcsApi("dropRepository");
        assertEquals("405", unknown.getErrorCode());
        CustomApiResult broken = DCSApiHandleUtil.invokeDcsApi("loginDcsByGit");
        assertEquals("408", broken.getErrorCode());
        assertEquals("网络异常，稍后重试", broken.getMessage());
        assertEquals("[]", DCSApiHandleUtil.getMetaXml("nothing", "myapp", "mycloud", "meta"));
        assertNull(DCSApiHandleUtil.getProjectInfo("myapp", "app", "othercloud"));
    }

    @Test
    void renamingAnAppToANumberTheRepositoryHoldsStopsTheSave() {
        JSONObject seed = entry(seed(), "{metaType:'app',number:'taken',id:'ap5',cloudNumber:'mycloud'}");
        Map<String, Object> out = run("bos_devp_bizappedit", script(seed, "parent:{formId:'bos_devp_applist'},showParameter:'base',"
            + "pkId:'ap1',status:'EDIT',actions:[{do:'setValue',key:'number',value:'taken'},{do:'click',key:'btnsave'}]"));
        assertEquals("GIT仓库已存在相同编码，请重新修改编码。", at(out, "view.messages[0].text"));
        assertEquals(Map.of(), at(out, "saved"));
    }

    @Test
    void withDcsOffTheAppSaveChecksNothingIn() {
        JSONObject seed = seed();
        dcs(seed).put("enabled", false);
        Map<String, Object> out = run("bos_devp_bizappedit", script(seed, "parent:{formId:'bos_devp_applist'},showParameter:'base',"
            + "pkId:'ap1',status:'EDIT',actions:[{do:'click',key:'btnsave'}]"));
        assertEquals("false", at(out, "view.cache.dcsMode"));
        assertEquals(List.of(), at(out, "dcs.entries"));
        assertFalse(DCSApiHandleUtil.checkDcsEnable());
    }

    @Test
    void aPageTheRepositoryLacksCannotBePulledThroughTheDiffView() {
        Map<String, Object> out = Example.run("bos_cdp_appdetail", script(seed(), "params:{appid:'ap1'},actions:["
            + "{do:'itemClick',key:'toolbarap',item:'dcspull'}]"));
        assertTrue(((String) at(out, "errors[0].exception")).endsWith("获取仓库元数据异常"));
        assertEquals(List.of(), at(out, "view.shownForms"));
    }

    @Test
    void aPageCheckedOutByAnotherDeveloperIsNotPulled() {
        JSONObject seed = entry(seed(), ORDER, dym("f1", "myapp_order", "Order 2"));
        dcs(seed).getJSONArray("checkouts").add(JSONObject.parseObject("{metaType:'meta',number:'myapp_order',gitEmail:'dev2@x.com'}"));
        Map<String, Object> out = run("bos_cdp_appdetail", script(seed, "params:{appid:'ap1'},actions:["
            + "{do:'itemClick',key:'toolbarap',item:'dcspull'}]"));
        assertEquals("对象已被开发者Dev Two（dev2@x.com）签出。", at(out, "view.messages[0].text"));
        assertEquals(List.of(), at(out, "view.shownForms"));
    }

    @Test
    void anAppSavedBeforeTheGitLoginIsCheckedInAfterIt() {
        JSONObject seed = seed();
        dcs(seed).put("logins", new JSONObject());
        Map<String, Object> out = run("bos_devp_bizappedit", script(seed, "parent:{formId:'bos_devp_applist'},showParameter:'base',"
            + "pkId:'ap1',status:'EDIT',actions:[{do:'click',key:'btnsave'},{do:'setValue',form:'dcsgitloginplugin',key:'account',"
            + "value:'dev1'},{do:'setValue',form:'dcsgitloginplugin',key:'password',value:'secret'},"
            + "{do:'click',form:'dcsgitloginplugin',key:'btnok'}]"));
        assertEquals("应用元数据在仓库不存在，登录GIT后将自动迁入。", at(out, "view.messages[1].text"));
        assertEquals("dcsGitLoginCallback", at(out, "view.shownForms[0].callBack"));
        assertEquals(List.of("myapp.app"), at(out, "dcs.entries[0].files"));
        assertEquals(List.of("mycloud.cloud"), at(out, "dcs.entries[1].files"));
    }

    @Test
    void newPagesNeedTheLoginAndAnAppOutsideTheCdpPages() {
        JSONObject seed = seed();
        String create = "actions:[{do:'setValue',key:'number',value:'x_page'},{do:'click',key:'btnok'}]";
        Map<String, Object> cdp = run("bos_cdp_inheritobjnext", script(seed, create));
        assertEquals(true, at(cdp, "view.closed"));
        assertEquals(List.of(), at(cdp, "dcs.entries"));
        Map<String, Object> other = run("bos_devp_newpage", script(seed, create));
        assertEquals(false, at(other, "view.closed"));
        assertEquals(List.of(), at(other, "view.messages"));
        dcs(seed).put("logins", new JSONObject());
        assertEquals("请先登录GitLab账号。", at(run("bos_cdp_inheritobjnext", script(seed, create)), "view.messages[0].text"));
    }

    @Test
    void aPulledFormNoLongerDiffersFromTheRepository() {
        JSONObject seed = entry(seed(), ORDER, dym("f1", "myapp_order", "Order 2"));
        open(seed);
        assertEquals(Set.of("myapp_order"), DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId("ap1"));
        assertEquals(true, DCSApiHandleUtil.pullMetaDataFromGit("myapp_order", "meta", "mycloud", "myapp").get("success"));
        assertEquals(Set.of(), DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId("ap1"));
        assertEquals(Set.of(), DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId(""));
    }

    @Test
    void pullOrPushNeedsTheLoginAndNoOtherHolder() {
        JSONObject seed = entry(seed(), ORDER);
        dcs(seed).getJSONArray("checkouts").add(JSONObject.parseObject("{metaType:'meta',number:'myapp_order',gitEmail:'dev2@x.com',"
            + "dcsName:'Dev Two'}"));
        HostView view = open(seed);
        assertFalse(DCSApiHandleUtil.checkCanPullOrPush("myapp_order", "myapp", "mycloud", view));
        assertEquals("对象已被开发者Dev Two（dev2@x.com）签出。", view.getMessages().get(0).get("text"));
        assertEquals(Map.of("gitEmail", "dev2@x.com", "dcsName", "Dev Two"),
            DCSApiHandleUtil.getCheckOutUserInfo("myapp_order", "myapp", "mycloud"));
        assertTrue(DCSApiHandleUtil.checkCanPullOrPush("myapp_invoice", "myapp", "mycloud", view));
        assertTrue(DCSApiHandleUtil.checkDcsEnable());

        // Only dev9 is a member now, so the logged-in dev1 is refused with the rights message.
        dcs(seed).getJSONArray("projects").getJSONObject(0).put("members", List.of("dev9@x.com"));
        view = open(seed);
        assertFalse(DCSApiHandleUtil.checkCanPullOrPush("myapp_order", "myapp", "mycloud", view));
        assertEquals(Map.of("type", "error", "text", "当前用户无权调用该功能（不属于项目参与者或不属于项目管理员）"), view.getMessages().get(0));

        // With no login, the refusal asks for the GitLab login before any other check.
        dcs(seed).put("logins", new JSONObject());
        view = open(seed);
        assertFalse(DCSApiHandleUtil.checkCanPullOrPush("myapp_order", "myapp", "mycloud", view));
        assertEquals("请先登录GitLab账号。", view.getMessages().get(0).get("text"));
    }
}
