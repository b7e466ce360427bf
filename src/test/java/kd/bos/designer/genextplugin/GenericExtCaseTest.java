/*
 * Runs the generic extension case edit form and checks how a new case is stored and which
 * operations the ISV validator refuses. The markdown texts are kept as JSON objects under
 * KEY_SAMPLE_TEXT in the tag fields.
 */
package kd.bos.designer.genextplugin;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Generic extension cases: the edit form and the ISV guard of its operations. */
class GenericExtCaseTest {
    @Test
    void newCaseTakesTheIsvAndStoresItsMarkdownTexts() {
        // Only the template text is set. The description tag is still stored, with an empty text,
        // and its editor shows empty.
        Map<String, Object> out = run("genericextcaseedit", "{seed:{settings:{currentIsv:'isv1'}},actions:["
            + "{do:'setText',key:'template_md',value:'# Template'},{do:'operation',key:'submit'}]}");
        assertEquals("isv1", at(out, "saved.genericextcaseedit[0].isv"));
        assertEquals("{\"KEY_SAMPLE_TEXT\":\"# Template\"}", at(out, "saved.genericextcaseedit[0].template_tag"));
        assertEquals("{\"KEY_SAMPLE_TEXT\":\"\"}", at(out, "saved.genericextcaseedit[0].desc_tag"));
        assertEquals("", at(out, "view.controls.desc_md.text"));
    }

    @Test
    void anotherDevelopersCaseCannotBeSavedDeletedOrExported() throws Exception {
        // A case owned by another ISV loads its texts. All three operations fail with the same
        // validator error and nothing is saved.
        Map<String, Object> out = run("genericextcaseedit", exampleScript("generic-case.json"));
        assertEquals("# Template", at(out, "view.controls.template_md.text"));
        assertEquals("{\"KEY_SAMPLE_TEXT\":\"Describes the case\"}", at(out, "view.model.desc_tag"));
        for (int i = 0; i < 3; i++) {
            assertEquals(false, at(out, "view.operations[" + i + "].success"));
            assertEquals(List.of("GenExtCaseIsvValidator_0"), at(out, "view.operations[" + i + "].errors"));
        }
        assertNull(at(out, "saved.genericextcaseedit"));
    }

    @Test
    void noCurrentDeveloperIsRefusedTooAndUncoveredOperationsPass() {
        String data = "genericextcaseedit:[{id:61,isv:'isv2'}]";
        // With no current ISV in the settings, the save is refused with the validator error.
        Map<String, Object> out = run("genericextcaseedit", "{pkId:61,seed:{data:{" + data + "}},actions:[{do:'operation',key:'save'}]}");
        assertEquals(List.of("GenExtCaseIsvValidator_0"), at(out, "view.operations[0].errors"));
        // When the current ISV owns case 61, the delete succeeds and no saved row is left.
        Map<String, Object> own = run("genericextcaseedit", "{pkId:61,seed:{settings:{currentIsv:'isv2'},data:{" + data + "}},"
            + "actions:[{do:'operation',key:'delete'}]}");
        assertEquals(true, at(own, "view.operations[0].success"));
        assertEquals(0, ((List<?>) at(own, "saved.genericextcaseedit")).size());
    }
}
