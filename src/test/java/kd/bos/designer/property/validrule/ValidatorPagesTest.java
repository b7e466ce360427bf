/*
 * Drives the rule editor's validator pages through example.Run, each fed serialized entity
 * metadata and a script of user actions. The pages are entry-field uniqueness, regex and
 * group-field uniqueness, plus the regex page's field-tree search. run returns the resulting view
 * state as nested maps, and at reads one value from it by a dotted path with list indexes. The
 * regex page takes its metadata directly as MetaContext. The group page gets an empty MetaContext
 * and reads its fields from the cache of a parent page posing as the designer.
 */
package kd.bos.designer.property.validrule;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The validator pages and the field-tree search, opened as the rule editor embeds them. */
class ValidatorPagesTest {
    /**
     * One bill entity bd_demo (Id E1) holds plain text fields billno and remark, a multi-language
     * title, a base-data customer and an entry entity. The entry's only field, note, hangs under
     * e1 rather than E1, and each page's tree is checked for which of these kinds it keeps.
     */
    static final String ITEMS = "[[{_Type_:'BillEntity',Id:'E1',Key:'bd_demo',Name:'Demo'},"
        + "{_Type_:'TextField',Id:'f1',Key:'billno',Name:'Number',ParentId:'E1'},"
        + "{_Type_:'TextField',Id:'f2',Key:'remark',Name:'Remark',ParentId:'E1'},"
        + "{_Type_:'MuliLangTextField',Id:'f5',Key:'title',Name:'Title',ParentId:'E1'},"
        + "{_Type_:'BasedataField',Id:'f6',Key:'customer',Name:'Customer',ParentId:'E1'},"
        + "{_Type_:'EntryEntity',Id:'e1',Key:'entry',Name:'Lines',ParentId:'E1'},"
        + "{_Type_:'TextField',Id:'f4',Key:'note',Name:'Note',ParentId:'e1'}]]";

    /**
     * The parameter is the rule being edited, and actions is a comma-joined list spliced between
     * the brackets, so an empty string opens the page with no actions.
     */
    private static Map<String, Object> regex(String parameter, String actions) {
        return run("regexvalidateoptplugin", "{params:{MetaContext:" + ITEMS + ",Parameter:" + parameter + "},actions:[" + actions + "]}");
    }

    @Test
    void entryFieldUniqueShowsTheFieldsWithoutMultiLanguageText() {
        Map<String, Object> out = run("entryfielduniqueplugin", "{params:{MetaContext:" + ITEMS + "}}");
        List<Map<String, Object>> top = at(out, "view.controls.FFieldTree.nodes[0].children");
        // The top level keeps billno, remark, customer and entry, so the multi-language title is
        // dropped here; note sits one level deeper under entry, which is why it is found in the
        // cached tree instead.
        assertEquals(List.of("billno", "remark", "customer", "entry"), top.stream().map(n -> n.get("id")).toList());
        assertEquals(true, ((String) at(out, "view.cache.FFieldTree")).contains("\"note\""));
    }

    @Test
    void regexRestoresItsFieldsAndReturnsTheEditedRule() {
        // The restored rule names note and gone; only note matches a field, and it is unchecked
        // before remark and billno are checked in that order.
        Map<String, Object> out = regex("{_Type_:'RegexValidation',Id:'r2',Fields:[{Id:'note'},{Id:'gone'}],ValidateType:'cust',"
            + "IgnoreBlank:true,Message:'Wrong'}", "{do:'treeNodeCheck',key:'ffieldtree',node:'note',checked:false},"
            + "{do:'treeNodeCheck',key:'ffieldtree',node:'remark',checked:true},{do:'treeNodeCheck',key:'ffieldtree',node:'billno',checked:true},"
            + "{do:'setValue',key:'fregex',value:'^[A-Z]+$'},{do:'setValue',key:'message',value:null},{do:'click',key:'btnok'}");
        // The selection keeps check order, remark before billno, and is cached as a JSON array of
        // keys.
        assertEquals("[\"remark\",\"billno\"]", at(out, "view.cache.selectedfieldids"));
        // Selected items are labelled as the field name followed by its key in brackets.
        assertEquals("Remark(remark)", at(out, "view.controls.selectedfields.items[0].text"));
        assertEquals(List.of("remark", "billno"), at(out, "view.controls.ffieldtree.checked"));
        assertEquals("^[A-Z]+$", at(out, "view.returnData.regex"));
        assertEquals(true, at(out, "view.returnData.ignoreBlank"));
        assertEquals(List.of(Map.of("id", "remark"), Map.of("id", "billno")), at(out, "view.returnData.fields"));
        // Setting message to null leaves the returned message without zh_CN text instead of
        // keeping the restored Wrong.
        assertNull(at(out, "view.returnData.message.zh_CN"));
        // Editing the pattern field issues a client call naming validatorEncoding with the fregex
        // key.
        assertEquals(List.of("validatorEncoding", Map.of("key", "fregex")), at(out, "view.clientCalls[0].args"));
    }

    @Test
    void regexTreeHoldsTextFieldsOnlyAndRestoredFieldsAreCheckedAndExpanded() {
        Map<String, Object> out = regex("{Fields:[{Id:'note'}]}", "");
        List<Map<String, Object>> top = at(out, "view.controls.ffieldtree.nodes[0].children");
        // Unlike the entry-field page, this tree keeps the multi-language title and drops the
        // base-data customer.
        assertEquals(List.of("billno", "remark", "title", "entry"), top.stream().map(n -> n.get("id")).toList());
        assertEquals(List.of("note"), at(out, "view.controls.ffieldtree.checked"));
        // The tree is expanded at the entity key, and a parameter without ValidateType starts on
        // cust.
        assertEquals("bd_demo", at(out, "view.controls.ffieldtree.expanded"));
        assertEquals("cust", at(out, "view.model.validatetype"));
    }

    @Test
    void regexChecksRefuseMixedEntitiesNoFieldAndACustomTypeWithoutPattern() {
        // Three OK clicks happen. The first has billno restored and note checked in cust mode with
        // no pattern. The second follows removing the selection and switching to email. The third
        // follows checking and removing note, setting a pattern and choosing cust.
        Map<String, Object> out = regex("{Fields:[{Id:'billno'}],ValidateType:'cust'}",
            "{do:'treeNodeCheck',key:'ffieldtree',node:'note',checked:true},{do:'click',key:'btnok'},"
            + "{do:'removeSelected',key:'selectedfields'},{do:'setValue',key:'validatetype',value:'email'},{do:'click',key:'btnok'},"
            + "{do:'treeNodeCheck',key:'ffieldtree',node:'note',checked:true},{do:'removeSelected',key:'selectedfields',value:'note'},"
            + "{do:'setValue',key:'FRegex',value:'x+'},{do:'setValue',key:'validatetype',value:'cust'},{do:'click',key:'btnok'}");
        // Both complaints of the first click, fields from two entities and the missing pattern,
        // are joined into one message.
        assertEquals("请拆分配置多个校验器，每个校验器一次只能检查单个实体上的字段。请填写正则表达式。", at(out, "view.messages[0].text"));
        // The second and third clicks are refused because no field is selected, even once a
        // pattern is set.
        assertEquals("字段不能为空", at(out, "view.messages[1].text"));
        assertEquals("字段不能为空", at(out, "view.messages[2].text"));
        assertEquals(List.of(), at(out, "view.controls.ffieldtree.checked"));
        assertEquals(false, at(out, "view.returned"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchFocusesTheMatchesInTurnAndTipsWhenNoneMatch() {
        // Two searches for no move the focus from the first match, billno, to note.
        Map<String, Object> out = regex("{}", "{do:'search',key:'searchap',text:'no'},{do:'search',key:'searchap',text:'no'}");
        assertEquals("note", at(out, "view.controls.ffieldtree.focus"));
        out = regex("{}", "{do:'search',key:'searchap',text:'no'},{do:'search',key:'searchap',text:'no'},"
            + "{do:'search',key:'searchap',text:'no'},{do:'search',key:'searchap',text:'zz'},{do:'search',key:'searchap',text:'zz'}");
        // A third identical search wraps back to billno; searches for zz match nothing, leave the
        // focus there and each add the same no-match tip.
        assertEquals("billno", at(out, "view.controls.ffieldtree.focus"));
        assertEquals(List.of("已完成搜索，没有找到搜索项", "已完成搜索，没有找到搜索项"),
            ((List<Map<String, Object>>) at(out, "view.messages")).stream().map(m -> m.get("text")).toList());
    }

    /**
     * ITEMS.substring strips the outer bracket pair, leaving one list whose only closing bracket
     * the replace turns into a DateRangeField period and a BasedataPropField custname before
     * closing it again.
     */
    private static final String DESIGNER = "parent:{formId:'designer',pageId:'designer1',params:{designerPageId:'designer1'},"
        + "cache:{PropEventArgs:{itemId:'E1',entitymeta:" + ITEMS.substring(1, ITEMS.length() - 1).replace("]", ",{_Type_:'DateRangeField',"
        + "Id:'f8',Key:'period',Name:'Period',ParentId:'E1'},{_Type_:'BasedataPropField',Id:'f9',Key:'custname',ParentId:'E1'}]") + "}}}";

    private static Map<String, Object> grp(String parameter, String actions) {
        // MetaContext is the empty [[]], so the tree fields have to come from the DESIGNER parent
        // cache.
        return run("grpfieldsuniqueoptplugin", "{" + DESIGNER + ",params:{MetaContext:[[]],Parameter:" + parameter + "},actions:["
            + actions + "]}");
    }

    @Test
    void groupUniqueKeepsTheFieldsInSelectionOrderAndReturnsTheFlagsAndPrompt() {
        Map<String, Object> out = grp("{_Type_:'GrpfieldsuniqueValidation',Id:'r1',Fields:[{Id:'customer'}],IsCheckEmptyValue:true,"
            + "CustomPromp:'Already used'}", "{do:'treeNodeCheck',key:'ffieldtree',node:'billno',checked:true},"
            + "{do:'setValue',key:'ischeckallentity',value:true},{do:'click',key:'btnok'}");
        assertEquals(List.of(Map.of("id", "customer"), Map.of("id", "billno")), at(out, "view.returnData.fields"));
        // CustomPromp comes back as localized text under zh_CN, beside the two flags.
        assertEquals("Already used", at(out, "view.returnData.customPromp.zh_CN"));
        assertEquals(true, at(out, "view.returnData.isCheckEmptyValue"));
        assertEquals(true, at(out, "view.returnData.isCheckAllEntity"));
        assertEquals("Number(billno)", at(out, "view.controls.selectedfields.items[1].text"));
    }

    @Test
    void groupUniqueTreeLeavesOutRangeAndPropertyFieldsAndRefusesAnEmptySelection() {
        Map<String, Object> out = grp("{Fields:[{Id:'note'}]}", "{do:'removeSelected',key:'selectedfields',value:'note'},{do:'click',key:'btnok'}");
        List<Map<String, Object>> top = at(out, "view.controls.ffieldtree.nodes[0].children");
        // period and custname are left out, while title and customer are both kept.
        assertEquals(List.of("billno", "remark", "title", "customer", "entry"), top.stream().map(n -> n.get("id")).toList());
        assertEquals("bd_demo", at(out, "view.controls.ffieldtree.expanded"));
        assertEquals("字段不能为空", at(out, "view.messages[0].text"));
        assertEquals(List.of(), at(out, "view.controls.ffieldtree.checked"));
        assertEquals(true, ((String) at(out, "view.cache.fieldtree")).contains("\"parentid\":\"bd_demo\""));
    }
}
