/*
 * Drives four text-editing dialogs of the property designer and checks what each one returns,
 * shows or refuses: the date formula settings page, the form variable grid, the large text editor
 * and the report field formula editor. Each test builds a lenient JSON spec for run. The spec
 * holds an optional parent view, opening params, optional seeded settings and an ordered list of
 * user actions. The test then reads the resulting view state by dotted path with at. Actions
 * replay in list order, so each step sees the state the earlier ones left, which several tests
 * rely on to overwrite or undo a value before OK is clicked.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.Example;

/** The text editors of the property editors: date formula, form variables, large text, report formula. */
class TextEditorsTest {
    /**
     * Spliced unbraced into a params object, so it must stay a bare comma-separated list of
     * key:value pairs; it gives the item id, meta type and property name the variable and report
     * editors are opened for.
     */
    private static final String PROP = "itemId:'I1',metaType:'FormAp',propertyName:'P'";

    @Test
    void dateFormulaPicksASampleResetsAndReturnsTheExpression() {
        // Choosing the func_yesterday0 sample replaces the starting expression now() with that
        // sample's formula, so OK returns dateAdd(now(), -1) and not the param. The sample list
        // holds eight entries, and the markdown help becomes visible, starting with the chosen
        // sample's heading.
        Map<String, Object> out = run("dateformulasettings", "{parent:{},params:{expr:'now()'},actions:["
            + "{do:'listboxClick',key:'examplelist',item:'func_yesterday0'},{do:'click',key:'btnok'}]}");
        assertEquals(8, ((List<?>) at(out, "view.controls.examplelist.items")).size());
        assertEquals("dateAdd(now(), -1)", at(out, "view.returnData.expr"));
        assertTrue(((String) at(out, "view.controls.markdown.text")).startsWith("## 昨天0点"));
        assertEquals(true, at(out, "view.visible.markdown"));
        // Reset brings back the expression given in params (x + 1) over the typed y, clears the
        // active sample and hides the help again.
        out = run("dateformulasettings", "{parent:{},params:{expr:'x + 1'},actions:[{do:'setValue',key:'result',value:'y'},"
            + "{do:'click',key:'reset'}]}");
        assertEquals("x + 1", at(out, "view.model.result"));
        assertNull(at(out, "view.controls.examplelist.active"));
        assertEquals(false, at(out, "view.visible.markdown"));
    }

    @Test
    void dateFormulaRefusesBlockedNamesUsedAsCallsOrBeforeATokenButNotInStrings() {
        // Each case is {typed expression, expected blocked name}. The name comes back lowercased,
        // as System.getProperty does. It is caught both as a call and as a bare word before
        // another token ("thread run"). Text inside a quoted string or after // is ignored, and an
        // identifier such as fileName is accepted. The triple backslashes survive two levels of
        // quoting, Java first and then the spec's double-quoted value.
        String[][] cases = {{"dateAdd(now(), 1) + Runtime.exec(\\\"x\\\")", "exec"}, {"thread run", "thread"},
            {"System.getProperty(\\\"a\\\")", "system.getproperty"}, {"\\\"exec(x)\\\" + now()", null},
            {"now() // eval(x)", null}, {"fileName + 1", null}};
        for (String[] c : cases) {
            Map<String, Object> out = run("dateformulasettings", "{parent:{},actions:[{do:'setValue',key:'result',value:\"" + c[0]
                + "\"},{do:'click',key:'btnok'}]}");
            // A null expectation means OK must return; otherwise the refusal message names the
            // function and the dialog stays open.
            if (c[1] == null) {
                assertTrue((Boolean) at(out, "view.returned"), c[0]);
            } else {
                assertEquals("禁止使用函数：" + c[1], at(out, "view.messages[0].text"), c[0]);
                assertFalse((Boolean) at(out, "view.closed"));
            }
        }
    }

    @Test
    void formVariablesAreReturnedWithTheirNamesAsAlias() {
        // Two variables come in; the edit of row 0 to 3.5 is what OK returns, and the alias joins
        // the Name column with commas in row order (Count,Text).
        Map<String, Object> out = run("formvariableplugin", "{parent:{},params:{" + PROP + ",value:["
            + "{Number:'v_count',Name:'Count',Value:'12',Desc:'d',Type:'1'},{Number:'v_text',Name:'Text',Value:'abc',Type:'0'}]},"
            + "actions:[{do:'setValue',key:'value',row:0,value:'3.5'},{do:'click',key:'btnok'}]}");
        assertEquals("Count,Text", at(out, "view.returnData.alias"));
        assertEquals("3.5", at(out, "view.returnData.value[0].Value"));
        assertEquals("v_text", at(out, "view.returnData.value[1].Number"));
        // With no value param, OK still puts a value key into the returned map, holding null, so
        // callers must test for null and not for a missing key.
        out = run("formvariableplugin", "{parent:{},params:{" + PROP + "},actions:[{do:'click',key:'btnok'}]}");
        assertTrue(((Map<?, ?>) at(out, "view.returnData")).containsKey("value"));
        assertNull(at(out, "view.returnData.value"));
    }

    @Test
    void formVariableRowsAreCheckedInOrder() {
        // Each case is {Number, Name, Value, expected message} for a single Type 1 row, ordered as
        // the checks fire: blank number, characters outside letters, digits and underscore, an
        // underscore at either end, a leading non-letter, a blank name (one space counts as
        // blank), then a value that is not numeric. The texts are compared character for
        // character, quote marks included.
        String[][] cases = {{"", "N", "1", "第1行“编码”不能为空，请检查。"}, {"a-b", "N", "1", "第1行“编码”必须由字母、数字或下划线构成。"},
            {"a_", "N", "1", "第1行“编码”不能以下划线开头或结尾。"}, {"1a", "N", "1", "第1行“编码”必须以字母开头。"},
            {"a", " ", "1", "第1行”名称“不能为空，请检查。"}, {"a", "N", "x1", "输入的数值不是有效的数值格式，请确认。"}};
        for (String[] c : cases) {
            Map<String, Object> out = run("formvariableplugin", "{parent:{},params:{value:[{Number:'" + c[0] + "',Name:'" + c[1]
                + "',Value:'" + c[2] + "',Type:'1'}]},actions:[{do:'click',key:'btnok'}]}");
            assertEquals(c[3], at(out, "view.messages[0].text"));
            assertFalse((Boolean) at(out, "view.returned"));
        }
        // Duplicate numbers produce one message listing every 1-based row that shares the number,
        // here rows 1 and 3, with row 2 left out.
        Map<String, Object> out = run("formvariableplugin", "{parent:{},params:{value:[{Number:'a',Name:'A'},{Number:'b',Name:'B'},"
            + "{Number:'a',Name:'C'}]},actions:[{do:'click',key:'btnok'}]}");
        assertEquals("第1、3行”编码“重复。", at(out, "view.messages[0].text"));
    }

    @Test
    void largeTextReturnsTheTextAndRejectsATextOverTheLimit() {
        // This run goes through Example.run and reads the size check's exception from its errors
        // list. The six Chinese characters take 18 bytes in UTF-8, above the seeded limit of 10,
        // so the exception reads 18 > 10. The view cache records the failed check with that size,
        // and nothing is returned.
        Map<String, Object> failed = Example.run("largetexteditplugin", "{parent:{},params:{largeTextValue:'hello'},"
            + "seed:{settings:{largeTextPostLimitSize:10}},actions:[{do:'setValue',key:'textareafield',value:'超过十个字节'},"
            + "{do:'click',key:'btnok'}]}");
        assertTrue(at(failed, "errors[0].exception").toString().contains("bos_largetext_post_limitsize: 18 > 10"));
        assertEquals("true", at(failed, "view.cache.checkValueFail"));
        assertEquals("18", at(failed, "view.cache.checkValueSize"));
        assertFalse((Boolean) at(failed, "view.returned"));
        // A second setValue to ok replaces the oversized text before OK, so the earlier failure
        // does not block the return: the plain string comes back and the dialog closes.
        Map<String, Object> out = run("largetexteditplugin", "{parent:{},params:{largeTextValue:'hello'},seed:{settings:{largeTextPostLimitSize:10}},"
            + "actions:[{do:'setValue',key:'textareafield',value:'超过十个字节'},{do:'setValue',key:'textareafield',value:'ok'},"
            + "{do:'click',key:'btnok'}]}");
        assertEquals("ok", at(out, "view.returnData"));
        assertTrue((Boolean) at(out, "view.closed"));
    }

    @Test
    void largeTextIsReadOnlyWhenLockedAndClosesWithoutAParent() {
        // A lock disables the text area and hides OK; the first client call carries btncancel,
        // text and the caption 关闭 (close) as its arguments.
        Map<String, Object> out = run("largetexteditplugin", "{parent:{},params:{largeTextValue:'t',lock:true}}");
        assertEquals(false, at(out, "view.enable.textareafield"));
        assertEquals(false, at(out, "view.visible.btnok"));
        assertEquals(List.of("btncancel", "text", "关闭"), at(out, "view.clientCalls[0].args"));
        // Opened with no parent view, the editor shows a message that it cannot be opened on its
        // own and closes itself.
        out = run("largetexteditplugin", "{params:{largeTextValue:'t'}}");
        assertEquals("本页面作为大文本编辑页面，不能单独打开。", at(out, "view.messages[0].text"));
        assertTrue((Boolean) at(out, "view.closed"));
    }

    /**
     * The field tree for the report formula editor, passed as a JSON string inside a single-quoted
     * param: root ds with leaves qty and price.
     */
    private static final String TREE = "treeNode:'{\"id\":\"ds\",\"text\":\"Data\",\"children\":[{\"id\":\"qty\",\"parentid\":\"ds\"},"
        + "{\"id\":\"price\",\"parentid\":\"ds\"}]}'";

    @Test
    void reportFormulaIsBuiltFromOperatorsFieldsAndRowFunctions() {
        // Starting from qty, the multiply button, the price node, plus and the lastrow function
        // each append their own spaced piece, which is why the result holds double spaces. Lastrow
        // opens ide_selectfield with funckey lastrow, and the field it returns is wrapped as
        // lastrow(qty). rowIndex 2 and fieldKey amount pass straight from params into the returned
        // data.
        Map<String, Object> out = run("fieldedit", "{parent:{},params:{" + PROP + ",rowIndex:2,fieldKey:'amount',currDS:'{}',value:'qty',"
            + TREE + "},actions:[{do:'click',key:'multiple'},{do:'treeNodeClick',key:'treeviewap',node:'price'},{do:'click',key:'plus'},"
            + "{do:'click',key:'lastrow'},{do:'returnFromChild',form:'ide_selectfield',data:{value:'qty',funckey:'lastrow'}},"
            + "{do:'click',key:'btnok'}]}");
        assertEquals("lastrow", at(out, "view.shownForms[0].params.funckey"));
        assertEquals("qty *  price  +  lastrow(qty)", at(out, "view.returnData.value"));
        assertEquals(2, ((Number) at(out, "view.returnData.rowIndex")).intValue());
        assertEquals("amount", at(out, "view.returnData.fieldKey"));
    }

    @Test
    void reportFormulaStartsEmptyWithARowFunctionAndBackspacesATwoCharacterOperator() {
        // With no starting value, the row function alone gives lastrow(qty). Backspace after <=
        // removes that whole operator and its spacing in one step, leaving exactly lastrow(qty).
        Map<String, Object> out = run("fieldedit", "{parent:{},params:{currDS:'{}'," + TREE + "},actions:[{do:'click',key:'lastrow'},"
            + "{do:'returnFromChild',form:'ide_selectfield',data:{value:'qty',funckey:'lastrow'}},{do:'click',key:'lessequal'},"
            + "{do:'click',key:'backspace'},{do:'click',key:'btnok'}]}");
        assertEquals("lastrow(qty)", at(out, "view.returnData.value"));
    }

    @Test
    void reportFormulaBackspaceClearAndEmptyCheck() {
        // Backspace on a + b removes only the trailing field character, leaving "a + " with its
        // space.
        Map<String, Object> out = run("fieldedit", "{parent:{},params:{value:'a + b',currDS:'{}'," + TREE + "},"
            + "actions:[{do:'click',key:'backspace'}]}");
        assertEquals("a + ", at(out, "view.model.formulatxt"));
        // Clr empties the formula, so OK refuses with the empty-expression message and returns
        // nothing; this run also leaves out currDS.
        out = run("fieldedit", "{parent:{},params:{value:'a + b'," + TREE + "},actions:[{do:'click',key:'clr'},{do:'click',key:'btnok'}]}");
        assertEquals("表达式不能为空。", at(out, "view.messages[0].text"));
        assertFalse((Boolean) at(out, "view.returned"));
    }
}
