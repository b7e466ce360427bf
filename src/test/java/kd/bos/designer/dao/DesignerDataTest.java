/*
 * Drives the designer data layer through designerdata scripts. script builds the seed with
 * developer isv1, region cn and app app1 on route r1, call wraps one method call, and save runs
 * one save and returns its result. Actions run in order, and a later action can name an earlier
 * result as '$n', which is how blank models are created and then saved or loaded back. Results sit
 * at results[i], while stored rows show up under saved, savedSql and savedMetadata. Example.run is
 * used where a call is expected to end in an exception under errors.
 */
package kd.bos.designer.dao;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Example;

/** The designer's data layer, driven as the designer page calls it, and its save rules. */
class DesignerDataTest {
    /**
     * The caller's pieces are spliced with their own leading commas. settings goes after envRegion
     * inside settings, data goes after the bizapp list inside data, and seed goes after the data
     * object, for sql, metadata or config. actions enters the array as given.
     */
    private static String script(String settings, String data, String seed, String actions) {
        return "{seed:{settings:{currentIsv:'isv1',envRegion:'cn'" + settings + "},data:{bos_devportal_bizapp:[{id:'app1',"
            + "number:'demo',dbroute:'r1'}]" + data + "}" + seed + "},actions:[" + actions + "]}";
    }

    private static Map<String, Object> designer(String settings, String data, String seed, String actions) {
        return run("designerdata", script(settings, data, seed, actions));
    }

    /**
     * input is raw script text, so it can be an object literal or a quoted reference such as '$0'
     * to an earlier result.
     */
    private static String call(String method, String input) {
        return "{do:'designerData',method:'" + method + "',input:" + input + "}";
    }

    /** A bill's design content: the form B1 and its entity, with extra entity items and controls. */
    private static String bill(String entityItems, String controls) {
        // entityItems and controls are appended after the root items, each with its own leading
        // comma, so bill("", "") gives only form B1 and its bill entity on table tk_demo_bill.
        return "{formmeta:{_Type_:'FormMetadata',Id:'B1',Key:'demo_bill',Name:'Demo',ModelType:'BillFormModel',EntityId:'B1',"
            + "Isv:'isv1',Items:[{_Type_:'BillFormAp',Id:'B1',Key:'demo_bill'}" + controls + "]},entitymeta:{_Type_:'EntityMetadata',"
            + "Id:'B1',Key:'demo_bill',Name:'Demo',Isv:'isv1',Items:[{_Type_:'BillEntity',Id:'B1',Key:'demo_bill',Name:'Demo',"
            + "TableName:'tk_demo_bill'}" + entityItems + "]}}";
    }

    /**
     * Runs a single save with no extra seed and returns results[0].
     */
    private static Map<String, Object> save(String content) {
        return at(designer("", "", "", call("save", content)), "results[0]");
    }

    /**
     * Reads only the text of the first error.
     */
    private static String error(Map<String, Object> result) {
        return at(result, "errors[0].error");
    }

    @Test
    void newBillFromTheBillTemplateGetsPermissionsPrintingAndAnEntryContainer() throws Exception {
        // new-bill.json carries its own actions and is run with a null form key.
        String script = exampleScript("new-bill.json");
        Map<String, Object> out = run(null, script);
        Map<String, Object> form = at(out, "results[0].formmeta");
        // The bill is created under the bill template, so ParentId and InheritPath both hold the
        // template id and the root item is marked Inherit. LightExt points back at the new form
        // id.
        assertEquals("00305e8b000006ac", form.get("ParentId"));
        assertEquals("00305e8b000006ac", form.get("InheritPath"));
        assertEquals(true, at(form, "BuildContext.NewPage"));
        assertEquals(true, form.get("EnableGlobalExtLimits"));
        assertEquals(form.get("Id"), at(form, "LightExt.FormId"));
        List<Map<String, Object>> items = at(form, "Items");
        assertEquals(true, items.get(0).get("Inherit"));
        // The item Owaosp9pGa is absent from the new bill. bar_print sits under KEFmJcZ1zW, and
        // modifierfield is invisible.
        assertTrue(items.stream().noneMatch(i -> "Owaosp9pGa".equals(i.get("Id"))));
        assertTrue(items.stream().anyMatch(i -> "bar_print".equals(i.get("Key")) && "KEFmJcZ1zW".equals(i.get("ParentId"))));
        assertTrue(items.stream().anyMatch(i -> "modifierfield".equals(i.get("Key")) && Boolean.TRUE.equals(i.get("Invisible"))));
        assertEquals("bar_submit", at(form, "Items[0].MobMeta.Items[9].Key"));
        assertEquals("cardlistcolumnap2", at(form, "Items[0].MobListMeta.Items[9].Key"));
        Map<String, Object> entity = at(out, "results[0].entitymeta");
        // The entity root takes route1 as dbRoute and has no table name yet, with seven permission
        // items and seven operations.
        assertEquals("route1", at(entity, "Items[0].dbRoute"));
        assertNull(at(entity, "Items[0].TableName"));
        assertEquals(7, ((List<?>) at(entity, "Items[0].PermissionItems")).size());
        assertEquals(7, ((List<?>) at(entity, "Items[0].Operations")).size());
        assertEquals("演示单", at(form, "Name"));
        assertEquals("Demo bill", at(out, "results[0].localeItems.form[0].values.en_US"));
        // Creating the bill stores nothing, since the new page only reaches savedMetadata on save.
        assertEquals(List.of(), out.get("savedMetadata"));
    }

    @Test
    void newBaseDataUnderTheBaseTemplateGetsItsNameFieldOnceAndTheSubmitNetworkControl() {
        // The parent is the base template. Its entity has number and name fields, and its form has
        // the title and content panels, the content panel with a left padding of 0px.
        String parent = ",metadata:[{formmeta:{_Type_:'FormMetadata',Id:'1942c188000065ac',Key:'bos_basetpl',EntityId:'1942c188000065ac',"
            + "Items:[{_Type_:'BasedataFormAp',Id:'1942c188000065ac'},{_Type_:'FlexPanelAp',Id:'LL4BVAnADa',Key:'title',ParentId:'1942c188000065ac'},"
            + "{_Type_:'FlexPanelAp',Id:'PxNfkkak4s',Key:'content',ParentId:'1942c188000065ac',Style:{Padding:{Left:'0px'}}}]},entitymeta:{_Type_:"
            + "'EntityMetadata',Id:'1942c188000065ac',Items:[{_Type_:'BaseEntity',Id:'1942c188000065ac',NumberFieldId:'8oq6R4m9CA',"
            + "NameFieldId:'8oq6R4m9CF',Template:true},{_Type_:'TextField',Id:'8oq6R4m9CA',Key:'number',Name:'Number',ParentId:"
            + "'1942c188000065ac',FieldName:'fnumber'},{_Type_:'MuliLangTextField',Id:'8oq6R4m9CF',Key:'name',Name:'Name',"
            + "ParentId:'1942c188000065ac',FieldName:'fname'}]}}]";
        // createBlankModel is results[0], and the save of '$0' is results[1].
        Map<String, Object> out = designer("", "", parent, call("createBlankModel", "{modelType:'BaseFormModel',id:'demo_base',"
            + "name:'Base',parentId:'1942c188000065ac',bizappid:'app1'}") + "," + call("save", "'$0'"));
        List<Map<String, Object>> items = at(out, "results[0].entitymeta.Items");
        // Three entity items (root, number and name) show that the name field is not added a
        // second time. items[2] carries GL true.
        assertEquals(3, items.size());
        assertEquals(true, items.get(2).get("GL"));
        assertEquals("default_netctrl_submit", at(out, "results[0].entitymeta.Items[0].NetworkControl[0].Key"));
        // The root gets a background colour, and the content panel's left padding is 2px where the
        // parent had 0px.
        assertEquals("#E2E7EF", at(out, "results[0].formmeta.Items[0].BackColor"));
        assertEquals("2px", at(out, "results[0].formmeta.Items[2].Style.Padding.Left"));
        // The message supplier prints the whole save result when the save fails.
        assertEquals(true, at(out, "results[1].success"), () -> String.valueOf((Object) at(out, "results[1]")));
    }

    /**
     * Each row holds a model type, then the expected root form item type, then the expected root
     * entity item type. Several model types share a pair.
     */
    private static final String[][] MODEL_TYPES = {{"DynamicFormModel", "FormAp", "MainEntity"},
        {"CardModel", "FormAp", "MainEntity"}, {"BillFormModel", "BillFormAp", "BillEntity"},
        {"BaseFormModel", "BasedataFormAp", "BaseEntity"}, {"KMModel", "BillFormAp", "BillEntity"},
        {"MobileBillFormModel", "MobileBillFormAp", "BillEntity"}, {"MobileFormModel", "MobileFormAp", "MainEntity"},
        {"CarEntryMenuModel", "MobileFormAp", "MainEntity"}, {"WidgetFormModel", "FormAp", "MainEntity"},
        {"QueryListModel", "QueryListFormAp", "QueryEntity"}, {"ParameterFormModel_public", "FormAp", "MainEntity"},
        {"ParameterFormModel_bill", "FormAp", "MainEntity"}, {"UserGuideFormModel", "FormAp", "MainEntity"},
        {"MobUserGuideFormModel", "MobileFormAp", "MainEntity"}, {"BalanceModel", "BillFormAp", "BillEntity"},
        {"LogBillFormModel", "BillFormAp", "BillEntity"}, {"ReportQueryListModel", "QueryListFormAp", "QueryEntity"},
        {"WideTableBillFormModel", "BillFormAp", "WideTableBillEntity"},
        {"WideTableBaseFormModel", "BillFormAp", "WideTableBaseEntity"}, {"OtherModel", "FormAp", "MainEntity"}};

    @Test
    void everyModelTypeGetsItsBlankModelThatSavesAndReadsBack() {
        // Actions alternate create and save, so create i is results[2i] and its save is
        // results[2i+1], passed '$2i'. For example, i = 3 creates at results[6] and saves '$6' at
        // results[7].
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < MODEL_TYPES.length; i++) {
            actions.append(i == 0 ? "" : ",").append(call("createBlankModel", "{modelType:'" + MODEL_TYPES[i][0] + "',id:'k" + i
                + "',name:'N',bizappid:'app1'}")).append(",").append(call("save", "'$" + 2 * i + "'"));
        }
        Map<String, Object> out = designer("", "", "", actions.toString());
        for (int i = 0; i < MODEL_TYPES.length; i++) {
            Map<String, Object> blank = at(out, "results[" + 2 * i + "]");
            // The model type is passed as the assertion message, so a failure names the row.
            assertEquals(MODEL_TYPES[i][0], at(blank, "formmeta.ModelType"), MODEL_TYPES[i][0]);
            assertEquals(MODEL_TYPES[i][1], at(blank, "formmeta.Items[0]._Type_"), MODEL_TYPES[i][0]);
            assertEquals(MODEL_TYPES[i][2], at(blank, "entitymeta.Items[0]._Type_"), MODEL_TYPES[i][0]);
            // The root entity item takes the model's id and the key k plus the row index.
            assertEquals(blank.get("id"), at(blank, "entitymeta.Items[0].Id"));
            assertEquals("k" + i, at(blank, "entitymeta.Items[0].Key"));
            assertEquals(true, at(out, "results[" + (2 * i + 1) + "].success"), MODEL_TYPES[i][0]);
        }
        // Each save stores a form and an entity, as in the bill save, giving two entries per row.
        assertEquals(2 * MODEL_TYPES.length, ((List<?>) out.get("savedMetadata")).size());
        // Two blank models never share an id.
        assertNotEquals((Object) at(out, "results[0].id"), at(out, "results[2].id"));
    }

    @Test
    void aNewPageNeedsAnAppAndARegisteredDeveloper() {
        // No bizappid in the input, so creation fails with the app-empty message. The next run
        // seeds no settings, so no developer is registered.
        Map<String, Object> noApp = Example.run("designerdata", script("", "", "", call("createBlankModel",
            "{modelType:'DynamicFormModel',id:'k',name:'N'}")));
        assertTrue(at(noApp, "errors[0].exception").toString().contains("bizappid为空"));
        Map<String, Object> noIsv = Example.run("designerdata", "{seed:{data:{bos_devportal_bizapp:[{id:'app1'}]}},actions:["
            + call("createBlankModel", "{modelType:'DynamicFormModel',id:'k',name:'N',bizappid:'app1'}") + "]}");
        assertTrue(at(noIsv, "errors[0].exception").toString().contains("当前数据中心未注册开发商"));
    }

    /**
     * Source bill S1 owns plugin a.Own, inherits b.Inh and has the JS plugin JS1, with its own
     * tables and the Template flag. S2 is a second form on entity S1 without entitymeta of its
     * own.
     */
    private static final String SOURCE = ",metadata:[{formmeta:{_Type_:'FormMetadata',Id:'S1',Key:'demo_src',ModelType:'BillFormModel',"
        + "EntityId:'S1',Items:[{_Type_:'BillFormAp',Id:'S1',Key:'demo_src',Plugins:[{ClassName:'a.Own'},{ClassName:'b.Inh',"
        + "Inherit:true}],JsPlugins:[{Fpk:'JS1',ClassName:'S1_JS1'}]}]},entitymeta:{_Type_:'EntityMetadata',Id:'S1',Key:'demo_src',"
        + "Items:[{_Type_:'BillEntity',Id:'S1',Key:'demo_src',TableName:'tk_src',Template:true},{_Type_:'EntryEntity',Id:'N1',"
        + "Key:'lines',ParentId:'S1',TableName:'tk_src_e'}]}},{formmeta:{_Type_:'FormMetadata',Id:'S2',Key:'demo_layout',"
        + "ModelType:'BillFormModel',EntityId:'S1',Items:[{_Type_:'BillFormAp',Id:'S2'}]}}]";

    @Test
    void copyingAPageRenamesItsScriptAndDropsWhatTheSourceOwned() {
        // The plugin script row JS1 supplies the script body that the copy duplicates.
        Map<String, Object> out = designer("", ",ide_pluginscript:[{id:'JS1',txt_scriptcontext_tag:'f()',bizunitid:'u1'}]", SOURCE,
            call("createBlankModel", "{isCopy:true,srcFormId:'S1',modelType:'BillFormModel',id:'demo_copy',name:'Copy',"
                + "bizappid:'app1'}"));
        String id = at(out, "results[0].id");
        Map<String, Object> root = at(out, "results[0].formmeta.Items[0]");
        // Only the inherited plugin survives. The owned a.Own is dropped.
        assertEquals(List.of(Map.of("_Type_", "Plugin", "ClassName", "b.Inh", "Inherit", true)), root.get("Plugins"));
        String fpk = at(root, "JsPlugins[0].Fpk");
        // The JS plugin's class name is the copy's id, an underscore and the Fpk.
        assertEquals(id + "_" + fpk, at(root, "JsPlugins[0].ClassName"));
        assertEquals(true, at(out, "results[0].formmeta.BuildContext.CopyPage"));
        // The copied script is stored as a second ide_pluginscript row, numbered from the new key,
        // _JSScript_ and the Fpk, with the same body and cbox_script_type 14.
        Map<String, Object> script = at(out, "saved.ide_pluginscript[1]");
        assertEquals("demo_copy_JSScript_" + fpk, script.get("txt_scriptnumber"));
        assertEquals("f()", script.get("txt_scriptcontext_tag"));
        assertEquals("14", script.get("cbox_script_type"));
        // Both table names and the Template flag are cleared, and dbRoute comes from app1's r1.
        assertNull(at(out, "results[0].entitymeta.Items[0].TableName"));
        assertNull(at(out, "results[0].entitymeta.Items[1].TableName"));
        assertNull(at(out, "results[0].entitymeta.Items[0].Template"));
        assertEquals("r1", at(out, "results[0].entitymeta.Items[0].dbRoute"));
        // isCopy given as the string 'true' still asks for a copy. S2 is a second form on S1's
        // entity and is refused with an exception.
        Map<String, Object> layout = Example.run("designerdata", script("", "", SOURCE, call("createBlankModel",
            "{isCopy:'true',srcFormId:'S2',modelType:'BillFormModel',id:'x',name:'X',bizappid:'app1'}")));
        assertTrue(at(layout, "errors[0].exception").toString().contains("该类型单据不支持复制"));
    }

    @Test
    void aPrintTemplateIsNoFormAndPrintsItsOwnEntityByDefault() {
        // A print model is PrintMetadata with its own id as EntityId, isv1 as owner, an empty
        // bizappid and subSystem 1.
        Map<String, Object> out = designer("", "", "", call("createPrintModel", "{modelType:'PrintModel',id:'demo_print',name:'Print'}"));
        assertEquals("PrintMetadata", at(out, "results[0].formmeta._Type_"));
        assertEquals((Object) at(out, "results[0].id"), at(out, "results[0].formmeta.EntityId"));
        assertEquals("isv1", at(out, "results[0].formmeta.Isv"));
        assertEquals("", at(out, "results[0].bizappid"));
        assertEquals(1, (Integer) at(out, "results[0].subSystem"));
    }

    @Test
    void aSavedPageReadsBackAsItWasSaved() {
        // Saves a bill with one text field and its control, then loads B1 back through
        // EntityDesignerData.
        Map<String, Object> out = designer("", "", "", call("save", bill(",{_Type_:'TextField',Id:'T1',Key:'remark',Name:'Remark',"
            + "ParentId:'B1',FieldName:'fremark'}", ",{_Type_:'FieldAp',Id:'T1',Key:'remark',FieldId:'T1',ParentId:'B1'}"))
            + ",{do:'designerData',class:'EntityDesignerData',method:'loadDesignerMetadata',id:'B1',lang:'zh_CN'}");
        assertEquals(true, at(out, "results[0].success"));
        assertEquals("保存成功。", at(out, "results[0].message"));
        // The form and the entity are stored in that order.
        assertEquals(List.of("form:B1", "entity:B1"), out.get("savedMetadata"));
        // The loaded field keeps its column fremark, and the control keeps its FieldId T1.
        assertEquals("fremark", at(out, "results[1].entitymeta.Items[1].FieldName"));
        assertEquals("T1", at(out, "results[1].formmeta.Items[1].FieldId"));
    }

    @Test
    void badKeysAndTableNamesAreRefused() {
        // Only the form root item's key changes to demo_bill_mob, since every other demo_bill is
        // followed by a comma.
        String mob = bill("", "").replace("demo_bill'}", "demo_bill_mob'}");
        assertEquals("表单标识不能用'_mob'做为后缀。", error(save(mob)));
        // The config designer.save.ignorechecknumber lets the same key through.
        assertEquals(true, at(designer("", "", ",config:{'designer.save.ignorechecknumber':'true'}", call("save", mob)), "results[0].success"));
        // tk_a_much_too_long_table_name has 29 characters, over the limit of 25.
        assertEquals("表名长度不能超过25个字符。", error(save(bill("", "").replace("tk_demo_bill", "tk_a_much_too_long_table_name"))));
        assertEquals("表名必须由字母、数字或下划线组成。", error(save(bill("", "").replace("tk_demo_bill", "tk-demo"))));
        // Only the entity root key gets the hyphen, because this pattern appears only there.
        assertEquals("标识必须由字母、数字或下划线组成。", error(save(bill("", "").replace("Key:'demo_bill',Name:'Demo',Table",
            "Key:'demo-bill',Name:'Demo',Table"))));
        // The entry table TK_DEMO_BILL differs from tk_demo_bill only in case and still clashes.
        // The message names the bill entity by its name Demo.
        assertEquals("tk_demo_bill和Lines表名不能相同。".replace("tk_demo_bill", "Demo"), error(save(bill(",{_Type_:'EntryEntity',"
            + "Id:'N1',Key:'lines',Name:'Lines',ParentId:'B1',TableName:'TK_DEMO_BILL'}", ""))));
        // Another form O1 already uses the key demo_bill.
        Map<String, Object> taken = at(designer("", "", ",metadata:[{formmeta:{_Type_:'FormMetadata',Id:'O1',Key:'demo_bill',"
            + "Items:[{_Type_:'FormAp',Id:'O1'}]}}]", call("save", bill("", ""))), "results[0]");
        assertEquals("表单标识已存在。", error(taken));
    }

    @Test
    void aSaveNeedsTheDeveloperThatOwnsThePage() {
        // The first save claims owner isv2 while the current developer is isv1, and it is refused.
        // The second save adds isDeveloper:true and passes.
        Map<String, Object> out = designer("", "", "", call("save", bill("", "").replace("Isv:'isv1',Items:[{_Type_:'BillFormAp'",
            "Isv:'isv2',Items:[{_Type_:'BillFormAp'")) + "," + call("save", bill("", "").replace("{formmeta:", "{isDeveloper:true,"
            + "formmeta:").replace("Isv:'isv1',Items:[{_Type_:'BillFormAp'", "Isv:'isv2',Items:[{_Type_:'BillFormAp'")));
        assertEquals("修改的元数据不属于当前开发商isv1，无法保存。请扩展该元数据后再进行修改。", error(at(out, "results[0]")));
        assertEquals(true, at(out, "results[1].success"));
        // With no seed there is no current developer, and the save fails.
        Map<String, Object> noIsv = run("designerdata", "{actions:[" + call("save", bill("", "")) + "]}");
        assertEquals(false, at(noIsv, "results[0].success"));
    }

    @Test
    void linksAndHtmlAreCheckedBeforeTheEntity() {
        // A link starting with javascript: is refused outright.
        String link = ",{_Type_:'HyperlinkAp',Id:'H1',Key:'link',ParentId:'B1',LinkUrl:'javascript:alert(1)'}";
        assertEquals("超链接:link 的链接地址格式不合法，请重新输入。", error(save(bill("", link))));
        // An inline event handler in HTML only warns by default, and the message starts with the
        // save success text.
        String html = ",{_Type_:'HtmlAp',Id:'H2',Key:'html',ParentId:'B1',HtmlContent:'<p onclick=x()>a</p>'}";
        Map<String, Object> warned = save(bill("", html));
        assertEquals(true, warned.get("warning"));
        assertTrue(warned.get("message").toString().startsWith("保存成功。HTML控件:html 内容存在白名单外的元素"));
        // With htmlxsscheck on in that app parameter group, the same HTML becomes a level 2 error.
        // Without the onclick, it saves.
        Map<String, Object> strict = at(designer(",appParameters:{'83bfebc800003dac':{htmlxsscheck:true}}", "", "",
            call("save", bill("", html))), "results[0]");
        assertEquals(2, (Integer) at(strict, "errors[0].level"));
        assertEquals(true, save(bill("", html.replace(" onclick=x()", ""))).get("success"));
    }

    @Test
    void baseDataNeedsItsNumberFieldAndWarnsWithoutItsNameField() {
        // The bill becomes base data without a number field, which is an error. Adding
        // NumberFieldId T1 lets it save, but the missing name field is returned in
        // showMessageType.
        String base = bill("", "").replace("BillFormModel", "BaseFormModel").replace("BillEntity", "BaseEntity");
        assertEquals("基础资料编码字段不能为空。", error(save(base)));
        Map<String, Object> warned = save(base.replace("TableName:'tk_demo_bill'", "TableName:'tk_demo_bill',NumberFieldId:'T1'"));
        assertEquals(true, warned.get("success"));
        assertEquals("基础资料名称字段不能为空。", warned.get("showMessageType"));
        assertEquals("B1", warned.get("id"));
    }

    @Test
    void aRepeatedDatabaseNameOnARangeNamesTheSideThatClashes() {
        // The range's end side reuses fdate, the plain field's column.
        String fields = ",{_Type_:'TextField',Id:'T1',Key:'enddate',Name:'Plain',ParentId:'B1',FieldName:'fdate'},"
            + "{_Type_:'DateRangeField',Id:'R1',Key:'range',Name:'Range',ParentId:'B1',FieldName:'frange',StartDateFieldKey:'rbegin',"
            + "StartDateFieldName:'fdatebegin',EndDateFieldKey:'rend',EndDateFieldName:'fdate'}";
        // The message names the entity, the range with its end-date key, and the plain field with
        // its column.
        assertEquals("字段名重复：“Demo”，“Range.结束日期字段（rend）”，“Plain（fdate）”。", error(save(bill(fields, ""))));
        // Two plain fields share the column fa, and the message lists both with their keys.
        assertEquals("“Demo”中存在重复的字段名：Second“b”，First“a”。", error(save(bill(",{_Type_:'TextField',Id:'T1',Key:'a',"
            + "Name:'First',ParentId:'B1',FieldName:'fa'},{_Type_:'TextField',Id:'T2',Key:'b',Name:'Second',ParentId:'B1',FieldName:'fa'}",
            ""))));
    }

    @Test
    void theNameVersionWarningDoesNotSkipThePrimaryKeyCheck() {
        // Base data whose number and name field is the DateTimeField D1, with name versioning on,
        // PkType 2 and version control on D1. The save must fail with EnableNameVersion as the
        // first error.
        String base = bill(",{_Type_:'DateTimeField',Id:'D1',Key:'since',Name:'Since',ParentId:'B1',FieldName:'fsince'}",
            ",{_Type_:'FieldAp',Id:'A1',Key:'since',Name:'Since',FieldId:'D1',ParentId:'B1'}").replace("BillFormModel", "BaseFormModel")
            .replace("BillEntity',Id:'B1'", "BaseEntity',Id:'B1',NumberFieldId:'D1',NameFieldId:'D1',EnableNameVersion:true,PkType:2,"
                + "CustomProperties:{VersionControl:'D1'}");
        Map<String, Object> out = save(base);
        assertEquals(false, out.get("success"));
        assertEquals("EnableNameVersion", at(out, "errors[0].propertyName"));
    }

    @Test
    void theEncryptFlagOfAFieldMayChangeOnlyWhileItsTableIsEmpty() {
        String table = "t_meta_mainentityinfo";
        // The new content replaces ENC with ,Encrypt:true and the old with nothing, so the only
        // difference is the Encrypt flag on Num.
        String content = "{formmeta:{_Type_:'FormMetadata',Id:'B1',Key:'demo',Name:'Demo',ModelType:'DynamicFormModel',EntityId:'B1',"
            + "Isv:'isv1',Items:[{_Type_:'FormAp',Id:'B1',Key:'demo'}]},entitymeta:{_Type_:'EntityMetadata',Id:'B1',Items:[{_Type_:'MainEntity',"
            + "Id:'B1',Key:'demo',Name:'Demo',TableName:'" + table + "'},{_Type_:'TextField',Id:'T1',Key:'num',Name:'Num',"
            + "ParentId:'B1',FieldName:'fnumber'ENC}]}}";
        String save = "{do:'designerData',method:'save',input:" + content.replace("ENC", ",Encrypt:true") + ",old:"
            + content.replace("ENC", "") + "}";
        // One row in t_meta_mainentityinfo makes the table non-empty, so the change is refused.
        // With no rows, the same save passes.
        Map<String, Object> full = designer("", "", ",sql:{" + table + ":[{fid:'X',fnumber:'n'}]}", save);
        assertEquals("\"Num\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性。", error(at(full, "results[0]")));
        assertEquals(true, at(designer("", "", "", save), "results[0].success"));
    }

    @Test
    void aPrintTemplateWithoutAppTakesTheAppOfItsEntity() {
        // Print template PR1 prints entity B9 and has no app of its own. B9's form belongs to
        // app1.
        String print = "{formmeta:{_Type_:'PrintMetadata',Id:'PR1',Key:'demo_print',ModelType:'PrintModel',EntityId:'B9',Isv:'isv1'}}";
        Map<String, Object> out = designer("", "", ",sql:{t_meta_bizunitrelform:[{fformid:'PR1'}]},metadata:[{formmeta:{_Type_:'FormMetadata',"
            + "Id:'B9',Key:'bd_x',BizappId:'app1',Items:[{_Type_:'BillFormAp',Id:'B9'}]}}]", call("save", print) + ","
            + call("save", print.replace("PR1", "PR2")));
        // PR1's bizunitrelform row gets fbizappid app1. PR2 reuses the key demo_print and is
        // refused.
        assertEquals(true, at(out, "results[0].success"));
        assertEquals("app1", at(out, "savedSql.t_meta_bizunitrelform[0].fbizappid"));
        assertEquals("表单标识已存在。", error(at(out, "results[1]")));
    }

    @Test
    void designContentTurnsIntoDesignXmlAndOtherLanguages() {
        // Creates a form with Chinese and English names, turns it into design rows, then reads it
        // back in en_US.
        Map<String, Object> out = designer("", "", "", call("createBlankModel", "{modelType:'DynamicFormModel',id:'demo_dyn',name:{zh_CN:'演示',"
            + "en_US:'Demo'},bizappid:'app1'}") + ",{do:'designerData',method:'getDesignerMeatadata',input:'$0'},"
            + "{do:'designerData',method:'getMeatadata',input:'$0',lang:'en_US'}");
        // The form row comes first and starts with the new id. An entity row follows, and English
        // text shows up as a text element.
        List<Map<String, Object>> rows = at(out, "results[1]");
        assertTrue(rows.get(0).get("dataXml").toString().startsWith("<FormMetadata><Id>" + at(out, "results[0].id")));
        assertTrue(rows.stream().anyMatch(r -> r.get("dataXml").toString().startsWith("<EntityMetadata>")));
        assertTrue(rows.stream().anyMatch(r -> r.get("dataXml").toString().contains("<text>Demo</text>")));
        assertEquals("Demo", at(out, "results[2].formmeta.Name"));
        assertEquals("演示", at(out, "results[2].localeItems.form[0].values.zh_CN"));
    }

    @Test
    void savedMetadataIsExportedToTheSubsystemLibraryAndPushedInGitMode(@TempDir Path dir) {
        // Backslashes become slashes so the paths fit the script string and the expected file
        // paths.
        String lib = dir.resolve("lib").toString().replace("\\", "/");
        String repo = dir.resolve("repo").toString().replace("\\", "/");
        // Subsystem Bos points at lib, and gitrepository points at repo.
        Map<String, Object> out = designer(",publicParameters:{gitrepository:'" + repo + "'}", ",bos_devportal_subsystem:[{id:'s1',"
            + "number:'Bos',libaddress:'" + lib + "'}]", "", call("save", bill("", ""))
            + ",{do:'designerData',method:'exportMetadata',id:'B1',subSystem:'Bos'},{do:'designerData',method:'exportMetadata',"
            + "id:'B1',subSystem:'Other'},{do:'designerData',method:'gitSave',id:'B1',gitSessionId:'',bizAppId:'app1'},"
            + "{do:'designerData',method:'gitSave',id:'B1',gitSessionId:'g1',bizAppId:'app1'}");
        // Exporting to Bos writes the form and entity XML files into lib. Subsystem Other gives no
        // result, gitSave without a session returns no file paths, and session g1 writes the form
        // under repo/app1/page.
        assertEquals(List.of(lib + "/demo_bill.form.xml", lib + "/demo_bill.entity.xml"), at(out, "results[1].filePath"));
        assertTrue(Files.exists(Paths.get(lib, "demo_bill.entity.xml")));
        assertNull(at(out, "results[2]"));
        assertEquals(List.of(), at(out, "results[3].filePath"));
        assertTrue(Files.exists(Paths.get(repo, "app1", "page", "demo_bill.form.xml")));
    }

    @Test
    void rollingAnExtensionBackKeepsItsRootAndTakesEverythingElseFromTheParent() {
        // Parent P1 has a list meta and billno. Extension X1 has its own colour, table tk_x and an
        // extra field.
        Map<String, Object> out = designer(",currUserId:7", "", ",metadata:[{formmeta:{_Type_:'FormMetadata',Id:'P1',Key:'demo',EntityId:'P1',"
            + "Items:[{_Type_:'BillFormAp',Id:'P1',ListMeta:{_Type_:'FormMetadata',Id:'PL',Items:[{_Type_:'ListFormAp',Id:'PL'}]}},"
            + "{_Type_:'FieldAp',Id:'A1',Key:'billno',ParentId:'P1'}]},entitymeta:{_Type_:'EntityMetadata',Id:'P1',Items:[{_Type_:"
            + "'BillEntity',Id:'P1'},{_Type_:'TextField',Id:'F1',Key:'billno',ParentId:'P1'}]}},{formmeta:{_Type_:'FormMetadata',Id:'X1',"
            + "Key:'demo_ext',ParentId:'P1',ModelType:'BillFormModel',Items:[{_Type_:'BillFormAp',Id:'X1',BackColor:'#fff'},"
            + "{_Type_:'FieldAp',Id:'A9',Key:'extra',ParentId:'X1'}]},entitymeta:{_Type_:'EntityMetadata',Id:'X1',Items:[{_Type_:"
            + "'BillEntity',Id:'X1',TableName:'tk_x'},{_Type_:'TextField',Id:'F9',Key:'extra',ParentId:'X1'}]}}]",
            "{do:'designerData',method:'rollbackExtBillMetadataToBegin',id:'X1'}");
        // Rollback returns form and entity XML without storing anything. The root keeps X1's
        // BackColor and table but gains P1's ListMeta and billno, extra is gone, and the modifier
        // is user 7.
        List<Map<String, Object>> rows = at(out, "results[0]");
        String form = rows.get(0).get("dataXml").toString();
        assertTrue(form.contains("<BackColor>#fff</BackColor><ListMeta><FormMetadata><Id>PL</Id>"));
        assertTrue(form.contains("<Key>billno</Key>") && !form.contains("extra"));
        assertTrue(form.contains("<ModifierId>7</ModifierId>"));
        String entity = rows.get(1).get("dataXml").toString();
        assertTrue(entity.contains("<TableName>tk_x</TableName>") && entity.contains("billno") && !entity.contains("extra"));
        assertEquals(List.of(), out.get("savedMetadata"));
    }

    @Test
    void theEntityDesignerBuildsItsFormAndChecksEntityKeys() {
        // An entity-only design whose root key demo_entity differs from the entitymeta Key old,
        // and whose caption old differs from the root name.
        String entity = "{modelType:'DynamicFormModel',caption:'old',entitymeta:{_Type_:'EntityMetadata',Id:'EN1',Key:'old',Name:'Old',"
            + "BizappId:'app1',Isv:'isv1',Items:[{_Type_:'MainEntity',Id:'EN1',Key:'demo_entity',Name:'Demo entity',"
            + "EnableInheritProperty:false},{_Type_:'TextField',Id:'T1',Key:'code_id',Name:'Code',ParentId:'EN1'}]}}";
        // Save, load back, then save again with a field key that starts with a digit.
        Map<String, Object> out = designer("", "", "", "{do:'designerData',class:'EntityDesignerData',method:'save',input:" + entity + "},"
            + "{do:'designerData',class:'EntityDesignerData',method:'loadDesignerMetadata',id:'EN1',lang:'zh_CN'},"
            + "{do:'designerData',class:'EntityDesignerData',method:'save',input:" + entity.replace("'code_id'", "'9code'") + "}");
        assertEquals(true, at(out, "results[0].success"));
        // The built form takes its key, its name and EnableInheritProperty from the root entity
        // item. The loaded entity has EnableExtendProperty true.
        assertEquals("demo_entity", at(out, "results[1].formmeta.Items[0].Key"));
        assertEquals("Demo entity", at(out, "results[1].formmeta.Name"));
        assertEquals(false, at(out, "results[1].formmeta.Items[0].EnableInheritProperty"));
        assertEquals(true, at(out, "results[1].entitymeta.Items[0].EnableExtendProperty"));
        assertEquals("字段标识：“9code”不能以数字开头。", error(at(out, "results[2]")));
    }

    @Test
    void anOriginalLayoutCopiesTheDefaultLayoutOfItsParent() {
        // Parent L1 has InheritPath T0 and a billno control.
        Map<String, Object> out = designer("", "", ",metadata:[{formmeta:{_Type_:'FormMetadata',Id:'L1',Key:'demo',EntityId:'L1',InheritPath:'T0',"
            + "Items:[{_Type_:'BillFormAp',Id:'L1'},{_Type_:'FieldAp',Id:'A1',Key:'billno',ParentId:'L1'}]},entitymeta:{_Type_:"
            + "'EntityMetadata',Id:'L1',Items:[{_Type_:'BillEntity',Id:'L1',Template:true}]}}]",
            call("createOriginalLayout", "{modelType:'BillFormModel',id:'demo_child',name:'Child',parentId:'L1',bizappid:'app1'}"));
        Map<String, Object> form = at(out, "results[0].formmeta");
        // The new layout's path appends L1 to T0, and the inherited billno control is re-parented
        // to the new form id.
        assertEquals("T0,L1", form.get("InheritPath"));
        assertEquals(form.get("Id"), at(form, "Items[1].ParentId"));
        assertEquals(true, at(form, "Items[1].Inherit"));
        assertEquals("isv1", form.get("Isv"));
        assertEquals(true, at(form, "BuildContext.NewPage"));
    }

    @Test
    void aLayoutOfAnEntityWithoutInheritPathStartsItsPathAtTheDefaultLayout() {
        // L1 has no InheritPath, so the path starts at L1.
        Map<String, Object> out = designer("", "", ",metadata:[{formmeta:{_Type_:'FormMetadata',Id:'L1',Key:'demo',EntityId:'L1',"
            + "Items:[{_Type_:'BillFormAp',Id:'L1'}]},entitymeta:{_Type_:'EntityMetadata',Id:'L1',Items:[{_Type_:'BillEntity',Id:'L1'}]}}]",
            call("createOriginalLayout", "{modelType:'BillFormModel',id:'demo_layout',name:'Layout',entityId:'L1',islayout:true,bizappid:'app1'}"));
        assertEquals("L1", at(out, "results[0].formmeta.InheritPath"));
    }

    @Test
    void aShardingFieldKeyTakenOverByANewFieldIsReportedNotACrash() {
        // Old F1 and new F2 share the key amount on column famount, a sharding field of
        // tk_demo_bill. The key change is reported as an error.
        String save = "{do:'designerData',method:'save',input:" + bill(",{_Type_:'TextField',Id:'F2',Key:'amount',FieldName:'famount',"
            + "ParentId:'B1'}", "") + ",old:" + bill(",{_Type_:'TextField',Id:'F1',Key:'amount',FieldName:'famount',ParentId:'B1'}", "") + "}";
        Map<String, Object> out = designer(",shardingTables:{tk_demo_bill:{fields:['famount']}}", "", "", save);
        assertEquals("amount作为分片属性或分片快速索引，不允许修改标识。", error(at(out, "results[0]")));
    }

    private static String drop(String item, String container) {
        // Builds a drop query from the dragged item and a container of the given type.
        return "{do:'designerData',method:'isSupportCreateListUIElement',item:" + item + ",container:{_Type_:'" + container + "'}}";
    }

    @Test
    void listDropRulesPickTheElementToCreateOrSayWhyNot() {
        // The domain model gives TextListColumnAp a ColumnOrderAndFilter combo with items 2 and 1.
        Map<String, Object> out = designer(",domainModels:{BillListCardViewModel:{TextListColumnAp:[{propertyName:'ColumnOrderAndFilter',"
            + "editor:{type:'combo',items:[{id:'2'},{id:'1'}]}}]}}", "", "", drop("{Type:'TextListColumnAp'}", "CardRowPanelAp") + ","
            + drop("{Type:'DateListColumnAp',CommonFilterApType:'CommonDateFilterColumnAp',DataType:'date',ClientType:'checkbox'}",
                "FilterGridViewAp") + "," + drop("{Name:'Remark',DataType:'text',IsBaseData:false,CommonFilterApType:'X'}",
                "FilterGridViewAp") + "," + drop("{Type:'MergeListColumnAp'}", "MergeListColumnAp") + ","
            + "{do:'designerData',method:'isSupportListColumnOrderAndFilter',modelType:'BillListCardViewModel',type:'TextListColumnAp'}");
        // A text column on a card row becomes a card text column. A date column with a checkbox
        // client type on the filter grid becomes a checkbox group filter, with the date filter as
        // its sub item.
        assertEquals("CardTextListColumnAp", at(out, "results[0].newItem._Type_"));
        assertEquals("CommonCheckBoxGroupFilterColumnAp", at(out, "results[1].newItem._Type_"));
        assertEquals("CommonDateFilterColumnAp", at(out, "results[1].subNewItem._Type_"));
        // A plain text field with an unknown filter type gets a reason instead. A merge column
        // cannot be nested in another merge column.
        assertEquals("Remark字段不支持常用过滤。", at(out, "results[2].msg"));
        assertEquals("合并列表字段不允许嵌套使用。", at(out, "results[3].msg"));
        assertEquals(Map.of("supportOrder", true, "supportFilter", false), at(out, "results[4]"));
    }

    @Test
    void aPropertyEventLeavesItsArgumentsAndContextSlicesInTheDesignerCache() {
        // DefValue's editor extenddata lists formmeta, an empty entry and item, and the context
        // holds three slices.
        Map<String, Object> out = designer(",domainModels:{BillFormModel:{TextField:[{propertyName:'DefValue',editor:{extenddata:"
            + "[{type:'formmeta'},{},{type:'item'}]}}]}}", "", "", "{do:'designerData',method:'cachePropEventParam',modelType:'BillFormModel',"
            + "itemId:'T1',propertyName:'DefValue',metaType:'entitymeta',input:{item:{_Type_:'TextField',Id:'T1'},value:'x',"
            + "context:[[{Id:'F1'}],[{Id:'E1'}],[{Id:'T1'}]]}}");
        // The cached args keep itemId and value. formmeta holds the F1 slice and item holds the E1
        // slice.
        Map<String, Object> args = com.alibaba.fastjson.JSON.parseObject(at(out, "view.cache.PropEventArgs"));
        assertEquals("T1", args.get("itemId"));
        assertEquals("x", args.get("value"));
        assertEquals("[{\"Id\":\"F1\"}]", args.get("formmeta").toString());
        assertEquals("[{\"Id\":\"E1\"}]", args.get("item").toString());
    }
}
