/*
 * Runs the business-extension case list and its plug-in binding form through scripted actions,
 * then checks the output map with `at`. Two tests replay example scripts. The rest use `openBind`,
 * which seeds one case row plus fixed data and opens case 31 with the given actions. The checks
 * cover which buttons show, how plug-in rows are stamped and guarded, and how the enable flag maps
 * to a checkbox.
 */
package kd.bos.designer.bizextplugin;

import static example.Run.at;
import static example.Run.run;
import static example.Run.exampleScript;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Plug-in bindings of a case: opening the binding, its plug-in rows and script plug-ins. */
class BizExtBindTest {
    /**
     * Opens the binding form on case 31 with settings for the current ISV isv1 and a fixed `now`,
     * one app, the script plugin ps1, and the given case row. `settings` is appended inside the
     * settings object, so it must start with a comma or be empty.
     */
    static Map<String, Object> openBind(String settings, String caseRow, String actions) {
        return run("bos_bizextpluginbind", "{pkId:31,seed:{settings:{currentIsv:'isv1',now:'2024-05-01 10:00:00'" + settings
            + "},data:{bos_devportal_bizapp:[{id:'app1'}],ide_pluginscript:[{id:'ps1',classname:'isv1.ts.First'}],"
            + "bos_bizextcase:[" + caseRow + "]}},actions:[" + actions + "]}");
    }

    @Test
    void bindPluginOpensTheBindingOfOneSelectedCase() {
        Map<String, Object> out = run("bizextcaselist", exampleScript("bind-plugins.json"));
        // The example script ends with exactly one form shown: the binding of case 21, opened for
        // edit in a new main tab. The view shows the case number C021.
        assertEquals("BizExtCaseList_0", at(out, "view.messages[0].text"));
        assertEquals(1, ((List<?>) at(out, "view.shownForms")).size());
        assertEquals("bos_bizextpluginbind", at(out, "view.shownForms[0].formId"));
        assertEquals(21L, (long) at(out, "view.shownForms[0].pkId"));
        assertEquals("EDIT", at(out, "view.shownForms[0].status"));
        assertEquals("MainNewTabPage", at(out, "view.shownForms[0].showType"));
        assertEquals("C021", at(out, "view.shownForms[0].view.model.number"));
    }

    @Test
    void pluginRowsAreStampedGuardedAndTheirEnableFlagsWrittenBack() {
        Map<String, Object> bind = at(run("bizextcaselist", exampleScript("bind-plugins.json")), "view.shownForms[0].view");
        // The first operation is cancelled with the message that plug-ins registered by another
        // developer may only be disabled, not deleted.
        assertEquals(true, at(bind, "operations[0].cancelled"));
        assertEquals("请勿删除非本开发商注册的插件，如不需要可关闭【启用】选项。", at(bind, "messages[0].text"));
        List<Map<String, Object>> rows = at(bind, "model.entryentity");
        assertEquals(3, rows.size());
        // Stored rows get pluginenable "0". The new third row is stamped with the current ISV,
        // creator dev7 and the seeded `now` as create time. Its pluginversion is a long taken from
        // that time, while row 1 keeps 0.
        assertEquals("0", rows.get(0).get("pluginenable"));
        assertEquals("0", rows.get(1).get("pluginenable"));
        assertEquals("0", rows.get(1).get("plugintype"));
        assertEquals("isv1", rows.get(2).get("pluginisv"));
        assertEquals("dev7", at(rows.get(2), "plugincreator.number"));
        assertEquals("2024-05-01 10:00:00", rows.get(2).get("plugincreatetime"));
        assertEquals((Object) 1714557600000L, rows.get(2).get("pluginversion"));
        assertEquals((Object) 0L, rows.get(1).get("pluginversion"));
        assertEquals(true, at(bind, "operations[2].success"));
    }

    @Test
    void enableFlagsBecomeCheckboxesAndOwnRowsMayBeDeleted() {
        // Selecting row index 1 deletes the second row, which belongs to isv1, and the delete
        // succeeds.
        Map<String, Object> out = openBind("", "{id:31,number:'C031',entryentity:[{id:1,pluginisv:'isv1',pluginenable:'0'},"
            + "{id:2,pluginisv:'isv1',pluginenable:''}]}", "{do:'selectRows',key:'entryentity',rows:[1]},"
            + "{do:'operation',key:'deleteentry'}");
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        assertEquals(1, rows.size());
        // A stored "0" shows as an unchecked checkbox, and a row loaded with "x" shows as checked.
        assertEquals(false, rows.get(0).get("pluginenable_checkbox"));
        assertEquals(true, at(out, "view.operations[0].success"));
        Map<String, Object> loaded = openBind("", "{id:31,entryentity:[{id:2,pluginisv:'isv1',pluginenable:'x'}]}", "");
        assertEquals(true, at(loaded, "view.model.entryentity[0].pluginenable_checkbox"));
    }

    @Test
    void scriptPluginsAreRegisteredSelectedAndEdited() {
        // With Java plug-ins not enabled, the Java add button is hidden and the script button
        // shown. The add dialog opens modal, without title or close.
        Map<String, Object> out = run("bos_bizextpluginbind", exampleScript("register-script.json"));
        assertEquals(false, at(out, "view.visible.btnaddjava"));
        assertEquals(true, at(out, "view.visible.btnts"));
        Map<String, Object> add = at(out, "view.shownForms[0]");
        assertEquals("Modal", add.get("showType"));
        assertEquals(false, add.get("showTitle"));
        assertEquals(false, add.get("showClose"));
        assertEquals(Map.of("modelType", "BizExtPlugin", "bizappid", "app1", "ServiceAppId", "ide", "customTemplateContent",
            "true", "scriptContext", "ts\nclass A {}", "__ExtInterface__", "kd.ts.IBeforeSave"), add.get("params"));
        assertEquals("[]", at(out, "view.shownForms[1].params.value"));
        assertEquals("NewWindow", at(out, "view.shownForms[2].showType"));
        assertEquals("ps1", at(out, "view.shownForms[2].params.bizscriptid"));
        assertEquals(List.of("RegisterTSPluginEdit_3", "RegisterTSPluginEdit_2", "RegisterTSPluginEdit_0"),
            ((List<Map<String, Object>>) at(out, "view.messages")).stream().map(m -> m.get("text")).toList());
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        assertEquals(3, rows.size());
        // The second row was renamed by the edit return and marked plugintype "2". The third row
        // is the newly registered isv1.ts.Second, owned by isv1.
        assertEquals("isv1.ts.Renamed", rows.get(1).get("pluginclass"));
        assertEquals("renamed", rows.get(1).get("pluginremark"));
        assertEquals("2", rows.get(1).get("plugintype"));
        assertEquals("isv1.ts.Second", rows.get(2).get("pluginclass"));
        assertEquals("isv1", rows.get(2).get("pluginisv"));
    }

    @Test
    void javaButtonFollowsTheSwitchAndTheInterfaceTypeAndNoAppStopsScripts() {
        // With the Java switch off and a Java interface type, the Java button shows and the script
        // button hides. Both script actions stop with message RegisterTSPluginEdit_1 and open no
        // form.
        Map<String, Object> out = openBind(",disableJavaPlugin:false", "{id:31,interfacetype:'J'}",
            "{do:'operation',key:'addts'},{do:'operation',key:'selectts'}");
        assertEquals(true, at(out, "view.visible.btnaddjava"));
        assertEquals(false, at(out, "view.visible.btnts"));
        assertEquals("RegisterTSPluginEdit_1", at(out, "view.messages[0].text"));
        assertEquals("RegisterTSPluginEdit_1", at(out, "view.messages[1].text"));
        assertEquals(0, ((List<?>) at(out, "view.shownForms")).size());
        Map<String, Object> off = openBind(",disableJavaPlugin:true", "{id:31,interfacetype:'J'}", "");
        // With disableJavaPlugin true, the Java button stays hidden even for interface type J.
        assertEquals(false, at(off, "view.visible.btnaddjava"));
    }
}
