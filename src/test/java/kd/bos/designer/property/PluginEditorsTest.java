/*
 * Tests the plug-in list editor ide_plugins and the registration dialog ide_registerplugin through
 * the run/at harness. The plugins helpers open the list for form E1 with the four entries in
 * PLUGINS, and tests splice in extra form metadata, params and settings. register opens the dialog
 * on its own. Checks follow child forms in shownForms, messages with their callbacks, enable and
 * visibility flags, and the returned plug-in list. Annotated is a real class, so the dialog can
 * load it by name and take its SdkPlugin name as the description.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static example.Run.exampleScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.annotation.SdkPlugin;

/** The plug-in list and the Java plug-in dialog with its checker. */
class PluginEditorsTest {
    /** A plug-in class that describes itself. */
    @SdkPlugin(name = "Annotated plug-in")
    public static class Annotated {
    }

    /**
     * The RowKeys are out of order: the inherited entry has 1 and a.Mine has 0, so opening sorts
     * a.Mine to row 0. The grid order is a.Mine, the inherited entry, a.Script, then a.Ts. Types 1
     * and 4 match those returned by the js and ts register dialogs below.
     */
    private static final String PLUGINS = "[{ClassName:'kd.bos.form.plugin.AbstractFormPlugin',Enabled:true,Inherit:true,RowKey:1},"
        + "{ClassName:'a.Mine',RowKey:0,Type:0,Events:[{Id:'e1',Remark:'r'}]},{ClassName:'a.Script',Type:1,RowKey:2},"
        + "{ClassName:'a.Ts',Type:4,RowKey:3}]";

    /**
     * Same as the four-argument form, with no extra form metadata.
     */
    private static Map<String, Object> plugins(String params, String settings, String actions) {
        return plugins("", params, settings, actions);
    }

    /**
     * meta is appended inside formmeta and params after the value list, so non-empty pieces must
     * start with a comma. settings is inserted as a whole literal.
     */
    private static Map<String, Object> plugins(String meta, String params, String settings, String actions) {
        return run("ide_plugins", "{parent:{formId:'bos_devpn_formdesign',pageId:'d1',params:{number:'bd_demo'},"
            + "cache:{modelType:'BillFormModel'}},seed:{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'E1',Key:'bd_demo'" + meta
            + "}}],settings:" + settings + "},params:{itemId:'E1',designerPageId:'d1',propertyName:'Plugins',"
            + "context:[{Id:'E1'}],value:" + PLUGINS + params + "},actions:" + actions + "}");
    }

    @Test
    void registeredPluginIsCheckedAndAppendedAndTheListComesBackInOrder() throws Exception {
        // The checker in the registration dialog first warns that the class subclasses the
        // inherited entry, then that it is not deployed. The returned list keeps the inherited
        // entry first and appends a.b.Mine with its event and condition expression.
        Map<String, Object> out = run(null, exampleScript("plugins.json"));
        assertEquals("当前插件是另一个插件【kd.bos.form.plugin.AbstractFormPlugin】的子类，可能会存在功能冲突并出现升级兼容性问题。",
            at(out, "view.shownForms[0].view.messages[0].text"));
        assertEquals("插件未部署。", at(out, "view.shownForms[0].view.messages[1].text"));
        List<Map<String, Object>> value = at(out, "view.returnData.value");
        assertEquals("[kd.bos.form.plugin.AbstractFormPlugin, a.b.Other, a.b.Mine]",
            value.stream().map(m -> m.get("ClassName")).toList().toString());
        assertEquals("beforeDoOperation", at(out, "view.returnData.value[2].Events[0].eventname"));
        assertEquals("a=1", at(out, "view.returnData.value[2].Events[0].ParamCondition.Expression"));
        assertEquals(false, at(out, "view.enable.moveup"));
        assertEquals(false, at(out, "view.enable.enabled#0"));
        assertEquals("", at(out, "view.returnData.alias"));
    }

    @Test
    void openSortsByRowKeyAndShowsTheButtonsTheModelAllows() {
        // hideJava together with disableJavaPlugin hides the Java register button, and
        // registerKingScript listing the model type shows the ts button. Clicking labelap sends
        // the client a help address built from the control key and locale, and exit closes the
        // editor.
        Map<String, Object> out = plugins(",hideJava:'true'", "{disableJavaPlugin:true,registerKingScript:['BillFormModel']}",
            "[{do:'click',key:'labelap'},{do:'click',key:'exit'}]");
        assertEquals("a.Mine", at(out, "view.model.entryentity[0].classname"));
        assertEquals("1", at(out, "view.model.entryentity[0].isinherit"));
        assertEquals("0", at(out, "view.model.entryentity[1].isinherit"));
        assertEquals("a.Mine", at(out, "view.model.entryentity1[0].classnamecombo"));
        assertEquals(true, at(out, "view.visible.registerts"));
        assertEquals(false, at(out, "view.visible.registerjs"));
        assertEquals(false, at(out, "view.visible.register"));
        assertEquals("http://localhost:8080/labelapzh-CN", at(out, "view.clientCalls[1].args[0]"));
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void scriptPluginsAreRegisteredThroughTheirDialogs() {
        // On a mobile model, registerjs opens the script register dialog with engine 0 and the
        // mobpage filter, passing the form number and app. Of the two entries returned, a.Mine is
        // already listed, so only js.New is appended, making five rows.
        Map<String, Object> js = plugins(",modelType:'MobileFormModel',bizappid:'app1'", "{}", "[{do:'itemClick',key:'advcontoolbarap',"
            + "item:'registerjs'},{do:'returnFromChild',form:'ide_register_ks_plugin',data:[{ClassName:'a.Mine'},{ClassName:'js.New',Type:1}]}]");
        assertEquals("0", at(js, "view.shownForms[0].params.engineType"));
        assertEquals("mobpage", at(js, "view.shownForms[0].params.scripttypefilter"));
        assertEquals("bd_demo", at(js, "view.shownForms[0].params.bizpagenumber"));
        assertEquals("app1", at(js, "view.shownForms[0].params.bizappid"));
        assertEquals(5, ((List<?>) at(js, "view.model.entryentity")).size());
        // selectts opens the chooser with engine 1 and the filter given in params. registerts
        // opens ide_register_kingscript, whose return becomes row 4.
        Map<String, Object> ts = plugins(",scriptfiltertype:'operate'", "{registerKingScript:true}", "[{do:'itemClick',"
            + "key:'advcontoolbarap',item:'selectts'},{do:'itemClick',key:'advcontoolbarap',item:'registerts'},"
            + "{do:'returnFromChild',form:'ide_register_kingscript',data:{ClassName:'ts.New',Type:4}}]");
        assertEquals("1", at(ts, "view.shownForms[0].params.engineType"));
        assertEquals("operate", at(ts, "view.shownForms[0].params.scripttypefilter"));
        assertEquals("ide_register_kingscript", at(ts, "view.shownForms[1].formId"));
        assertEquals("ts.New", at(ts, "view.model.entryentity[4].classname"));
    }

    @Test
    void editOpensTheDialogOfThePluginType() {
        // Trace: edit with no focus gives the select-data message. Row 3, the Type 4 entry, is
        // refused because script running is not enabled. Row 2, Type 1, opens ide_edit_ks_plugin.
        // Row 0 opens ide_registerplugin in edit mode for E1. Setting Annotated there and pressing
        // OK replaces row 0 with its class name and annotated description.
        Map<String, Object> out = plugins("", "{currentIsv:'kingdee'}", "[{do:'itemClick',key:'advcontoolbarap',item:'edit'},"
            + "{do:'rowClick',key:'entryentity',row:3},{do:'itemClick',key:'advcontoolbarap',item:'edit'},"
            + "{do:'rowClick',key:'entryentity',row:2},{do:'itemClick',key:'advcontoolbarap',item:'edit'},"
            + "{do:'rowClick',key:'entryentity',row:0},{do:'itemClick',key:'advcontoolbarap',item:'edit'},"
            + "{do:'setValue',form:'ide_registerplugin',key:'classname',value:'kd.bos.designer.property.PluginEditorsTest$Annotated'},"
            + "{do:'click',form:'ide_registerplugin',key:'ok'}]");
        assertEquals("请选择要执行的数据。", at(out, "view.messages[0].text"));
        assertEquals("脚本开发平台未启用，暂不支持编辑。", at(out, "view.messages[1].text"));
        assertEquals("ide_edit_ks_plugin", at(out, "view.shownForms[0].formId"));
        assertEquals("ide_registerplugin", at(out, "view.shownForms[1].formId"));
        assertEquals("E1", at(out, "view.shownForms[1].params.id"));
        assertEquals("isEdit", at(out, "view.shownForms[1].params.isEdit"));
        assertEquals("Annotated plug-in", at(out, "view.model.entryentity[0].description"));
        assertEquals("kd.bos.designer.property.PluginEditorsTest$Annotated", at(out, "view.model.entryentity[0].classname"));
    }

    @Test
    void editOfAKingScriptPluginResolvesTheServiceAppOfTheFormsApp() {
        // With runKingScript on, editing the Type 4 row opens the ts dialog and passes the form's
        // app as ServiceAppId.
        Map<String, Object> out = plugins(",bizappid:'app1'", "{runKingScript:true}", "[{do:'rowClick',key:'entryentity',row:3},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'edit'}]");
        assertEquals("ide_register_ts_plugin", at(out, "view.shownForms[0].formId"));
        assertEquals("app1", at(out, "view.shownForms[0].params.ServiceAppId"));
    }

    @Test
    void removeAndMoveKeepOwnPluginsBelowInheritedOnesUnderASpecialLock() {
        // Under speciallock, row 2 sits directly under the inherited row, so moveup is disabled
        // there while edit stays enabled.
        Map<String, Object> below = plugins(",locktype:'speciallock'", "{}", "[{do:'rowClick',key:'entryentity',row:2}]");
        assertEquals(false, at(below, "view.enable.moveup"));
        assertEquals(true, at(below, "view.enable.edit"));
        // Row 3 moves up to index 2 and is then unregistered. That leaves three rows, with
        // a.Script back at index 2 and moveup disabled again.
        Map<String, Object> out = plugins(",locktype:'speciallock'", "{}", "[{do:'rowClick',key:'entryentity',row:3},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'moveup',operation:'moveentryup'},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'unregister'}]");
        assertEquals("a.Script", at(out, "view.model.entryentity[2].classname"));
        assertEquals(3, ((List<?>) at(out, "view.model.entryentity")).size());
        assertEquals(false, at(out, "view.enable.moveup"));
        Map<String, Object> none = plugins("", "{}", "[{do:'itemClick',key:'advcontoolbarap',item:'unregister'}]");
        assertEquals("请选择要执行的数据。", at(none, "view.messages[0].text"));
    }

    @Test
    void eventsAreAddedOnceAndDeletedThroughTheirOperation() {
        // Selecting the event tab swaps in the three event toolbar items. Adding e1 to a.Mine is
        // refused because PLUGINS already gives it e1. e2 is added with its name and expression.
        // Deleting event row 0 removes e1, so only e2 comes back, with action OVERRIDE and the
        // expression as its condition.
        Map<String, Object> out = plugins("", "{}", "[{do:'tabSelect',key:'tabap',tab:'eventtab'},{do:'itemClick',key:'advcontoolbarap',"
            + "item:'eventadd'},{do:'returnFromChild',form:'ide_addevent',data:{eventid:'e1',classnamecombo:'a.Mine'}},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'eventadd'},{do:'returnFromChild',form:'ide_addevent',"
            + "data:{eventid:'e2',classnamecombo:'a.Mine',eventname:'afterBindData',expression:'x>1'}},"
            + "{do:'rowClick',key:'entryentity1',row:0},{do:'itemClick',key:'advcontoolbarap',item:'eventdelete',"
            + "operation:'deleteevententry'},{do:'click',key:'ok'}]");
        assertEquals("[eventadd, eventedit, eventdelete]", ((List<Map<String, Object>>) at(out, "view.controls.advcontoolbarap.items"))
            .stream().map(m -> m.get("Key")).toList().toString());
        assertEquals("不允许重复添加事件。", at(out, "view.messages[0].text"));
        List<Map<String, Object>> events = at(out, "view.returnData.value[0].Events");
        assertEquals(1, events.size());
        assertEquals("e2", events.get(0).get("Id"));
        assertEquals("OVERRIDE", events.get(0).get("Action"));
        assertEquals("x>1", at(out, "view.returnData.value[0].Events[0].ParamCondition.Expression"));
    }

    @Test
    void anExtensionWithoutRegisterRightHidesTheRegisterButtons() {
        // With DevType '2' and no RegisterFormPlugin, both register buttons are hidden; with that
        // flag, the js button shows. For BasedataControllers whose only entry is inherited, the
        // whole advconap toolbar is hidden.
        Map<String, Object> own = plugins(",DevType:'2'", "", "{}", "[]");
        assertEquals(false, at(own, "view.visible.register"));
        assertEquals(false, at(own, "view.visible.registerjs"));
        Map<String, Object> right = plugins(",DevType:'2',RegisterFormPlugin:true", "", "{}", "[]");
        assertEquals(true, at(right, "view.visible.registerjs"));
        Map<String, Object> none = run("ide_plugins", "{seed:{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'E1',DevType:'2'}}]},"
            + "params:{itemId:'E1',propertyName:'BasedataControllers',value:[{ClassName:'a.B',Inherit:true}]}}");
        assertEquals(false, at(none, "view.visible.advconap"));
    }

    /**
     * Opens the dialog for form E1. params is spliced after the id, so it must start with a comma.
     */
    private static Map<String, Object> register(String params, String settings, String actions) {
        return run("ide_registerplugin", "{seed:{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'E1',Key:'bd_demo'}}],settings:"
            + settings + "},params:{id:'E1'" + params + "},actions:" + actions + "}");
    }

    @Test
    void aPlatformPathNeedsConfirmationUnlessTheDeveloperIsThePlatforms() {
        // A class path under kd.bos, entered with a non-platform currentIsv, triggers the
        // not-deployed message and an OK/Cancel confirm. The confirm accepted on the retry returns
        // the class with RowKey 3 from params and Enabled false. The second run uses the
        // platform's currentIsv and returns at once with Enabled true.
        String actions = "[{do:'setValue',key:'classname',value:'kd.bos.x.P'},{do:'setValue',key:'description',value:'D'},"
            + "{do:'click',key:'ok'},{do:'answerConfirm',result:'Cancel'},{do:'setValue',key:'classname',value:'kd.bos.x.P'},"
            + "{do:'click',key:'ok'},{do:'answerConfirm',result:'OK'}]";
        // the cancelled OK added the class to the plugins param of its own request only: the retry is asked again
        Map<String, Object> out = register(",plugins:[{ClassName:'a.B'}],plugin:{ClassName:'my.Old',Description:'Old'},RowKey:3",
            "{currentIsv:'myisv'}", actions);
        assertEquals("插件未部署。", at(out, "view.messages[0].text"));
        assertEquals("updatePlugin_confirmCallBack", at(out, "view.messages[1].callBackId"));
        assertEquals("OKCancel", at(out, "view.messages[1].options"));
        assertEquals(5, ((List<?>) at(out, "view.messages")).size());
        assertEquals("updatePlugin_confirmCallBack", at(out, "view.messages[4].callBackId"));
        assertEquals("kd.bos.x.P", at(out, "view.returnData.ClassName"));
        assertEquals(3, ((Number) at(out, "view.returnData.RowKey")).intValue());
        assertEquals(Boolean.FALSE, at(out, "view.returnData.Enabled"));
        Map<String, Object> platform = register("", "{currentIsv:'kingdee'}", "[{do:'setValue',key:'classname',value:'kd.bos.x.P'},"
            + "{do:'setValue',key:'description',value:'D'},{do:'click',key:'ok'}]");
        assertEquals("kd.bos.x.P", at(platform, "view.returnData.ClassName"));
        assertEquals(true, at(platform, "view.returnData.Enabled"));
    }

    @Test
    void requiredFieldsDuplicatesAndClassRelationsAreRefused() {
        // OK with nothing set gives the path-required message. After only the classname is set,
        // the description-required message sits at index 2.
        Map<String, Object> empty = register("", "{}", "[{do:'click',key:'ok'},{do:'setValue',key:'classname',value:'a.B'},"
            + "{do:'click',key:'ok'}]");
        assertEquals("插件路径不能为空。", at(empty, "view.messages[0].text"));
        assertEquals("插件说明不能为空。", at(empty, "view.messages[2].text"));
        // a.B supplies the duplicate, and the enabled RegisterPlugin entry is the class the
        // parent-class check compares against.
        String list = ",plugins:[{ClassName:'a.B'},{ClassName:'kd.bos.designer.property.RegisterPlugin',Enabled:true}]";
        Map<String, Object> dup = register(list, "{}", "[{do:'setValue',key:'classname',value:'a.B'},"
            + "{do:'setValue',key:'description',value:'D'},{do:'click',key:'ok'}]");
        assertEquals("当前插件路径已存在，请确认后重试。", at(dup, "view.messages[1].text"));
        // In edit mode with rowKey 0, a.B is the row being edited, so it is not counted as a
        // duplicate and is returned.
        Map<String, Object> edited = register(list + ",isEdit:'isEdit',rowKey:0", "{currentIsv:'kingdee'}",
            "[{do:'setValue',key:'classname',value:'a.B'},{do:'setValue',key:'description',value:'D'},{do:'click',key:'ok'}]");
        assertEquals("a.B", at(edited, "view.returnData.ClassName"));
        // Choosing a superclass of the enabled listed plug-in puts the parent-class warning first.
        Map<String, Object> parent = register(list, "{}", "[{do:'setValue',key:'classname',"
            + "value:'kd.bos.form.plugin.AbstractFormPlugin'},{do:'setValue',key:'description',value:'D'},{do:'click',key:'ok'}]");
        assertEquals("当前插件是另一个插件【kd.bos.designer.property.RegisterPlugin】的父类，可能会存在功能冲突并出现升级兼容性问题。",
            at(parent, "view.messages[0].text"));
    }
}
