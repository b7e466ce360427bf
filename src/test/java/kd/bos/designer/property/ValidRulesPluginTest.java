/*
 * Opens the validation rule list of an operation through ide_validrules with three rules, and
 * checks how rows are filled, locked, edited, reordered and returned. open builds each run from
 * the fixed RULES params, seeded entity metadata and ISV settings; its lock argument sets the
 * extension lock of op1's validation, while rule r1 keeps its own lock entry. Rows follow the
 * order of Rules, so rows 0, 1 and 2 are r1, r2 and r3 until a move or delete changes that. ids
 * parses each row's FRule JSON to read that order back.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The validation rules of an operation, opened as the operation editor opens them. */
class ValidRulesPluginTest {
    /**
     * r1 comes from kd, an ISV other than the bill's isv1, and is enabled; r2 comes from isv1 and
     * is disabled; r3 has no type, flag or enabled value. That gives the three distinct exttype
     * and inherit combinations the rows show.
     */
    private static final String RULES = "Rules:[{Id:'r1',_Type_:'GrpfieldsuniqueValidation',Description:'Unique',Enabled:true,IsvFlag:'kd'},"
        + "{Id:'r2',_Type_:'RegexValidation',Description:'Phone',Enabled:false,IsvFlag:'isv1'},{Id:'r3',Description:'Own'}],"
        + "entityId:'E1',opId:'op1',modelType:'BillFormModel',billIsv:'isv1',metaType:'entitymeta',op:{Key:'save'},MetaContext:[[]]";
    private static final String META = "metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'E1',Key:'bd_demo',"
        + "Items:[{_Type_:'BillEntity',Id:'E1',Key:'bd_demo'}]}}]";

    /**
     * fvalidruledes marks r2 as new and r1 as edited. The lock argument fills only op1.validation,
     * and r1 is locked through op1.r1 in every run built here.
     */
    private static Map<String, Object> open(String lock, String actions) {
        return run("ide_validrules", "{params:{" + RULES + ",fvalidruledes:{'new':['r2'],edit:['r1']}},seed:{" + META
            + ",settings:{isvList:['kd','isv1'],extLockTypes:{'op1.validation':'" + lock + "','op1.r1':'lock'}}},actions:[" + actions + "]}");
    }

    @Test
    void openFillsOneRowPerRuleAndAppliesTheLock() {
        // Under speciallock only r1's enabled cell is given a disabled state, since r1 is itself
        // locked. Edit is disabled, while add is never set and reads back as null.
        Map<String, Object> out = open("speciallock", "");
        List<Map<String, Object>> rows = at(out, "view.model.EntryEntity");
        assertEquals(3, rows.size());
        assertEquals(List.of(true, false, false), rows.stream().map(r -> r.get("FEnabled")).toList());
        assertEquals(List.of("2", "1", "3"), rows.stream().map(r -> r.get("exttype")).toList());
        assertEquals(List.of(true, false, false), rows.stream().map(r -> r.get("isinherit")).toList());
        assertEquals("Unique", rows.get(0).get("FDesc"));
        assertEquals(false, at(out, "view.enable.fenabled#0"));
        assertEquals(false, at(out, "view.enable.btnedit"));
        assertNull(at(out, "view.enable.btnadd"));
    }

    @Test
    void lockDisablesAddAndUnlockedRuleKeepsItsEnabledCellUnderSpecialLock() {
        // A plain lock on the validation disables add. The second run uses its own settings, where
        // r1 is unlocked, so r1's enabled cell gets no explicit state even under speciallock; move
        // up starts disabled.
        assertEquals(false, at(open("lock", ""), "view.enable.btnadd"));
        Map<String, Object> out = run("ide_validrules", "{params:{" + RULES + "},seed:{" + META + ",settings:{isvList:['kd'],"
            + "extLockTypes:{'op1.validation':'speciallock','op1.r1':'unlock'}}}}");
        assertNull(at(out, "view.enable.fenabled#0"));
        assertEquals(false, at(out, "view.enable.btnmoveup"));
    }

    @Test
    void addOpensTheRuleEditorAndAppendsTheReturnedValidation() {
        // The itemClick on btnadd opens the rule editor with the operation passed as op and
        // callback newValidRule, while the later plain click opens one without op. The bean
        // returned from ide_validruleedit is appended as a fourth row, not inherited, whose FRule
        // JSON keeps the Regex property.
        Map<String, Object> out = open("unlock", "{do:'itemClick',key:'advcontoolbarap',item:'btnadd'},{do:'click',key:'btnadd'},"
            + "{do:'returnFromChild',form:'ide_validruleedit',asBean:true,data:{_Type_:'RegexValidation',Id:'r9',Description:'Mail',Regex:'.+@.+'}}");
        assertEquals("save", at(out, "view.shownForms[0].params.op.Key"));
        assertEquals("newValidRule", at(out, "view.shownForms[0].callBack"));
        assertNull(at(out, "view.shownForms[1].params.op"));
        assertEquals("Mail", at(out, "view.model.EntryEntity[3].FDesc"));
        assertEquals(false, at(out, "view.model.EntryEntity[3].isinherit"));
        assertEquals(true, ((String) at(out, "view.model.EntryEntity[3].FRule")).contains("\"Regex\":\".+@.+\""));
    }

    @Test
    void editPassesTheRuleAndLockAndOverwritesTheFocusedRow() {
        // The itemClick on btnedit comes before any row is focused, so it only shows the
        // select-data message. Double-clicking row 0 opens the editor with r1's rule and isLock
        // true, because r1 is locked. Clicking btnedit after selecting row 1 opens one without
        // isLock, and the bean it returns overwrites row 1's description.
        Map<String, Object> out = open("lock", "{do:'itemClick',key:'advcontoolbarap',item:'btnedit'},"
            + "{do:'rowDoubleClick',key:'EntryEntity',row:0},{do:'rowClick',key:'EntryEntity',row:1},{do:'click',key:'btnedit'},"
            + "{do:'returnFromChild',form:'ide_validruleedit',asBean:true,data:{_Type_:'RegexValidation',Id:'r2',Description:'Phone 2'}}");
        assertEquals("请选择要执行的数据。", at(out, "view.messages[0].text"));
        assertEquals("true", at(out, "view.shownForms[0].params.isLock"));
        assertEquals(true, ((String) at(out, "view.shownForms[0].params.Rule")).contains("\"r1\""));
        assertNull(at(out, "view.shownForms[1].params.isLock"));
        assertEquals("Phone 2", at(out, "view.model.EntryEntity[1].FDesc"));
        assertEquals(false, at(out, "view.enable.btnmoveup"));
    }

    @Test
    void deleteAndMovesReworkTheItemsForTheSelectedRow() {
        // Moving row 2 up swaps r2 and r3, and move up ends disabled. The second run deletes r2
        // and then moves down, leaving r1, r3 with move up enabled. The third run deletes with no
        // row selected: all three rows stay and the select-data message appears.
        Map<String, Object> out = open("speciallock", "{do:'rowClick',key:'EntryEntity',row:2},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'btnmoveup'}");
        assertEquals(List.of("r1", "r3", "r2"), ids(out));
        assertEquals(false, at(out, "view.enable.btnmoveup"));
        out = open("speciallock", "{do:'rowClick',key:'EntryEntity',row:1},{do:'itemClick',key:'advcontoolbarap',item:'btndel'},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'btnmovedown'}");
        assertEquals(List.of("r1", "r3"), ids(out));
        assertEquals(true, at(out, "view.enable.btnmoveup"));
        out = open("unlock", "{do:'click',key:'btndel'}");
        assertEquals(3, ((List<?>) at(out, "view.model.EntryEntity")).size());
        assertEquals("请选择要执行的数据。", at(out, "view.messages[0].text"));
    }

    @Test
    void okReturnsEachRuleWithItsEnabledAndInheritFlags() {
        // Ticking row 1 makes r2 come back Enabled true. Each returned rule carries Inherit, true
        // for r1 and false for r3, and keeps its _Type_.
        Map<String, Object> out = open("unlock", "{do:'setValue',key:'FEnabled',row:1,value:true},{do:'click',key:'btnok'}");
        List<Map<String, Object>> rules = at(out, "view.returnData");
        assertEquals("r2", rules.get(1).get("Id"));
        assertEquals(true, rules.get(1).get("Enabled"));
        assertEquals(true, rules.get(0).get("Inherit"));
        assertEquals("RegexValidation", rules.get(1).get("_Type_"));
        assertFalse((Boolean) rules.get(2).get("Inherit"));
        assertEquals(true, at(out, "view.closed"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(Map<String, Object> out) {
        // Reads the grid rows in order and parses each FRule JSON string to take its Id, so the
        // result is the rule order as the grid holds it.
        return ((List<Map<String, Object>>) at(out, "view.model.EntryEntity")).stream()
            .map(r -> (String) ((Map<String, Object>) kd.bos.dataentity.serialization.SerializationUtils
                .fromJsonString((String) r.get("FRule"), Map.class)).get("Id")).toList();
    }
}
