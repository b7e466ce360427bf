/*
 * Drives the precondition editor, the value or display field picker and the trigger field picker
 * through the run harness. Each test passes a form id and a script of params, seed data, a parent
 * page and user actions, then reads the resulting view through at paths. The tests share ENTITY, a
 * bill entity whose basedata fields point at the CUSTOMER entity supplied as seed metadata, and
 * DESIGNER, a parent designer page that caches the same entity. The assertions cover which tree
 * nodes are offered, the returned rule or field data, the validation messages and the visibility
 * and enable flags.
 */
package kd.bos.designer.property.formruleactiontypes;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The condition editor on its own, the value or display field picker and the trigger fields. */
@SuppressWarnings("unchecked")
class ConditionEditorsTest {
    /**
     * ParentId builds the tree: f1 to f4 and entry e1 sit under header E1, e1 holds f5, f6, f8 and
     * sub-entry s1, and s1 holds f7; customer and material both point at C1.
     */
    private static final String ENTITY = "[{_Type_:'BillEntity',Id:'E1',Key:'bd_demo',Name:'Demo'},"
        + "{_Type_:'DecimalField',Id:'f1',Key:'qty',Name:'Quantity',ParentId:'E1'},"
        + "{_Type_:'BasedataField',Id:'f2',Key:'customer',Name:'Customer',ParentId:'E1',BaseEntityId:'C1'},"
        + "{_Type_:'BasedataPropField',Id:'f3',Key:'custname',Name:'Customer name',ParentId:'E1'},"
        + "{_Type_:'MuliLangTextField',Id:'f4',Key:'title',Name:'Title',ParentId:'E1'},"
        + "{_Type_:'EntryEntity',Id:'e1',Key:'entry',Name:'Lines',ParentId:'E1'},{_Type_:'TextField',Id:'f5',Key:'note',Name:'Note',ParentId:'e1'},"
        + "{_Type_:'DecimalField',Id:'f6',Key:'price',Name:'Price',ParentId:'e1'},"
        + "{_Type_:'BasedataField',Id:'f8',Key:'material',Name:'Material',ParentId:'e1',BaseEntityId:'C1'},{_Type_:'SubEntryEntity',Id:'s1',Key:'sub',Name:'Details',ParentId:'e1'},"
        + "{_Type_:'TextField',Id:'f7',Key:'lot',Name:'Lot',ParentId:'s1'}]";
    /**
     * The entitymeta Id C1 matches BaseEntityId on customer and material, so node paths such as
     * customer.name and material.name reach its single text field name.
     */
    private static final String CUSTOMER = "metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'C1',Key:'bd_customer',Items:["
        + "{_Type_:'BaseEntity',Id:'C1',Key:'bd_customer',Name:'Customer'},{_Type_:'TextField',Id:'c1',Key:'name',Name:'Name',ParentId:'C1'}]}}]";
    /**
     * The parent cache carries PropEventArgs with itemId E1 and the ENTITY list, for tests that
     * open an editor from a designer page.
     */
    private static final String DESIGNER = "parent:{formId:'designer',pageId:'designer1',params:{designerPageId:'designer1'},"
        + "cache:{PropEventArgs:{itemId:'E1',entitymeta:" + ENTITY + "}}}";

    /**
     * The params fragment is spliced in after a comma, so pass key:value pairs or an empty string;
     * the seed always adds CUSTOMER and a single function type LEN.
     */
    private static Map<String, Object> condition(String params, String actions) {
        return run("ide_preconditiondesign", "{params:{metaType:'entitymeta',context:[" + ENTITY + ",[{_Type_:'BillEntity',Id:'E1'}]],"
            + params + "},seed:{" + CUSTOMER + ",settings:{functionTypes:[{name:'LEN'}]}},actions:[" + actions + "]}");
    }

    @Test
    void conditionInsertsOperatorsFieldsAndFunctionsAndReturnsTheRule() {
        // The stored condition is qty > 10, and the clicks append and, the customer.name node,
        // equal and the LEN(qty) text returned by the function dialog; the search for Na then runs
        // before ok.
        Map<String, Object> out = condition("ruleFormId:'ide_clientrules',value:{RuleDescription:'Big',RuleCondition:'qty > 10'}",
            "{do:'click',key:'and'},{do:'treeNodeClick',key:'TreeViewAp',node:'customer.name'},{do:'click',key:'equal'},"
            + "{do:'click',key:'btnfunction'},{do:'returnFromChild',form:'ide_funcsetting',data:'LEN(qty)'},{do:'search',key:'searchap',text:'Na'},"
            + "{do:'click',key:'btnok'}");
        // Of the header items, only qty and customer are offered at the top level here; custname,
        // title and entry are absent.
        List<Map<String, Object>> top = at(out, "view.controls.TreeViewAp.nodes[0].children");
        assertEquals(List.of("qty", "customer"), top.stream().map(n -> n.get("id")).toList());
        // The property path customer.name is written into the condition as customer_name.
        assertEquals("qty > 10 and customer_name = LEN(qty)", at(out, "view.returnData.RuleCondition"));
        // The translated form swaps each field key for its Name, including inside the function
        // call, so qty becomes Quantity in both places.
        assertEquals("Quantity > 10 and customer_name = LEN(Quantity)", at(out, "view.returnData.RuleTransExpr"));
        assertEquals("Big", at(out, "view.returnData.RuleDescription"));
        assertEquals("PreCondition", at(out, "view.returnData._Type_"));
        // The search text Na leaves the tree focus on the customer.name node.
        assertEquals("customer.name", at(out, "view.controls.TreeViewAp.focus"));
        // Each seeded function type is passed to the function dialog as its JSON inside
        // FunctionType tags, wrapped in FunctionTypes.
        assertEquals("<FunctionTypes><FunctionType>{\"name\":\"LEN\"}</FunctionType></FunctionTypes>", at(out, "view.shownForms[0].params.funcs"));
        // In this setup the function button's visibility is never set, unlike the Card and List
        // cases, where it is set to false.
        assertNull(at(out, "view.visible.btnfunction"));
    }

    @Test
    void conditionOkRefusesAMissingDescriptionBlankTextAndABadTranslation() {
        // Five ok clicks run against different states: empty, an incomplete expression with and
        // without a description, blank text, and finally valid text with the description cleared
        // again.
        Map<String, Object> out = condition("isLock:'true',triggerContainer:'Card'", "{do:'click',key:'btnok'},"
            + "{do:'setValue',key:'textareafield',value:'qty >'},{do:'click',key:'btnok'},{do:'setValue',key:'conditiondescript',value:'d'},"
            + "{do:'click',key:'btnok'},{do:'setValue',key:'textareafield',value:' \\n '},{do:'click',key:'btnok'},"
            + "{do:'setValue',key:'textareafield',value:'qty >  1\\n'},{do:'setValue',key:'conditiondescript',value:''},{do:'click',key:'btnok'}");
        // The messages arrive in this order and no others appear, although only the last of the
        // five clicks succeeds.
        assertEquals(List.of("条件描述不能为空。", "表达式配置有误，请调整。", "表达式不能为空。"),
            ((List<Map<String, Object>>) at(out, "view.messages")).stream().map(m -> m.get("text")).toList());
        // With isLock and the Card trigger container, ok is reported disabled and the function
        // button hidden, but the harness still processes the clicks.
        assertEquals(false, at(out, "view.enable.btnok"));
        assertEquals(false, at(out, "view.visible.btnfunction"));
        // The returned condition has its whitespace collapsed and trimmed, so qty >  1 followed by
        // a newline becomes qty > 1.
        assertEquals("qty > 1", at(out, "view.returnData.RuleCondition"));
        // With the description left empty, the translated text fills it with its original spacing
        // and trailing newline kept.
        assertEquals("Quantity >  1\n", at(out, "view.returnData.RuleDescription"));
        assertEquals(true, at(out, "view.closed"));
        // Clicking ok with no params and no edits closes the page without returning data.
        out = condition("", "{do:'click',key:'btnok'}");
        assertEquals(true, at(out, "view.closed"));
        assertEquals(false, at(out, "view.returned"));
    }

    @Test
    void mustInputConditionReturnsTheUpdateEventsOfItsFieldsWithTheProperty() {
        // Editing MustInputCondition for f5, an entry field, with the condition given as a JSON
        // string; the clicks add and material > price, where entry is clicked first to reach the
        // entry's fields.
        Map<String, Object> out = run("ide_preconditiondesign", "{" + DESIGNER + ",params:{metaType:'entitymeta',propertyName:'MustInputCondition',"
            + "itemId:'f5',bdFieldClickAble:true,context:[" + ENTITY + ",[{_Type_:'TextField',Id:'f5'}]],"
            + "value:'{\"RuleDescription\":\"d\",\"RuleCondition\":\"qty > 1\"}'},seed:{" + CUSTOMER + "},actions:["
            + "{do:'click',key:'and'},{do:'treeNodeClick',key:'TreeViewAp',node:'entry'},{do:'treeNodeClick',key:'TreeViewAp',node:'material'},"
            + "{do:'click',key:'greater'},{do:'treeNodeClick',key:'TreeViewAp',node:'price'},{do:'click',key:'btnok'}]}");
        List<Map<String, Object>> top = at(out, "view.controls.TreeViewAp.nodes[0].children");
        // Because the item lies in the entry, the entry node now joins the top level.
        assertEquals(List.of("qty", "customer", "entry"), top.stream().map(n -> n.get("id")).toList());
        // The text area carries a hover tip.
        assertEquals("hover", at(out, "view.controls.textareafield.tips[0].triggerType"));
        List<Map<String, Object>> result = at(out, "view.returnData");
        assertEquals("qty > 1 and material > price", ((Map<String, Object>) result.get(3).get("value")).get("RuleCondition"));
        // The result is a list: one FireUpdEvt entry per field used, in the order f1, f6, f8
        // rather than the order qty, material, price of the condition, then the edited property
        // for f5 last.
        assertEquals(List.of("f1", "f6", "f8", "f5"), result.stream().map(m -> m.get("itemId")).toList());
        assertEquals("FireUpdEvt", result.get(0).get("propertyName"));
        assertEquals("MustInputCondition", result.get(3).get("propertyName"));
        // With an empty RuleCondition, ok returns a single map that names the item f1 and carries
        // no value.
        out = run("ide_preconditiondesign", "{" + DESIGNER + ",params:{metaType:'entitymeta',propertyName:'MustInputCondition',itemId:'f1',context:["
            + ENTITY + ",[{_Type_:'DecimalField',Id:'f1'}]],value:'{\"RuleDescription\":\"d\",\"RuleCondition\":\"\"}'},"
            + "actions:[{do:'click',key:'btnok'}]}");
        assertNull(at(out, "view.returnData.value"));
        assertEquals("f1", at(out, "view.returnData.itemId"));
    }

    @Test
    void billListConditionShowsTheGridColumns() {
        // A bill list condition uses a form-metadata context: the grid g1 has two list columns,
        // and the tree offers their ListFieldIds rather than the column keys.
        Map<String, Object> out = run("ide_preconditiondesign", "{params:{triggerContainer:'BillList',metaType:'formmeta',"
            + "ruleFormId:'ide_billlistclientrules',isCustomDesign:'true',controlId:'g1',context:[[{_Type_:'ListFormAp',Id:'L1',Key:'demo_list'},"
            + "{_Type_:'ListGridViewAp',Id:'g1',Key:'gridview',ParentId:'L1'},{_Type_:'ListColumnAp',Id:'c1',Key:'col_no',Name:'Number',"
            + "ListFieldId:'billno',ParentId:'g1'},{_Type_:'ListColumnAp',Id:'c2',Key:'col_qty',Name:'Qty',ListFieldId:'qty',ParentId:'g1'}]]},"
            + "actions:[{do:'treeNodeClick',key:'TreeViewAp',node:'qty'}]}");
        assertEquals(List.of("billno", "qty"), ((List<Map<String, Object>>) at(out, "view.controls.TreeViewAp.nodes[0].children"))
            .stream().map(n -> n.get("id")).toList());
        // Clicking the qty node puts the column's Name, Qty, into ftranexpr.
        assertEquals("Qty", at(out, "view.model.ftranexpr"));
        // Without a context, opening shows the data-empty message first.
        out = run("ide_preconditiondesign", "{params:{value:{RuleCondition:'x'}}}");
        assertEquals("数据为空，请重试。", at(out, "view.messages[0].text"));
    }

    @Test
    void billListCardConditionDoesNotInsertANestedPanelOfItsRow() {
        // The card row panel rp holds the panel outer, which holds inner, which holds a column.
        Map<String, Object> out = run("ide_preconditiondesign", "{params:{triggerContainer:'BillList',metaType:'formmeta',bdFieldClickAble:true,"
            + "ruleFormId:'ide_billlistclientrules',isCustomDesign:'true',controlId:'rp',context:[[{_Type_:'ListFormAp',Id:'L1',Key:'demo_list'},"
            + "{_Type_:'ListCardViewAp',Id:'cv',Key:'cardview',ParentId:'L1'},{_Type_:'CardRowPanelAp',Id:'rp',Key:'rowpanel',ParentId:'cv'},"
            + "{_Type_:'FlexPanelAp',Id:'p1',Key:'outer',Name:'Outer',ParentId:'rp'},{_Type_:'FlexPanelAp',Id:'p2',Key:'inner',Name:'Inner',ParentId:'p1'},"
            + "{_Type_:'ListColumnAp',Id:'c1',Key:'col_no',Name:'Number',ListFieldId:'billno',ParentId:'p2'}]]},"
            + "actions:[{do:'treeNodeClick',key:'TreeViewAp',node:'inner'}]}");
        // Clicking the nested panel inner writes nothing into the text area.
        assertNull(at(out, "view.model.textareafield"));
    }

    @Test
    void valueFieldPickerReturnsTheClickedNode() {
        // The picker gets the designer parent and an initial field list holding qty; customer is
        // clicked and then confirmed with ok.
        Map<String, Object> out = run("takevalueshowfieldplugin", "{" + DESIGNER + ",params:{refPro:false,isTarget:true,"
            + "Parameter:{Fields:{fields:['qty']}}},seed:{" + CUSTOMER + "},actions:[{do:'treeNodeClick',key:'FFieldTree',node:'customer'},"
            + "{do:'click',key:'btnok'}]}");
        // Unlike the condition tree, this tree also offers the multi-language field title.
        assertEquals(List.of("qty", "customer", "title"), ((List<Map<String, Object>>) at(out, "view.controls.FFieldTree.nodes[0].children"))
            .stream().map(n -> n.get("id")).toList());
        // The Fields list given in Parameter becomes the tree's checked keys.
        assertEquals(List.of("qty"), at(out, "view.controls.FFieldTree.checked"));
        // The returned node text is Name(key), its parentid is the entity key bd_demo, and the
        // refPro and isTarget params are passed back unchanged.
        assertEquals(Map.of("id", "customer", "text", "Customer(customer)", "parentid", "bd_demo", "isParent", false, "isRefPro", false,
            "isTarget", true), at(out, "view.returnData"));
        // With refPro on, entity design and item e1, there is no designer parent, and the tree is
        // built from the context alone.
        out = run("takevalueshowfieldplugin", "{params:{refPro:true,isEntityDesign:'true',itemId:'e1',context:" + ENTITY + "},seed:{"
            + CUSTOMER + "},actions:[{do:'treeNodeDoubleClick',key:'FFieldTree',node:'material.name'}]}");
        // Under the first top node only material is offered; a double-click on material.name both
        // returns the node and closes the page.
        assertEquals(List.of("material"), ((List<Map<String, Object>>) at(out, "view.controls.FFieldTree.nodes[0].children[0].children"))
            .stream().map(n -> n.get("id")).toList());
        assertEquals(true, at(out, "view.returnData.isRefPro"));
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void triggerFieldsMirrorTheCheckedLeavesAndStopAtTwenty() {
        // The stored value Quantity(qty);Note(note) pre-selects two fields; price is checked, qty
        // is removed from the selected list, and ok is clicked.
        Map<String, Object> out = run("triggerfieldplugin", "{params:{metaType:'entitymeta',isEntityDesign:'true',itemId:'e1',context:" + ENTITY
            + ",value:'Quantity(qty);Note(note)'},actions:[{do:'treeNodeCheck',key:'TreeViewAp',node:'price',checked:true},"
            + "{do:'removeSelected',key:'f7selectedlistap',value:'qty'},{do:'click',key:'btnok'}]}");
        // The expression joins Name(key) pairs with semicolons in selection order, so the result
        // is Note(note) followed by Price(price).
        assertEquals(Map.of("_Type_", "TriggerField", "Expression", "Note(note);Price(price)"), at(out, "view.returnData"));
        assertEquals(List.of("qty", "customer", "entry"), ((List<Map<String, Object>>) at(out, "view.controls.TreeViewAp.nodes[0].children"))
            .stream().map(n -> n.get("id")).toList());
        // Builds 21 text fields, k0 to k20, under one header and a check action for each, to push
        // past the limit of 20.
        StringBuilder many = new StringBuilder("[{_Type_:'BillEntity',Id:'E1',Key:'bd',Name:'B'}");
        StringBuilder checks = new StringBuilder();
        for (int i = 0; i < 21; i++) {
            many.append(",{_Type_:'TextField',Id:'t").append(i).append("',Key:'k").append(i).append("',Name:'N',ParentId:'E1'}");
            checks.append("{do:'treeNodeCheck',key:'TreeViewAp',node:'k").append(i).append("',checked:true},");
        }
        // After the checks, removeSelected with no value clears the list before ok is clicked.
        out = run("triggerfieldplugin", "{params:{metaType:'entitymeta',isEntityDesign:'true',itemId:'E1',context:" + many + "]},actions:["
            + checks + "{do:'removeSelected',key:'f7selectedlistap'},{do:'click',key:'btnok'}]}");
        // The 21st check gives the limit message; ok on the now empty list gives the add-fields
        // message.
        assertEquals(List.of("触发字段选择不能超过20个。", "请添加触发字段。"),
            ((List<Map<String, Object>>) at(out, "view.messages")).stream().map(m -> m.get("text")).toList());
        // Removing all selected items leaves the list empty and caches the Expression as an empty
        // string.
        assertEquals(List.of(), at(out, "view.controls.f7selectedlistap.items"));
        assertEquals("", at(out, "view.cache.Expression"));
    }

    @Test
    void formConditionOfAnEntryGridScopesToItsEntryAndAListTriggerAppendsTheOtherTree() {
        // The parent item ap4 is an EntryAp bound to entry e1, and the context's third list names
        // it; the List trigger container is set.
        Map<String, Object> out = run("ide_preconditiondesign", "{parent:{formId:'designer',pageId:'designer1',params:{designerPageId:"
            + "'designer1'},cache:{PropEventArgs:{itemId:'ap4',entitymeta:" + ENTITY + ",formmeta:[{_Type_:'BillFormAp',Id:'E1',Key:'bd_demo'},"
            + "{_Type_:'EntryAp',Id:'ap4',Key:'entryap',EntryId:'e1',ParentId:'E1'}]}}},params:{metaType:'formmeta',triggerContainer:'List',"
            + "context:[[{_Type_:'BillFormAp',Id:'E1'}],[],[{_Type_:'EntryAp',Id:'ap4'}]]},seed:{" + CUSTOMER + "}}");
        List<Map<String, Object>> top = at(out, "view.controls.TreeViewAp.nodes[0].children");
        // The header nodes appear twice: the List trigger adds a second copy of the tree after the
        // first.
        assertEquals(List.of("qty", "customer", "entry", "qty", "customer", "entry"), top.stream().map(n -> n.get("id")).toList());
        // The entry node offers its direct fields note, price and material, without the sub-entry.
        assertEquals(List.of("note", "price", "material"), ((List<Map<String, Object>>) top.get(2).get("children")).stream()
            .map(n -> n.get("id")).toList());
        assertEquals(false, at(out, "view.visible.btnfunction"));
    }
}
