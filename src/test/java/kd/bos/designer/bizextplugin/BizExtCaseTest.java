/*
 * Drives the business extension case form bos_bizextcase and its list bizextcaselist through run,
 * which takes a form key and a JSON-like script of seeded settings, data and ordered actions; at
 * then reads the outcome by dotted paths into the returned map. Some tests replay named example
 * scripts through exampleScript, and others build the script inline from the shared SETTINGS and
 * APP fragments, or open case 12 through openCase. The assertions cover saving and reloading the
 * markdown samples, picking a script interface, locked cases, the hidden type combo and publishing
 * a plug-in binding.
 */
package kd.bos.designer.bizextplugin;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Business extension cases: the case form, its script interface, and publishing a saved case. */
class BizExtCaseTest {
    /**
     * Shared seed settings: developer isv1, user 7, a fixed now value and registerKingScript on.
     * The typeComboIsHidden test seeds only currentIsv and expects the interfacetype combo to be
     * hidden.
     */
    static final String SETTINGS = "settings:{currentIsv:'isv1',currUserId:7,now:'2024-05-01 10:00:00',registerKingScript:true}";
    /**
     * A single business app, app1. The script picker receives it as bizappid and the locked-case
     * form receives it as ServiceAppId.
     */
    static final String APP = "bos_devportal_bizapp:[{id:'app1',number:'bos_app'}]";


    /**
     * Opens case 12 as an existing record, with the caller's row as the only bos_bizextcase row
     * beside app1 and the plugin script ps1 of class kd.ts.BeforeSave. actions is spliced raw into
     * the array, so an empty string gives a run that only loads.
     */
    static Map<String, Object> openCase(String caseRow, String actions) {
        return run("bos_bizextcase", "{pkId:12,seed:{" + SETTINGS + ",data:{" + APP + ",ide_pluginscript:[{id:'ps1',"
            + "classname:'kd.ts.BeforeSave'}],bos_bizextcase:[" + caseRow + "]}},actions:[" + actions + "]}");
    }

    @Test
    void caseIsSavedFromItsMarkdownAndReloadedFromTheList() {
        // In case.json, shownForms[0] is the edit form whose first operation was cancelled, and
        // shownForms[1] is the same case reopened from the list in EDIT status.
        Map<String, Object> out = run("bizextcaselist", exampleScript("case.json"));
        Map<String, Object> reloaded = at(out, "view.shownForms[1].view");
        assertEquals("EDIT", at(out, "view.shownForms[1].status"));
        assertEquals("isv1", at(reloaded, "model.isv"));
        // The version is read back as a millisecond timestamp.
        assertEquals((Object) 1714557600000L, at(reloaded, "model.version"));
        // sample_tag keeps the description as JSON under text, while the two markdown controls get
        // the fenced TypeScript and Java samples back.
        assertEquals("{\"text\":\"Runs before the bill is saved.\"}", at(reloaded, "model.sample_tag"));
        assertEquals("```ts\nclass MyExt {}\n```", at(reloaded, "controls.md_tssample.text"));
        assertEquals("```java\npublic class MyExt implements StdExtPlugin {}\n```", at(reloaded, "controls.md_javasample.text"));
        assertEquals(true, at(out, "view.shownForms[0].view.operations[0].cancelled"));
        assertEquals("BizExtCaseEdit_3", at(out, "view.shownForms[0].view.messages[0].text"));
        assertEquals("C001", at(out, "view.list.rows[0].number"));
    }

    @Test
    void blankScriptSampleCancelsSaveAndSubmitButTheSamplesAreWrittenBack() {
        // A new case with no pkId. The TypeScript sample is set to two spaces, then save and
        // submit run in that order, so operations[1] and messages[1] belong to submit.
        Map<String, Object> out = run("bos_bizextcase", "{seed:{" + SETTINGS + "},actions:["
            + "{do:'setText',key:'md_tssample',value:'  '},{do:'operation',key:'save'},{do:'operation',key:'submit'}]}");
        assertEquals(true, at(out, "view.operations[1].cancelled"));
        assertEquals("BizExtCaseEdit_3", at(out, "view.messages[1].text"));
        // Although the operations are cancelled, the blank sample still reaches tssample_tag
        // unchanged and sample_tag holds an empty text. Nothing is saved and no service is called.
        assertEquals("{\"text_ts\":\"  \"}", at(out, "view.model.tssample_tag"));
        assertEquals("{\"text\":\"\"}", at(out, "view.model.sample_tag"));
        assertNull(at(out, "saved.bos_bizextcase"));
        assertNull(at(out, "services"));
    }

    @Test
    void scriptInterfaceIsPickedAndAChangeOfTypeClearsItAndItsMustInput() {
        // After the script-interface.json steps, the picker was opened with callback selectts for
        // app1. The type ends at J, with both interface fields emptied, mustInput dropped on
        // interface_ts and a hint shown.
        Map<String, Object> out = run("bos_bizextcase", exampleScript("script-interface.json"));
        assertEquals("selectts", at(out, "view.shownForms[0].callBack"));
        assertEquals("选择脚本", at(out, "view.shownForms[0].caption"));
        assertEquals("app1", at(out, "view.shownForms[0].params.bizappid"));
        // The preselected row is built from ps1: FPK is its id and ClassName its class name, the
        // other columns are empty and rowKey is 0.
        assertEquals("[{\"FPK\":\"ps1\",\"Description\":\"\",\"ClassName\":\"kd.ts.BeforeSave\",\"DisplayName\":\"\",\"rowKey\":0}]",
            at(out, "view.shownForms[0].params.value"));
        assertEquals("J", at(out, "view.model.interfacetype"));
        assertEquals("", at(out, "view.model.interface"));
        assertEquals("", at(out, "view.model.interface_ts"));
        assertEquals(false, at(out, "view.controls.interface_ts.mustInput"));
        assertEquals("请先选择扩展接口类型为【Script class】，然后再选择接口定义脚本。", at(out, "view.messages[0].text"));
        // The client call gets interface_ts as its only argument.
        assertEquals(List.of("interface_ts"), at(out, "view.clientCalls[0].args"));
    }

    @Test
    void pickedScriptFillsBothInterfaces() {
        // Type S with an empty interface. The picker gets one blank row, and the class kd.ts.A
        // returned by the child fills both interface and interface_ts, which then becomes
        // must-input.
        Map<String, Object> out = openCase("{id:12,status:'A',bizapp:'app1',interfacetype:'S',interface:''}",
            "{do:'click',key:'interface_ts'},{do:'returnFromChild',form:'ide_select_ts_plugin',data:[{ClassName:'kd.ts.A'}]}");
        assertEquals("[{\"FPK\":\"\",\"Description\":\"\",\"ClassName\":\"\",\"DisplayName\":\"\",\"rowKey\":0}]",
            at(out, "view.shownForms[0].params.value"));
        assertEquals("kd.ts.A", at(out, "view.model.interface"));
        assertEquals("kd.ts.A", at(out, "view.model.interface_ts"));
        assertEquals(true, at(out, "view.controls.interface_ts.mustInput"));
    }

    @Test
    void loadDefaultsTheTypeAndAnExtensionPluginGetsTheStandardInterface() {
        // Setting the type to E on an open case replaces kd.bos.ext.IOld with the standard
        // extension plug-in interface. The second run has no status and no actions, and shows that
        // loading an empty type defaults it to J while the stored interface is kept.
        Map<String, Object> out = openCase("{id:12,status:'A',interfacetype:'',interface:'kd.bos.ext.IOld'}",
            "{do:'setValue',key:'interfacetype',value:'E'},{do:'click',key:'interface_ts'}");
        assertEquals("kd.bos.extplugin.StdExtPlugin", at(out, "view.model.interface"));
        assertEquals("E", at(out, "view.model.interfacetype"));
        Map<String, Object> loaded = openCase("{id:12,interfacetype:'',interface:'kd.bos.ext.IOld'}", "");
        assertEquals("J", at(loaded, "view.model.interfacetype"));
        assertEquals("kd.bos.ext.IOld", at(loaded, "view.model.interface"));
    }

    @Test
    void lockedCaseShowsItsScriptAndNoAppStopsThePicker() {
        // Status C with app1: clicking interface_ts opens ide_register_ts_plugin on the script ps1
        // whose class name matches, with no callback, instead of the picker.
        Map<String, Object> out = openCase("{id:12,status:'C',bizapp:'app1',interfacetype:'S',interface:'kd.ts.BeforeSave'}",
            "{do:'click',key:'interface_ts'}");
        assertEquals("ide_register_ts_plugin", at(out, "view.shownForms[0].formId"));
        assertEquals("ps1", at(out, "view.shownForms[0].params.bizscriptid"));
        assertEquals("app1", at(out, "view.shownForms[0].params.ServiceAppId"));
        assertNull(at(out, "view.shownForms[0].callBack"));
        // With no bizapp on the case, the click only shows the message key and opens no form.
        Map<String, Object> noApp = openCase("{id:12,status:'A',interfacetype:'S',interface:'kd.ts.Gone'}",
            "{do:'click',key:'interface_ts'}");
        assertEquals("RegisterTSPluginEdit_1", at(noApp, "view.messages[0].text"));
        assertEquals(0, ((List<?>) at(noApp, "view.shownForms")).size());
    }

    @Test
    void typeComboIsHiddenWithoutScriptRegistration() {
        // The settings lack registerKingScript, so the type combo is hidden. The isv of the new
        // case still comes from currentIsv.
        Map<String, Object> out = run("bos_bizextcase", "{seed:{settings:{currentIsv:'isv1'}}}");
        assertEquals(false, at(out, "view.visible.interfacetype"));
        assertEquals("isv1", at(out, "view.model.isv"));
    }

    @Test
    void savedBindingIsPublishedWithItsPluginsAndLogged() {
        // bind-plugins.json publishes case 21 with three plugins, the last under isv1. The log
        // entry joins the case number with the binding success text.
        Map<String, Object> out = run("bizextcaselist", exampleScript("bind-plugins.json"));
        assertEquals(List.of(21L), at(out, "services.dataLake[0].ids"));
        assertEquals(3, ((List<?>) at(out, "services.dataLake[0].records[0].plugins")).size());
        assertEquals("isv1.NewPlugin", at(out, "services.dataLake[0].records[0].plugins[2].pluginclass"));
        assertEquals("bindPlugin", at(out, "services.opLog[0].opKey"));
        assertEquals("C021，绑定插件成功", at(out, "services.opLog[0].opDesc"));
    }
}
