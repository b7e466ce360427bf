/*
 * Runs the metadata diff form on two versions of one bill built by dym. The versions differ in the
 * remark field's English name, and each has one field the other lacks. The tests read the compare
 * tree, the property grid, the cached state and the compare page address. Tests vary only the
 * parameters and actions passed to diff, while rows and tree flatten the grid and the tree into
 * strings so whole outcomes compare as lists.
 */
package kd.bos.designer.meta.log;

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
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.util.VersionManageUtil;

/** The diff view: the compare tree, its filters, search, property rows, compare page, DCS pull and push. */
class MetaDataDiffTest {
    /** Bill B1 with its field remark (named in two languages) and one field of its own. */
    static String dym(String enName, String ownKey) {
        // Parsing and re-serialising turns the relaxed JSON into strict JSON text. ownKey serves
        // as the extra field's id, key and name.
        return JSON.parseObject("{formmeta:{_Type_:'FormMetadata',Id:'B1',Key:'demo_bill',Name:'Demo',EntityId:'B1',Items:["
            + "{_Type_:'BillFormAp',Id:'B1',Key:'demo_bill'},{_Type_:'FieldAp',Id:'T1',Key:'remark',Name:{zh_CN:'备注',en_US:'" + enName
            + "'},ParentId:'B1'},{_Type_:'FieldAp',Id:'" + ownKey + "',Key:'" + ownKey + "',Name:'" + ownKey + "',ParentId:'B1'}]},"
            + "entitymeta:{_Type_:'EntityMetadata',Id:'B1',Items:[{_Type_:'BillEntity',Id:'B1',Key:'demo_bill'}]}}").toJSONString();
    }

    /**
     * The English name of remark goes from Remark to Note; amount exists only in LAST and qty only
     * in BASE.
     */
    private static final String LAST = dym("Remark", "amount");
    private static final String BASE = dym("Note", "qty");

    static String script(String params, String actions) {
        // An ordered object keeps params, seed and actions in that order.
        JSONObject script = new JSONObject(true);
        // The defaults are commit ids 1 and 2, bill B1 and app app1. params is spliced in as JSON
        // text, and putIfAbsent lets a test supply its own versions.
        JSONObject p = JSON.parseObject("{oldCommitId:'1',newCommitId:'2',id:'B1',bizappid:'app1'," + params + "}");
        p.putIfAbsent("lastDym", LAST);
        p.putIfAbsent("baseDym", BASE);
        script.put("params", p);
        script.put("seed", JSON.parseObject("{settings:{currUserId:7,accountSession:true,accountId:'acct1'}}"));
        // Empty actions give an empty action list.
        script.put("actions", JSON.parseArray("[" + actions + "]"));
        return script.toJSONString();
    }

    static Map<String, Object> diff(String params, String actions) {
        return run("bos_devp_metadatadiff", script(params, actions));
    }

    /** The rows of the property grid as "element|property|current|target", with the element's colour. */
    static List<String> rows(Map<String, Object> out) {
        List<String> rows = new ArrayList<>();
        List<Map<String, Object>> grid = at(out, "view.model.entryentity");
        for (int i = 0; i < grid.size(); i++) {
            Map<String, Object> r = grid.get(i);
            // A missing value prints as null, e.g. amount(amount)|Key|amount|null|#1BA854.
            rows.add(r.get("elementname") + "|" + r.get("propertyname") + "|" + r.get("current") + "|" + r.get("target") + "|"
                + at(out, "view.controls.entryentity.cellStyles.elementname#" + i));
        }
        return rows;
    }

    /** Texts of the shown tree from the root down, each with its colour. */
    @SuppressWarnings("unchecked")
    static List<String> tree(Map<String, Object> out) {
        List<String> texts = new ArrayList<>();
        walk(((List<Map<String, Object>>) at(out, "view.controls.treeviewap.nodes")).get(0), "", texts);
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static void walk(Map<String, Object> node, String indent, List<String> texts) {
        // Walks depth first, each level one space deeper, with the colour after a space when the
        // node has one.
        texts.add(indent + node.get("text") + (node.get("color") == null ? "" : " " + node.get("color")));
        for (Map<String, Object> c : node.get("children") == null ? List.<Map<String, Object>>of() : (List<Map<String, Object>>) node.get("children")) {
            walk(c, indent + " ", texts);
        }
    }

    @Test
    void theTreeShowsTheChangedElementsByColourAndTheGridTheirRows() {
        Map<String, Object> out = diff("", "");
        // The remark change, amount and qty each get their own colour. The add filter below keeps
        // only amount.
        assertEquals(List.of("Demo", " FormMetadata", "  demo_bill", "   备注(remark) #FF991C", "   amount(amount) #1BA854",
            "   qty(qty) #FB2323"), tree(out));
        assertEquals(List.of("备注(remark)|Name（en_US）|Remark|Note|#FF991C", "amount(amount)||||#1BA854", "qty(qty)||||#FB2323"),
            rows(out));
        // diffIds lists the changed elements as formmeta:id.
        assertEquals("[\"formmeta:T1\",\"formmeta:amount\",\"formmeta:qty\"]", at(out, "view.cache.diffIds"));
        assertEquals(List.of("demo_bill", "1"), List.of(at(out, "view.cache.number"), at(out, "view.cache.currentStatus")));
        assertEquals(List.of(false, false, false, false), List.of(at(out, "view.visible.pull"), at(out, "view.visible.push"),
            at(out, "view.visible.unfold"), at(out, "view.visible.unfoldvector")));
        assertEquals(List.of(""), at(out, "view.controls.treeviewap.checked"));
    }

    @Test
    void aBrokenVersionShowsOnlyTheComparePageAndBlocksPullWhenAnElementHasNoType() {
        // Text that is not JSON hides the tree panel and leaves only the compare tab.
        Map<String, Object> broken = diff("lastDym:'not json'", "");
        assertEquals("当前元数据文件异常，无法展示比较内容，请检查元数据一致性。", at(broken, "view.messages[0].text"));
        assertEquals(false, at(broken, "view.visible.flexpanelap"));
        assertEquals("compare", at(broken, "view.controls.tabap.activeTab"));
        assertTrue(((String) at(broken, "view.controls.iframeap.src")).startsWith("devtools/built-compare/gitResolve.html?uuid#test"));
        JSONObject untyped = JSON.parseObject(LAST);
        // Removes the type from Items[2], the amount field, so the DCS pull finds an untyped
        // element and refuses.
        untyped.getJSONObject("formmeta").getJSONArray("Items").getJSONObject(2).remove("_Type_");
        // toJSONString quotes the text as a JSON string so it can be spliced into params.
        Map<String, Object> blank = diff("mode:'dcs',operateBtn:'pull',lastDym:" + JSON.toJSONString(untyped.toJSONString()),
            "{do:'click',key:'pull'}");
        assertEquals("true", at(blank, "view.cache.metaTypeBlank"));
        assertEquals("当前元数据ID不一致，无法拉取，请检查元数据一致性。", at(blank, "view.messages[1].text"));
    }

    @Test
    void theFullTreeTheTypeFilterAndCollapseRedrawTheTree() {
        // With showdiff off the whole tree is drawn, so the EntityMetadata branch appears at
        // positions 6 and 7.
        Map<String, Object> all = diff("", "{do:'setValue',key:'showdiff',value:false}");
        assertEquals(List.of(" EntityMetadata", "  demo_bill"), tree(all).subList(6, 8));
        assertEquals("1", at(all, "view.cache.isChange"));
        // The add filter keeps only amount, the field that LAST alone has.
        Map<String, Object> added = diff("", "{do:'setValue',key:'combofield',value:'add'}");
        assertEquals(List.of("Demo", " FormMetadata", "  demo_bill", "   amount(amount) #1BA854"), tree(added));
        // Collapsing by vector and then reapplying the filter shows the unfold buttons and sets
        // status 0, while the root stays open. A plain collapse closes the root.
        Map<String, Object> folded = diff("", "{do:'click',key:'collapsevector'},{do:'setValue',key:'combofield',value:'all'}");
        assertEquals(List.of(true, true, false, false), List.of(at(folded, "view.visible.unfold"), at(folded, "view.visible.unfoldvector"),
            at(folded, "view.visible.collapse"), at(folded, "view.visible.collapsevector")));
        assertEquals("0", at(folded, "view.cache.currentStatus"));
        assertEquals(true, at(folded, "view.controls.treeviewap.nodes[0].isOpened"));
        Map<String, Object> closed = diff("", "{do:'click',key:'collapse'}");
        assertEquals(false, at(closed, "view.controls.treeviewap.nodes[0].isOpened"));
    }

    @Test
    void searchFocusesTheMatchesInTurnAndTellsWhenThereIsNone() {
        // The text (a matches only amount(amount), so repeated searches keep focusing it.
        String enter = "{do:'search',key:'searchap',text:'(a'}";
        assertEquals("formmeta:amount", at(diff("", enter), "view.controls.treeviewap.focus"));
        assertEquals("formmeta:amount", at(diff("", enter + "," + enter + "," + enter), "view.controls.treeviewap.focus"));
        // Each search without a match adds a message, and the second one says nothing was found.
        Map<String, Object> none = diff("", "{do:'search',key:'searchap',text:'zzz'},{do:'search',key:'searchap',text:'zzz'}");
        assertEquals(2, ((List<?>) at(none, "view.messages")).size());
        assertEquals("已完成搜索，没有找到搜索项", at(none, "view.messages[1].text"));
    }

    @Test
    void aClickedNodeShowsItsPropertiesOrItsChangedChildren() {
        // A changed element shows its own property rows.
        assertEquals(List.of("备注(remark)|Name（en_US）|Remark|Note|#FF991C"), rows(diff("", "{do:'treeNodeClick',key:'treeviewap',"
            + "node:'formmeta:T1'}")));
        // The added field gives five rows, with null where BASE has no value. An unknown node
        // leaves the default grid.
        List<String> added = rows(diff("", "{do:'treeNodeClick',key:'treeviewap',node:'formmeta:amount'}"));
        assertEquals(5, added.size());
        assertTrue(added.contains("amount(amount)|Key|amount|null|#1BA854"));
        assertEquals(rows(diff("", "")), rows(diff("", "{do:'treeNodeClick',key:'treeviewap',node:'nowhere'}")));
    }

    @Test
    void theComparePageGetsBothVersionsAndTheNumberEvenWhenShownAlone() {
        Map<String, Object> out = diff("", "{do:'tabSelect',key:'tabap',tab:'compare'}");
        // Takes the page id out of the address so the rest can be compared whole. Both versions
        // are compressed and encoded, and filepath joins /number.dym with the two commit ids.
        String pageId = at(out, "view.controls.iframeap.src").toString().replaceAll(".*pageid#([^&]*)&.*", "$1");
        assertEquals("devtools/built-compare/gitResolve.html?uuid#test&pageid#" + pageId + "&projecturl#"
            + Encrypters.encode(VersionManageUtil.compress(LAST)) + "&gitrepository#" + Encrypters.encode(VersionManageUtil.compress(BASE))
            + "&personalgitrepository#&filepath#/demo_bill.dym$$1$$2&id#B1&bizappid#app1&type#log&issave#false&kdcdc#acct1",
            at(out, "view.controls.iframeap.src"));
        // With the tree hidden, the given number is used without .dym and old commit 0 appears in
        // filepath. No name is cached.
        Map<String, Object> alone = diff("isNotShowTree:'true',number:'demo_bill',oldCommitId:'0'", "");
        assertTrue(((String) at(alone, "view.controls.iframeap.src")).contains("&filepath#/demo_bill$$0$$2&"));
        assertNull(at(alone, "view.cache.name"));
        // With an empty LAST and a filePath parameter, that path is used in filepath.
        Map<String, Object> noNumber = diff("lastDym:'',filePath:'/f/x.dym'", "");
        assertTrue(((String) at(noNumber, "view.controls.iframeap.src")).contains("&filepath#/f/x.dym$$1$$2&"));
    }
}
