package kd.bos.designer.bizextplugin;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Business extension cases (P6.1, P6.2, P6.6): the case form, its script interface, and publishing a saved case. */
class BizExtCaseTest {
    static final String SETTINGS = "settings:{currentIsv:'isv1',currUserId:7,now:'2024-05-01 10:00:00',registerKingScript:true}";
    static final String APP = "bos_devportal_bizapp:[{id:'app1',number:'bos_app'}]";
    static final String CASE = "{id:11,number:'C011',name:'Before save',currentIsv:'isv1',status:'A',bizapp:'app1',interfacetype:'J',"
        + "interface:'kd.bos.ext.IBeforeSave',sample_tag:'{\"text\":\"general\"}',javasample_tag:'{\"text_java\":\"java\"}',"
        + "tssample_tag:'{\"text_ts\":\"```ts\\\\nclass A {}\\\\n```\"}'}";

    @Test
    void caseIsSavedFromItsMarkdownAndReloadedFromTheList() {
        Map<String, Object> out = run("bizextcaselist", "{seed:{" + SETTINGS + ",data:{" + APP + "}},actions:["
            + "{do:'operation',key:'new'},"
            + "{do:'setValue',form:'bos_bizextcase',key:'number',value:'C001'},"
            + "{do:'setValue',form:'bos_bizextcase',key:'bizapp',value:'app1'},"
            + "{do:'setText',form:'bos_bizextcase',key:'md_sample',value:'general'},"
            + "{do:'setText',form:'bos_bizextcase',key:'md_tssample',value:'ts'},"
            + "{do:'operation',form:'bos_bizextcase',key:'save'},"
            + "{do:'close',form:'bos_bizextcase'},{do:'operation',key:'refresh'},{do:'listRowDoubleClick',row:0}]}");
        Map<String, Object> reloaded = at(out, "view.shownForms[1].view");
        assertEquals("isv1", at(reloaded, "model.isv"));
        assertEquals((Object) 1714557600000L, at(reloaded, "model.version"));
        assertEquals("{\"text\":\"general\"}", at(reloaded, "model.sample_tag"));
        assertEquals("{\"text_java\":\"\"}", at(reloaded, "model.javasample_tag"));
        assertEquals("general", at(reloaded, "controls.md_sample.text"));
        assertEquals("ts", at(reloaded, "controls.md_tssample.text"));
        assertEquals("", at(reloaded, "controls.md_javasample.text"));
        assertEquals("C001", at(out, "view.list.rows[0].number"));
    }

    @Test
    void blankScriptSampleCancelsSaveAndSubmit() {
        Map<String, Object> out = run("bos_bizextcase", "{seed:{" + SETTINGS + "},actions:["
            + "{do:'setText',key:'md_tssample',value:'  '},{do:'operation',key:'save'},{do:'operation',key:'submit'}]}");
        assertEquals(true, at(out, "view.operations[0].cancelled"));
        assertEquals(true, at(out, "view.operations[1].cancelled"));
        assertEquals("BizExtCaseEdit_3", at(out, "view.messages[1].text"));
        assertEquals("{\"text_ts\":\"  \"}", at(out, "view.model.tssample_tag"));
        assertNull(at(out, "saved.bos_bizextcase"));
    }
}
