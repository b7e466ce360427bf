/*
 * Exercises three mobile pickers through example.Run. The general list picker, when used for bill
 * types, can switch the parent bill to another mobile layout. The organization picker walks an org
 * tree page by page, and the person picker lists users by department and counts frequent contacts.
 * Seed data are built as JSON-like text from the org, dpt and event helpers and the ORGS, USERS
 * and CONTACTS constants. Each picker control records what it sends to the client in a sent list,
 * read in order by sent. Its first entry is already present right after opening, before any action
 * runs.
 */
package kd.bos.entity.mobilelist;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** The mobile list, organization and person pickers. */
class MobilePickersTest {
    /** Group(100) > East(110) > Shanghai(111), Hangzhou(112, frozen); Group > West(120) > Chengdu(121); Partner(200). */
    private static final String ORGS = "bos_org:[" + org(100, "G", "Group", 0, "G", "Group", false)
        + "," + org(110, "E", "East", 100, "G!E", "Group_East", false) + "," + org(111, "SH", "Shanghai", 110, "G!E!SH",
        "Group_East_Shanghai", false) + "," + org(112, "HZ", "Hangzhou", 110, "G!E!HZ", "Group_East_Hangzhou", true)
        + "," + org(120, "W", "West", 100, "G!W", "Group_West", false) + "," + org(121, "CD", "Chengdu", 120, "G!W!CD",
        "Group_West_Chengdu", false) + "," + org(200, "P", "Partner", 0, "P", "Partner", false) + "]";
    /**
     * Admin (1) sits in Group. Alice (1001, the current user in user) is a part-time Adviser in
     * Chengdu and Manager in Shanghai. Bob is Clerk in Chengdu, Carol has no department and Dave
     * is Director of East. Sort numbers order them Carol 1, Bob 2, Alice 3, Dave 4.
     */
    private static final String USERS = "bos_user:[{id:1,name:'Admin',entryentity:[{dpt:" + dpt(100, "Group", "Group") + "}]},"
        + "{id:1001,number:'alice',name:'Alice',sortnumber:3,entryentity:[{dpt:" + dpt(121, "Chengdu", "Group_West_Chengdu")
        + ",position:'Adviser',ispartjob:true},{dpt:" + dpt(111, "Shanghai", "Group_East_Shanghai") + ",position:'Manager'}]},"
        + "{id:1002,number:'bob',name:'Bob',sortnumber:2,entryentity:[{dpt:" + dpt(121, "Chengdu", "Group_West_Chengdu")
        + ",position:'Clerk'}]},{id:1003,number:'carol',name:'Carol',sortnumber:1},"
        + "{id:1004,number:'dave',name:'Dave',sortnumber:4,entryentity:[{dpt:" + dpt(110, "East", "Group_East")
        + ",position:'Director'}]}]";
    /**
     * Saved setting of user 1001 for the person picker: contact 1002 with frequency 2 and contact
     * 1 with frequency 9, beside an unrelated grid key that later saves must keep.
     */
    private static final String CONTACTS = "user_setting:[{id:'1001:userlistplugin.FormSetting',setting:"
        + "'{\"__useruistate__\":{\"userList\":{\"frequentContacts\":[{\"id\":\"1002\",\"frequency\":2},"
        + "{\"id\":\"1\",\"frequency\":9}]},\"grid\":\"x\"}}'}]";

    /**
     * Each org gets one structure row in view 1, where longnumber joins numbers with ! and
     * fullname joins names with _. For example, Shanghai under parent 110 is G!E!SH and
     * Group_East_Shanghai; the simple name repeats the number.
     */
    private static String org(int id, String number, String name, int parent, String longNumber, String fullName,
            boolean frozen) {
        return "{id:" + id + ",number:'" + number + "',name:'" + name + "',simplename:'" + number + "',structure:[{view:1,parent:"
            + parent + ",longnumber:'" + longNumber + "',fullname:'" + fullName + "',isfreeze:" + frozen + "}]}";
    }

    /**
     * The simple name is the first two letters of the name, so Shanghai gives Sh; a name shorter
     * than two characters would make substring throw.
     */
    private static String dpt(int id, String name, String fullName) {
        return "{id:" + id + ",name:'" + name + "',simplename:'" + name.substring(0, 2) + "',structure:[{view:1,fullname:'"
            + fullName + "'}]}";
    }

    /**
     * eventArgs is wrapped in single quotes, so arguments such as an id list travel as text.
     */
    private static String event(String key, String name, String args) {
        return "{do:'customEvent',key:'" + key + "',eventName:'" + name + "',eventArgs:'" + args + "'}";
    }

    /**
     * params and data are spliced inside braces, and events are comma-joined into the action list.
     */
    private static Map<String, Object> org(String params, String data, String... events) {
        return run("orglistplugin", "{params:{" + params + "},seed:{data:{" + data + "}},actions:["
            + String.join(",", events) + "]}");
    }

    /**
     * settings is appended straight after currUserId:1001, so any extra setting must begin with a
     * comma.
     */
    private static Map<String, Object> user(String params, String settings, String data, String... events) {
        return run("userlistplugin", "{params:{" + params + "},seed:{settings:{currUserId:1001" + settings + "},data:{"
            + data + "}},actions:[" + String.join(",", events) + "]}");
    }

    /**
     * Entries the control sent to the client, in sending order.
     */
    private static List<Map<String, Object>> sent(Map<String, Object> out, String key) {
        return at(out, "view.controls." + key + ".sent");
    }

    // ----- the general mobile list picker -----

    private static String listParam(String billFormId) {
        // Configures a multi-select list over the given form with name as primary field, 20 rows a
        // page, search shown and originFieldKey billtype in the custom params.
        return "mobileListParam:'{\"_Type_\":\"MobileListParam\",\"listShowParameter\":{\"_Type_\":\"MobileListShowParameter\","
            + "\"billFormId\":\"" + billFormId + "\",\"multiSelect\":true,\"customParams\":{\"originFieldKey\":\"billtype\"}},"
            + "\"primaryField\":\"name\",\"pageRow\":20,\"showSearch\":true}'";
    }

    /**
     * The parent is the mobile bill pur_mob, whose billtype field holds 1 and whose org field
     * holds 7001. Bill type 1 uses pur_mob itself, 2 has another mobile form pur_sp_mob, 3 maps to
     * pur_mob with no PC form, and 4 has only a PC form. pur_mob has one plain and one dynamic
     * plugin, rows goes into the endSelect action, and more must start with a comma.
     */
    private static Map<String, Object> billTypePick(String layout, String rows, String... more) {
        return run("mobilelistf7plugin", "{params:{" + listParam("bos_billtype") + "},parent:{formId:'pur_mob',"
            + "showParameter:'kd.bos.bill.MobileBillShowParameter',bill:true,controls:[{key:'billtype',type:'BasedataEdit',"
            + "baseEntity:'bos_billtype'},{key:'org',type:'BasedataEdit',field:'mainorg',baseEntity:'bos_org'}],"
            + "values:{billtype:1,org:7001}},seed:{settings:{layoutControl:'" + layout + "',formConfigs:{pur_mob:{plugins:["
            + "{className:'demo.Base'},{className:'demo.Dyn',dynamicPlugin:true}]}}},data:{bos_org:[{id:7001}],bos_billtype:["
            + "{id:1,formid:'pur',mobformid:'pur_mob'},{id:2,formid:'pur_sp',mobformid:'pur_sp_mob'},{id:3,mobformid:'pur_mob'},"
            + "{id:4,formid:'pur_pc'}]}},actions:[{do:'endSelect',key:'mobilelistap'," + rows + "}"
            + String.join("", more) + "]}");
    }

    @Test
    void mobileListIsConfiguredFromItsParameterAndReturnsTheSelection() {
        Map<String, Object> out = run("mobilelistf7plugin", "{params:{" + listParam("bd_material") + "},actions:["
            + "{do:'endSelect',key:'mobilelistap',rows:[{id:7,name:'Bolt'},{id:8}]}]}");
        // Multi-select, form id, page size and primary field are copied from the parameter onto
        // the list control.
        assertEquals(true, at(out, "view.controls.mobilelistap.multi"));
        assertEquals("bd_material", at(out, "view.controls.mobilelistap.billFormId"));
        assertEquals(20, ((Number) at(out, "view.controls.mobilelistap.pageRow")).intValue());
        assertEquals("name", at(out, "view.controls.mobilelistap.primaryField"));
        // Each returned row carries its id as primaryKeyValue, and both rows come back, the second
        // with only an id.
        assertEquals(7L, ((Number) at(out, "view.returnData[0].primaryKeyValue")).longValue());
        assertEquals(2, ((List<?>) at(out, "view.returnData")).size());
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void billTypeWithAnotherMobileLayoutSwitchesTheParentOnYes() {
        // Type 2 has a different mobile form, so with layoutControl billType the picker asks under
        // callback switchbilltype, and the script answers Yes.
        Map<String, Object> out = billTypePick("billType", "rows:[{id:2,name:'Special'}]", ",{do:'answerConfirm',result:'Yes'}");
        assertEquals("switchbilltype", at(out, "view.messages[0].callBackId"));
        Map<String, Object> shown = at(out, "parent.shownForms[0]");
        assertEquals("pur_sp_mob", shown.get("formId"));
        assertEquals("InCurrentForm", shown.get("showType"));
        // The main org id 7001 is taken from the parent's org field.
        assertEquals(7001L, ((Number) at(shown, "params.mainOrgId")).longValue());
        assertEquals("billType_showLayoutForm", at(shown, "params.bos_call_source_type"));
        // The bill type id is passed as text, and only the plugin marked dynamic is handed over.
        assertEquals("2", at(shown, "details.billTypeId"));
        assertEquals(List.of("demo.Dyn"), at(shown, "details.custPlugins"));
        assertEquals("sendFormAction", at(out, "view.clientCalls[0].method"));
        // The picked row is still returned and the picker closes after the switch.
        assertEquals("Special", at(out, "view.returnData[0].name"));
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void billTypeSwitchCancelledOrNotNeededOrCleared() {
        // Cancel on the prompt closes the picker with nothing returned and no form shown on the
        // parent; rows may also be given as bare ids.
        Map<String, Object> cancel = billTypePick("layoutSchemeAndBillType", "rows:[2]", ",{do:'answerConfirm',result:'Cancel'}");
        assertEquals(false, at(cancel, "view.returned"));
        assertEquals(true, at(cancel, "view.closed"));
        assertEquals(0, ((List<?>) at(cancel, "parent.shownForms")).size());
        // Type 3 maps to the parent's own mobile form, so no prompt is raised and the id is
        // returned.
        Map<String, Object> sameLayout = billTypePick("billType", "rows:[3]");
        assertEquals(0, ((List<?>) at(sameLayout, "view.messages")).size());
        assertEquals(3L, ((Number) at(sameLayout, "view.returnData[0].primaryKeyValue")).longValue());
        Map<String, Object> schemeOnly = billTypePick("layoutScheme", "rows:[2]");
        assertEquals(true, at(schemeOnly, "view.closed"));
        // Type 4 has no mobile form, and the message carries its PC form id and the bill type id
        // as JSON.
        Map<String, Object> leavingMobile = billTypePick("billType", "rows:[4]");
        assertEquals("{\"formId\":\"pur_pc\",\"billTypeId\":\"4\"}", at(leavingMobile, "view.messages[0].customValue"));
        // clearFlag with no rows returns an empty list and closes.
        Map<String, Object> cleared = billTypePick("billType", "rows:[],clearFlag:true");
        assertEquals(0, ((List<?>) at(cleared, "view.returnData")).size());
        assertEquals(true, at(cleared, "view.closed"));
    }

    // ----- the organization picker -----

    @Test
    void orgPickerBrowsesTheTreeLevelByLevelAndBack() {
        // Opening sends NONE with start id 0, and bindData 0 sends HOME with the top orgs. There
        // Group has children (hc true) and Partner has none. bindData 100 sends PAGE for Group
        // with two children, and backPressed from 110 sends the page of its parent 100 again.
        Map<String, Object> out = org("", ORGS, event("orglist", "bindData", "0"), event("orglist", "bindData", "100"),
            event("orglist", "backPressed", "110"));
        List<Map<String, Object>> sent = sent(out, "orglist");
        assertEquals("NONE", sent.get(0).get("type"));
        assertEquals("0", at(sent.get(0), "data.initOrgId"));
        // The first history entry is not selectable (ca false).
        assertEquals(false, at(sent.get(0), "data.initOrgHistory[0].ca"));
        assertEquals("HOME", sent.get(1).get("type"));
        assertEquals("Group", at(sent.get(1), "data.data.orgs[0].name"));
        assertEquals(true, at(sent.get(1), "data.data.orgs[0].hc"));
        assertEquals(false, at(sent.get(1), "data.data.orgs[1].hc"));
        assertEquals("PAGE", sent.get(2).get("type"));
        assertEquals("100", at(sent.get(2), "data.data.id"));
        assertEquals(2, ((List<?>) at(sent.get(2), "data.data.orgs")).size());
        assertEquals("100", at(sent.get(3), "data.data.id"));
        // After browsing, the cached root node is marked opened.
        assertTrue(((String) at(out, "view.cache.orgMobileRootTreeNode")).contains("\"isOpened\":true"));
    }

    @Test
    void orgPickerStartsAtTheGivenOrgWithItsChainOrAtTheOnlyTopOrg() {
        // Starting at East with simple names gives the history chain G then E, and the HOME page
        // begins with E followed by its child SH.
        Map<String, Object> atEast = org("initOrgId:'110',orgNameDisplayPro:'simplename'", ORGS,
            event("orglist", "bindData", "110"));
        assertEquals("110", at(atEast, "view.controls.orglist.sent[0].data.initOrgId"));
        assertEquals("G", at(atEast, "view.controls.orglist.sent[0].data.initOrgHistory[0].name"));
        assertEquals("E", at(atEast, "view.controls.orglist.sent[0].data.initOrgHistory[1].name"));
        assertEquals("HOME", at(atEast, "view.controls.orglist.sent[1].type"));
        assertEquals("E", at(atEast, "view.controls.orglist.sent[1].data.data.orgs[0].name"));
        assertEquals("SH", at(atEast, "view.controls.orglist.sent[1].data.data.orgs[1].name"));
        // The filter number != P leaves Group as the only top org, so the picker starts there
        // without any action.
        Map<String, Object> onlyGroup = org("OrgEditCustomFilter:'{\"property\":\"number\",\"cp\":\"!=\",\"value\":\"P\"}'",
            ORGS);
        assertEquals("100", at(onlyGroup, "view.controls.orglist.sent[0].data.initOrgId"));
    }

    @Test
    void orgPickerWithoutOrgsShowsThePlaceholderAndRejectsAnUnknownScheme() {
        // Only leaves are allowed and the filter keeps only G, which has children, so nothing is
        // selectable.
        Map<String, Object> none = org("isOnlyDisplayOrgLeaves:true,isshowdisabled:true,OrgEditCustomFilter:["
            + "'{\"property\":\"number\",\"cp\":\"=\",\"value\":\"G\"}']", ORGS);
        // The placeholder row shown instead cannot be selected either.
        assertEquals("暂无可选组织", at(none, "view.controls.orglist.sent[0].data.data.orgs[0].name"));
        assertEquals(false, at(none, "view.controls.orglist.sent[0].data.data.orgs[0].ca"));
        // Scheme number 02 resolves through its tree type to function number 10 and property
        // fisfinance, and both are cached.
        Map<String, Object> scheme = org("orgViewSchemeNumber:'02'", ORGS + ",bos_org_viewschema:[{id:2,number:'02',"
            + "treetypeid:{id:9,fnumber:'10',propertyname:'fisfinance'}}]");
        assertEquals("10", at(scheme, "view.cache.orgFuncId"));
        assertEquals("fisfinance", at(scheme, "view.cache.orgFuncPropName"));
        // An org function id with no matching type makes opening throw KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> org("orgFuncId:'99'", ORGS));
        assertEquals("请确认组织职能类型参数是否正确。", e.getMessage());
    }

    @Test
    void orgSearchAfterTheFirstPageFindsOnlyMatchesInRange() {
        // After the first page, query sh finds only Shanghai, returned with its full name.
        Map<String, Object> out = org("", ORGS, event("orglist", "bindData", "0"), event("orglist", "query", "sh"));
        List<Map<String, Object>> hits = at(out, "view.controls.orglist.searchResult");
        assertEquals(1, hits.size());
        assertEquals("Shanghai", hits.get(0).get("name"));
        assertEquals("Group_East_Shanghai", hits.get(0).get("fullname"));
        Map<String, Object> none = org("", ORGS, event("orglist", "bindData", "0"), event("orglist", "query", "zz"));
        assertEquals(0, ((List<?>) at(none, "view.controls.orglist.searchResult")).size());
        // An unmatched query adds nothing to the cached tree.
        assertFalse(((String) at(none, "view.cache.orgMobileRootTreeNode")).contains("Shanghai"));
    }

    @Test
    void orgsPickedInTheDropdownAreResolvedAndReturned() {
        // The dropdown closes with ids 121 and 111, then endSelect returns 121.
        Map<String, Object> out = org("", ORGS, event("orglist", "bindData", "0"),
            event("orglist", "dndSelectClosed", "[121, 111]"), "{do:'endSelect',key:'orglist',rows:[121]}");
        List<Map<String, Object>> picked = at(out, "view.controls.orglist.selectedData");
        assertEquals(2, picked.size());
        // The selection comes back resolved to names, Shanghai before Chengdu, not in the order
        // given.
        assertEquals("Shanghai", picked.get(0).get("name"));
        assertEquals("Chengdu", picked.get(1).get("name"));
        assertEquals(121L, ((Number) at(out, "view.returnData[0].primaryKeyValue")).longValue());
        assertEquals(true, at(out, "view.closed"));
    }

    // ----- the person picker -----

    @Test
    void personPickerShowsTheStartPageAndDepartmentPages() {
        // Opening at East sends initOrgId 110; bindData with empty text sends the start page, and
        // 100, 110 and -17 send department pages.
        Map<String, Object> out = user("initOrgId:'110'", "", ORGS + "," + USERS + "," + CONTACTS,
            event("userlist", "bindData", ""), event("userlist", "bindData", "100"), event("userlist", "bindData", "110"),
            event("userlist", "bindData", "-17"));
        List<Map<String, Object>> sent = sent(out, "userlist");
        assertEquals("110", at(sent.get(0), "data.initOrgId"));
        assertEquals("HOME", sent.get(1).get("type"));
        assertEquals("startPage", at(sent.get(1), "data.value.pageType"));
        assertEquals("Group", at(sent.get(1), "data.value.startPageOrg.org.name"));
        // The start page shows Group and department 111, Alice's Shanghai entry that is not part
        // time.
        assertEquals("111", at(sent.get(1), "data.value.startPageOrg.dpt.id"));
        // Of the two frequent contacts in CONTACTS, only Bob is listed.
        assertEquals("Bob", at(sent.get(1), "data.value.users[0].name"));
        assertEquals(1, ((List<?>) at(sent.get(1), "data.value.users")).size());
        // Group's page lists the unassigned-department entry third.
        assertEquals("未分配部门", at(sent.get(2), "data.value.orgs[2].name"));
        assertEquals("PAGE", sent.get(3).get("type"));
        assertEquals("Shanghai", at(sent.get(3), "data.value.orgs[0].name"));
        // East's page lists the child Shanghai, the member Dave with his position, and a hierarchy
        // whose second entry is East.
        assertEquals("Dave", at(sent.get(3), "data.value.users[0].name"));
        assertEquals("Director", at(sent.get(3), "data.value.users[0].position"));
        assertEquals("East", at(sent.get(3), "data.value.orgHierarchy[1].name"));
        // -17 gives the page of users without a department, here Carol.
        assertEquals("Carol", at(sent.get(4), "data.value.users[0].name"));
        // Without list metadata the order falls back to sortnumber then number.
        assertEquals("sortnumber,number", at(out, "view.cache.orderBy"));
    }

    @Test
    void personRangeAboveTheInLimitIsKeptAsAFilterAndListColumnsGiveTheOrder() {
        // List columns: position descending and number marked NotOrder, so only position enters
        // the order.
        String listMeta = "metadata:[{formmeta:{_Type_:'FormMetadata',Id:'68bde9ca00000eac',Items:[{_Type_:'BasedataFormAp',"
            + "Id:'r',ListMeta:{Items:[{_Type_:'ListColumnAp',Id:'c1',ListFieldId:'position',Order:'DESC'},"
            + "{_Type_:'ListColumnAp',Id:'c2',ListFieldId:'number',Order:'NotOrder'}]}}]}}]";
        // Two departments exceed inMaxSize 1, so the range is kept as a cached filter on
        // entryentity.dpt.
        Map<String, Object> out = run("userlistplugin", "{params:{orgList:[121,111]},seed:{" + listMeta
            + ",settings:{currUserId:1001,inMaxSize:1},data:{" + ORGS + "," + USERS + "}},actions:["
            + event("userlist", "bindData", "121") + "]}");
        assertTrue(((String) at(out, "view.cache.CACHE_FILTER_UserMobList")).contains("entryentity.dpt"));
        assertEquals("entryentity.position DESC", at(out, "view.cache.orderBy"));
        List<Map<String, Object>> users = at(out, "view.controls.userlist.sent[1].data.value.users");
        // Descending position puts Bob the Clerk before Alice the Adviser in Chengdu.
        assertEquals("Bob", users.get(0).get("name"));
        assertEquals("Alice", users.get(1).get("name"));
        // A filter on id = 0 matches no user, so the start page shows the no-person placeholder.
        Map<String, Object> empty = user("UserEditCustomFilter:'{\"property\":\"id\",\"cp\":\"=\",\"value\":0}'", "",
            ORGS + "," + USERS, event("userlist", "bindData", ""));
        assertEquals("暂无可选人员", at(empty, "view.controls.userlist.sent[1].data.value.startPageOrg.org.name"));
    }

    @Test
    void personSearchShowsTheDepartmentAsConfigured() {
        // alice holds the expected text of Alice's Shanghai department in each mode: subfullname
        // drops the top org Group_, and simplename gives Sh from dpt.
        String[] modes = {"subfullname", "fullname", "simplename", "name"};
        String[] alice = {"East_Shanghai", "Group_East_Shanghai", "Sh", "Shanghai"};
        for (int i = 0; i < modes.length; i++) {
            Map<String, Object> out = user("orgNameDisplayPro:'" + modes[i] + "'", "", ORGS + "," + USERS,
                event("userlist", "query", "a"));
            // Query a gives three hits, with Carol (sort number 1) first and no department, and
            // Alice (3) second with her Manager entry.
            List<Map<String, Object>> hits = at(out, "view.controls.userlist.searchResult");
            assertEquals("Carol", hits.get(0).get("name"));
            assertNull(hits.get(0).get("dpt"));
            // modes[i] names the failing mode in the assertion message.
            assertEquals(alice[i], hits.get(1).get("dpt"), modes[i]);
            assertEquals("Manager", hits.get(1).get("position"));
            assertEquals(3, hits.size());
        }
        Map<String, Object> none = user("", "", ORGS + "," + USERS, event("userlist", "query", "zz"));
        assertEquals(0, ((List<?>) at(none, "view.controls.userlist.searchResult")).size());
    }

    @Test
    void personsPickedInTheDropdownRaiseTheirFrequencyAndAreReturned() {
        // Picking 1002 and 1004 raises Bob's frequency from 2 to 3 and appends 1004 with 1. It
        // leaves contact 1 at 9 and the grid key untouched.
        Map<String, Object> out = user("", "", ORGS + "," + USERS + "," + CONTACTS,
            event("userlist", "dndSelectClosed", "[1002, 1004]"), "{do:'endSelect',key:'userlist',rows:[1002,1004]}");
        String setting = at(out, "saved.user_setting[0].setting");
        assertEquals("{\"__useruistate__\":{\"userList\":{\"frequentContacts\":[{\"id\":\"1002\",\"frequency\":3},"
            + "{\"id\":\"1\",\"frequency\":9},{\"id\":\"1004\",\"frequency\":1}]},\"grid\":\"x\"}}", setting);
        List<Map<String, Object>> picked = at(out, "view.controls.userlist.selectedData");
        assertEquals("Bob", picked.get(0).get("name"));
        // Bob's resolved entry here carries no department.
        assertNull(picked.get(0).get("dpt"));
        assertEquals(2, ((List<?>) at(out, "view.returnData")).size());
        // User 7 has no saved setting and the parent is pur_mob, so a new setting is saved under
        // pur_mob.FormSetting holding only 1003 with frequency 1.
        Map<String, Object> fresh = run("userlistplugin", "{parent:{formId:'pur_mob'},seed:{settings:{currUserId:7},data:{"
            + USERS + "}},actions:[" + event("userlist", "dndSelectClosed", "[1003]") + "]}");
        assertEquals("pur_mob.FormSetting", at(fresh, "saved.user_setting[0].key"));
        assertEquals("{\"__useruistate__\":{\"userList\":{\"frequentContacts\":[{\"id\":\"1003\",\"frequency\":1}]}}}",
            at(fresh, "saved.user_setting[0].setting"));
    }
}
