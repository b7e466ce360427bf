/*
 * Tests the settings pages that the form rule action editor serviceedit embeds for a chosen action
 * type: the field or control tree page, the field-change page and the condition page. edit opens
 * serviceedit under a designer parent whose cache holds the entity items, with the FORM layout as
 * context and three seeded action types. The servicetype value picks a type, and that type's
 * Formid decides which page opens; pages are recorded in shownForms in the order they open. Ticks
 * are kept in the editor's cache per family, FieldAction for the ControlType 1 type and
 * ControlAction for the ControlType 2 type, so switching away and back restores them.
 */
package kd.bos.designer.property.formruleactiontypes;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The action settings pages inside the action editor: fields or controls, field-change call, condition. */
@SuppressWarnings("unchecked")
class ActionPagesTest {
    /**
     * Header fields billno and remark, and entry e1 holding note and price.
     */
    static final String ENTITY = "[{_Type_:'BillEntity',Id:'E1',Key:'bd_demo',Name:'Demo'},"
        + "{_Type_:'TextField',Id:'f1',Key:'billno',Name:'Number',ParentId:'E1'},{_Type_:'TextField',Id:'f2',Key:'remark',Name:'Remark',ParentId:'E1'},"
        + "{_Type_:'EntryEntity',Id:'e1',Key:'entry',Name:'Lines',ParentId:'E1'},{_Type_:'TextField',Id:'f5',Key:'note',Name:'Note',ParentId:'e1'},"
        + "{_Type_:'DecimalField',Id:'f6',Key:'price',Name:'Price',ParentId:'e1'}]";
    /**
     * A designer parent whose PropEventArgs cache carries item E1 and the entity items above.
     */
    static final String DESIGNER = "parent:{formId:'designer',pageId:'designer1',params:{designerPageId:'designer1'},"
        + "cache:{PropEventArgs:{itemId:'E1',entitymeta:" + ENTITY + "}}}";
    /**
     * Layout items: billno as FieldAp, remark as FlatFieldAp, a button on the form and one inside
     * a tab page, and entry grid ap4 showing note. Tree nodes use the Key values, while stored
     * rules use the Ap Id.
     */
    static final String FORM = "[{_Type_:'BillFormAp',Id:'E1',Key:'bd_demo',Name:'Demo'},"
        + "{_Type_:'FieldAp',Id:'ap1',Key:'billno',Name:'Number',FieldId:'f1',ParentId:'E1'},"
        + "{_Type_:'FlatFieldAp',Id:'ap2',Key:'remark',Name:'Remark',FieldId:'f2',ParentId:'E1'},"
        + "{_Type_:'ButtonAp',Id:'ap3',Key:'btnsave',Name:'Save',ParentId:'E1'},"
        + "{_Type_:'TabPageAp',Id:'ap6',Key:'tabpage',Name:'Page',ParentId:'E1'},{_Type_:'ButtonAp',Id:'ap7',Key:'btnhelp',Name:'Help',ParentId:'ap6'},"
        + "{_Type_:'EntryAp',Id:'ap4',Key:'entryap',Name:'Lines',EntryId:'e1',ParentId:'E1'},"
        + "{_Type_:'FieldAp',Id:'ap5',Key:'note',Name:'Note',FieldId:'f5',ParentId:'ap4'}]";
    /**
     * Lock and Hide share the ide_formruleactionfields page but differ in ControlType;
     * FormulaAction belongs to entitymeta and uses ide_preconditiondesign.
     */
    static final String TYPES = "settings:{formRuleActionTypes:["
        + "{Id:'LockFieldAction',Name:'Lock',Desc:'Locks fields',ServiceTypes:3,MetaType:'formmeta',Formid:'ide_formruleactionfields',ControlType:1,"
        + "SupportFieldChanged:true},{Id:'HideControlAction',Name:'Hide',Desc:'Hides controls',ServiceTypes:3,MetaType:'formmeta',"
        + "Formid:'ide_formruleactionfields',ControlType:2},{Id:'FormulaAction',Name:'Condition',Desc:'Checks',ServiceTypes:3,MetaType:'entitymeta',"
        + "MetaClass:'FormulaAction',Formid:'ide_preconditiondesign',ControlType:1,SupportFieldChanged:true}]}";

    private static Map<String, Object> edit(String params, String actions) {
        return run("serviceedit", "{" + DESIGNER + ",params:{metaType:'formmeta',serviceType:1,controlId:'E1',context:" + FORM + ","
            + params + "},seed:{" + TYPES + "},actions:[" + actions + "]}");
    }

    @Test
    void fieldsPageChecksTheStoredFieldsAndKeepsEachFamilysChecksAcrossTypeChanges() {
        // The stored rule ticks only ap1, since "gone" matches no layout item. The field page
        // offers billno and entry at the top level but not remark; ticking note adds it to
        // FieldAction. Switching to Hide opens a second page listing both buttons, the tab's
        // included, and the entry grid, and btnhelp goes into ControlAction. Switching back opens
        // a third page given selectedStatus from FieldAction and no value, so billno and note come
        // back ticked.
        Map<String, Object> out = edit("value:{RuleId:'LockFieldAction',RET:'1',Expression:'{\"Fields\":[{\"Id\":\"ap1\"},{\"Id\":\"gone\"}]}'}",
            "{do:'treeNodeCheck',form:'ide_formruleactionfields',key:'treeviewap',node:'note',checked:true},"
            + "{do:'setValue',key:'servicetype',value:'HideControlAction'},"
            + "{do:'treeNodeCheck',form:'ide_formruleactionfields',key:'treeviewap',node:'btnhelp',checked:true},"
            + "{do:'setValue',key:'servicetype',value:'LockFieldAction'},{do:'click',key:'btnok'}");
        List<Map<String, Object>> top = at(out, "view.shownForms[0].view.controls.treeviewap.nodes[0].children");
        assertEquals(List.of("billno", "entry"), top.stream().map(n -> n.get("id")).toList());
        assertEquals("[\"billno\"]", at(out, "view.shownForms[0].view.cache.checkNodes"));
        List<Map<String, Object>> controls = at(out, "view.shownForms[1].view.controls.treeviewap.nodes[0].children");
        assertEquals(List.of("btnsave", "btnhelp", "entryap"), controls.stream().map(n -> n.get("id")).toList());
        assertEquals("[\"billno\",\"note\"]", at(out, "view.cache.FieldAction"));
        assertEquals("[\"btnhelp\"]", at(out, "view.cache.ControlAction"));
        assertEquals("[\"billno\",\"note\"]", at(out, "view.shownForms[2].params.selectedStatus"));
        assertNull(at(out, "view.shownForms[2].params.value"));
        assertEquals(List.of("billno", "note"), at(out, "view.shownForms[2].view.controls.treeviewap.checked"));
        // OK takes the ticked fields into the rule by id; the rule reopened ticks them again
        String expression = at(out, "view.returnData.Expression");
        // ap5 is note's FieldAp id, so the ticked node keys map back to layout ids.
        assertEquals(List.of(Map.of("Id", "ap1"), Map.of("Id", "ap5")), at(com.alibaba.fastjson.JSON.parse(expression), "Fields"));
        // Quotes in the returned JSON are backslash-escaped so it can be spliced back into the
        // spec's single-quoted Expression value.
        out = edit("value:{RuleId:'LockFieldAction',RET:'1',Expression:'" + expression.replace("\"", "\\\"") + "'}", "");
        assertEquals(List.of("billno", "note"), at(out, "view.shownForms[0].view.controls.treeviewap.checked"));
    }

    @Test
    void fieldsPageOfAnEntryOffersTheGridsFieldsAndKeepsTheStoredIds() {
        // Opened for grid ap4, the tree holds only that grid's note field, labelled Name(key), and
        // the stored DisplayStyles id note stays ticked.
        Map<String, Object> out = run("ide_formruleactionfields", "{" + DESIGNER + ",params:{controlType:1,serviceType:2,controlId:'ap4',"
            + "context:" + FORM + ",serviceTypeId:'SetFieldFmtAction',value:'{\"DisplayStyles\":[{\"Id\":\"note\"}]}'}}");
        assertEquals(1, ((List<?>) at(out, "view.controls.treeviewap.nodes[0].children")).size());
        assertEquals("Note(note)", at(out, "view.controls.treeviewap.nodes[0].children[0].text"));
        assertEquals(List.of("note"), at(out, "view.controls.treeviewap.checked"));
    }

    @Test
    void fieldsPageOfAListGridNamesUnnamedColumnGroupsByTheirKeys() {
        // Column groups without a Name are labelled by their Key, and their nesting is kept: grp2
        // sits under grp1.
        Map<String, Object> out = run("ide_formruleactionfields", "{" + DESIGNER + ",params:{controlType:1,serviceType:2,controlId:'lg',"
            + "context:[{_Type_:'ListFormAp',Id:'E1',Key:'bd_demo',Name:'Demo'},{_Type_:'ListGridViewAp',Id:'lg',Key:'gridview',ParentId:'E1'},"
            + "{_Type_:'ListColumnGroupAp',Id:'g1',Key:'grp1',ParentId:'lg'},{_Type_:'ListColumnGroupAp',Id:'g2',Key:'grp2',ParentId:'g1'},"
            + "{_Type_:'ListColumnAp',Id:'c2',Key:'remark',Name:'Remark',ListFieldId:'remark',ParentId:'g2'}]}}");
        assertEquals("grp1", at(out, "view.controls.treeviewap.nodes[0].children[0].text"));
        assertEquals("grp2", at(out, "view.controls.treeviewap.nodes[0].children[0].children[0].text"));
    }

    @Test
    void fieldChangePageTakesOneLeafIntoTheEditorsExpression() {
        // After clicking the entry node and then price, the selected list holds only the leaf
        // price. The parent's cache gets {"Expression":"price"}, and the search Not moves focus to
        // note.
        Map<String, Object> out = run("callfieldchangeserviceplugin", "{parent:{formId:'serviceedit'},params:{isEntityDesign:'true',"
            + "itemId:'e1',value:'{\"Expression\":\"note\"}',context:" + ENTITY + "},actions:[{do:'treeNodeClick',key:'treeviewap',node:'entry'},"
            + "{do:'treeNodeClick',key:'treeviewap',node:'price'},{do:'search',key:'searchap',text:'Not'}]}");
        assertEquals(List.of(Map.of("value", "price", "text", "Price(price)")), at(out, "view.controls.f7selectedlistap.items"));
        assertEquals("{\"Expression\":\"price\"}", at(out, "parent.cache.expression"));
        assertEquals("note", at(out, "view.controls.treeviewap.focus"));
        // Removing the selected field clears the expression entry from the parent's cache.
        out = run("callfieldchangeserviceplugin", "{parent:{formId:'serviceedit'},params:{isEntityDesign:'true',itemId:'e1',context:" + ENTITY
            + "},actions:[{do:'treeNodeClick',key:'treeviewap',node:'price'},{do:'removeSelected',key:'f7selectedlistap',value:'price'}]}");
        assertNull(at(out, "parent.cache.expression"));
        // With no item or context, the page shows a "data is empty, try again" message.
        out = run("callfieldchangeserviceplugin", "{parent:{formId:'serviceedit'},params:{}}");
        assertEquals("数据为空，请重试。", at(out, "view.messages[0].text"));
    }

    @Test
    void fieldChangePageOpensWhenTheSavedFieldIsGone() {
        // A saved field missing from the context still opens without errors, and the tree is built
        // with entry as its first child.
        Map<String, Object> out = run("callfieldchangeserviceplugin", "{parent:{formId:'serviceedit'},params:{isEntityDesign:'true',"
            + "itemId:'e1',value:'{\"Expression\":\"gone\"}',context:" + ENTITY + "}}");
        assertEquals(List.of(), at(out, "errors"));
        assertEquals("entry", at(out, "view.controls.treeviewap.nodes[0].children[0].id"));
    }

    @Test
    void conditionPageInsideTheEditorLeftEmptyDoesNotFailTheEditorsOk() {
        // With FormulaAction picked and its condition page left untouched, OK closes both the page
        // and the editor without errors.
        Map<String, Object> out = run("serviceedit", "{params:{metaType:'entitymeta',serviceType:1,context:" + ENTITY + "},seed:{" + TYPES
            + "},actions:[{do:'setValue',key:'servicetype',value:'FormulaAction'},{do:'click',key:'btnok'}]}");
        assertEquals(List.of(), at(out, "errors"));
        assertEquals(true, at(out, "view.shownForms[0].view.closed"));
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void conditionPageInsideTheEditorRefusesABadTranslationThenReturnsItsExpression() {
        // The condition page opens with bdFieldClickAble true and its description hidden. The
        // first OK, after clicking price, is refused with the bad-configuration message. After the
        // text is set to price > 1, OK returns Expression JSON that keeps the stored Id x9 and
        // adds _Type_ and ActionType FormulaAction.
        Map<String, Object> out = run("serviceedit", "{params:{metaType:'entitymeta',serviceType:1,context:" + ENTITY + ","
            + "value:{RuleId:'FormulaAction',RuleName:'Check',RET:'1',Expression:'{\"Id\":\"x9\",\"Expression\":\"qty > 1\"}'}},"
            + "seed:{" + TYPES + "},actions:[{do:'treeNodeClick',form:'ide_preconditiondesign',key:'TreeViewAp',node:'price'},"
            + "{do:'click',key:'btnok'},{do:'setValue',form:'ide_preconditiondesign',key:'textareafield',value:'price > 1'},{do:'click',key:'btnok'}]}");
        assertEquals(true, at(out, "view.shownForms[0].params.bdFieldClickAble"));
        assertEquals(false, at(out, "view.shownForms[0].view.visible.conditiondescript"));
        assertEquals("表达式配置有误，请调整。", at(out, "view.messages[0].text"));
        assertEquals(Map.of("Expression", "price > 1", "_Type_", "FormulaAction", "ActionType", "FormulaAction", "Id", "x9"),
            kd.bos.dataentity.serialization.SerializationUtils.fromJsonString((String) at(out, "view.returnData.Expression"), Map.class));
        assertEquals(true, at(out, "view.shownForms[0].view.closed"));
    }
}
