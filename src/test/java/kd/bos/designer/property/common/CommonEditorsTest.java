/*
 * Exercises the expression editor and the filter condition editor against a seeded bd_demo entity
 * with qty, price and an entry holding note. formula opens expressioneditplugin with a starting
 * expression and replays actions. The editor keeps a cursor position in its cache, so operators,
 * field tree clicks and the function dialog's result are inserted where the cursor is. It also
 * keeps a translation in which field keys become names. OK returns both, and refuses blank,
 * unparsable or untranslatable input with a message.
 */
package kd.bos.designer.property.common;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The formula editor and the filter condition editor. */
class CommonEditorsTest {
    /**
     * price's Name carries a bracketed unit, and the translation shows plain Price, so a trailing
     * bracketed part of a name is dropped when translating.
     */
    private static final String META = "seed:{metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'E1',Key:'bd_demo',Items:["
        + "{_Type_:'BillEntity',Id:'E1',Key:'bd_demo',Name:'Demo'},{_Type_:'DecimalField',Id:'f1',Key:'qty',Name:'Quantity',ParentId:'E1'},"
        + "{_Type_:'DecimalField',Id:'f2',Key:'price',Name:'Price(unit)',ParentId:'E1'},{_Type_:'EntryEntity',Id:'e1',Key:'entry',Name:'Lines',ParentId:'E1'},"
        + "{_Type_:'TextField',Id:'f3',Key:'note',Name:'Note',ParentId:'e1'}]}}]}";

    private static Map<String, Object> formula(String expr, String actions) {
        return run("expressioneditplugin", "{params:{expr_json:{Expr:'" + expr + "'},expr_entitynumber:'bd_demo'}," + META
            + ",actions:[" + actions + "]}");
    }

    @Test
    void formulaInsertsAtTheCursorAndReturnsTheExpressionWithItsTranslation() {
        // Trace: "qty > 1", then and, then the price leaf, then the entry node, which adds
        // nothing, then >=, then the function dialog's ROUND(qty,2), giving the returned Expr.
        // Desc swaps each key for its name, qty for Quantity and price for Price. The search for
        // Pri focuses the price node, and the tree nodes are cached under fieldtree_nodes.
        Map<String, Object> out = formula("qty > 1", "{do:'click',key:'and'},{do:'treeNodeClick',key:'fieldtree',node:'price'},"
            + "{do:'treeNodeClick',key:'fieldtree',node:'entry'},{do:'click',key:'greaterequal'},{do:'click',key:'btnfunction'},"
            + "{do:'returnFromChild',form:'ide_funcsetting',data:'ROUND(qty,2)'},{do:'search',key:'fieldsearch',text:'Pri'},"
            + "{do:'click',key:'btnok'}");
        assertEquals("qty > 1 and price >= ROUND(qty,2)", at(out, "view.returnData.Expr"));
        assertEquals("Quantity > 1 and Price >= ROUND(Quantity,2)", at(out, "view.returnData.Desc"));
        assertEquals("btnfunction", at(out, "view.shownForms[0].callBack"));
        assertEquals("price", at(out, "view.controls.fieldtree.focus"));
        assertEquals("fieldtree_nodes", at(out, "view.cache.treekey"));
    }

    @Test
    void formulaClearAndBackspaceAndTheParentsTreeWins() {
        // expr_cache_treenodes names a key in the parent's cache, and that parent tree is used in
        // place of the entity's fields. a1, plus, backspace (which removes the plus), multiply, a1
        // give a1 * a1, and the (a1) suffix is dropped from Alpha in the translation.
        Map<String, Object> out = run("expressioneditplugin", "{parent:{formId:'host',params:{},cache:{nodes:{id:'r',text:'R',"
            + "children:[{id:'a1',parentid:'r',text:'Alpha(a1)'}]}}},params:{expr_cache_treenodes:'nodes',expr_entitynumber:'bd_demo'},"
            + META + ",actions:[{do:'treeNodeClick',key:'fieldtree',node:'a1'},{do:'click',key:'plus'},{do:'click',key:'backspace'},"
            + "{do:'click',key:'multiple'},{do:'treeNodeClick',key:'fieldtree',node:'a1'}]}");
        assertEquals("a1 * a1", at(out, "view.model.expr"));
        assertEquals("Alpha * Alpha", at(out, "view.model.exprtran"));
        // After clr, inserting qty leaves the cursor cached at 3, the length of qty, just past the
        // inserted text.
        out = formula("qty", "{do:'click',key:'clr'},{do:'treeNodeClick',key:'fieldtree',node:'qty'}");
        assertEquals("qty", at(out, "view.model.expr"));
        assertEquals("3", at(out, "view.cache.formulaedit_cursor_expr"));
    }

    @Test
    void formulaOkRefusesBlankUnparsableAndUntranslatableExpressions() {
        // Three OKs in one run: blank gives the empty message; "qty >" gives a syntax error; "qty
        // # 1" fails with a could-not-match-input error, which also replaces the translation
        // field. None of them returns.
        Map<String, Object> out = formula("", "{do:'click',key:'btnok'},{do:'setValue',key:'expr',value:'qty >'},{do:'click',key:'btnok'},"
            + "{do:'setValue',key:'expr',value:'qty # 1'},{do:'click',key:'btnok'}");
        List<Map<String, Object>> messages = at(out, "view.messages");
        assertEquals("表达式不能为空。", messages.get(0).get("text"));
        assertEquals(true, messages.get(1).get("text").toString().startsWith("表达式有误：语法错误:"));
        assertEquals(true, messages.get(2).get("text").toString().startsWith("表达式有误：Error: could not match input"));
        assertEquals(true, at(out, "view.model.exprtran").toString().startsWith("Error: could not match input"));
        assertEquals(false, at(out, "view.returned"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterConditionShowsTheColumnsAndReturnsTheGridsCondition() {
        // The grid offers qty, price and the entry field as entry.note, with the entry key as
        // prefix. The condition set on the grid replaces the stored one, and the returned JSON
        // lists each row's keys alphabetically (compareType, fieldName, value), not in the order
        // given.
        Map<String, Object> out = run("filterconditionplugin", "{params:{filter_entitynumber:'bd_demo',filter_condition_json:"
            + "'{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\"17\",\"value\":[{\"value\":\"1\"}]}]}'}," + META + ",actions:["
            + "{do:'setFilter',key:'filtergrid',condition:{filterRow:[{fieldName:'entry.note',compareType:'67',value:[{value:'x'}]}]}},"
            + "{do:'click',key:'btnok'}]}");
        assertEquals(List.of("qty", "price", "entry.note"),
            ((List<Map<String, Object>>) at(out, "view.controls.filtergrid.filterColumns")).stream().map(c -> c.get("fieldName")).toList());
        assertEquals("{\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"entry.note\",\"value\":[{\"value\":\"x\"}]}]}", at(out, "view.returnData"));
        // With no actions, the stored condition JSON is loaded into the grid's value.
        out = run("filterconditionplugin", "{params:{filter_entitynumber:'bd_demo',filter_condition_json:"
            + "'{\"filterRow\":[{\"fieldName\":\"qty\"}]}'}," + META + "}");
        assertEquals(true, at(out, "view.controls.filtergrid.value").toString().contains("\"qty\""));
    }
}
