/*
 * Drives the form designer page ("ide_formdesigner") through scripted user actions, client
 * callbacks and child-form returns, then checks what the run recorded. Each test builds a script
 * with DesignerPage.designer or DesignerPage.script, passes it to run, and reads the returned map
 * with at path expressions such as "view.messages[0].text". Extra seed rows are spliced in by
 * replacing the literal "seed:{" with a longer prefix, so the inserted text must end in a comma.
 * The private helpers search the recorded shown forms and client calls, so assertions can find a
 * dialog or client method wherever it falls in the list.
 */
package kd.bos.designer;

import static example.Run.at;
import static example.Run.run;
import static kd.bos.designer.DesignerPage.designer;
import static kd.bos.designer.DesignerPage.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** The designer page's other buttons, callbacks and client events. */
class FormDesignerEventsTest {
    /**
     * A designerAdd action with only an element part and no control part: a text field keyed
     * isv1_remark under demo1. Tests append further actions after it with a leading comma.
     */
    private static final String ADD_REMARK = "{do:'designerAdd',element:{_Type_:'TextField',Id:'f2',Key:'isv1_remark',"
        + "Name:'Remark',ParentId:'demo1',FieldName:'fk_isv1_remark'}}";

    /**
     * Returns the list at view.shownForms. Tests also compare it with List.of() to prove that no
     * dialog was opened.
     */
    private static List<Map<String, Object>> shown(Map<String, Object> out) {
        return at(out, "view.shownForms");
    }

    /**
     * Returns the first shown form whose formId equals the argument, or null when none matches.
     * formId is the receiver of equals, so an entry without a formId simply does not match. If a
     * form was shown twice, later entries are ignored.
     */
    private static Map<String, Object> shown(Map<String, Object> out, String formId) {
        return shown(out).stream().filter(f -> formId.equals(f.get("formId"))).findFirst().orElse(null);
    }

    /**
     * True when any recorded client call has this method name and its first argument equals
     * firstArg. firstArg must be non-null because it is the receiver of equals. A matching call
     * whose args list is empty would throw from get(0).
     */
    @SuppressWarnings("unchecked")
    private static boolean clientCall(Map<String, Object> out, String method, Object firstArg) {
        return ((List<Map<String, Object>>) at(out, "view.clientCalls")).stream()
            .anyMatch(c -> method.equals(c.get("method")) && firstArg.equals(((List<Object>) c.get("args")).get(0)));
    }

    /**
     * Matches only invokeControlMethod calls and compares the second argument, which holds the
     * control-side method name such as showJSScriptEditor. The first argument is not checked.
     */
    @SuppressWarnings("unchecked")
    private static boolean controlMethod(Map<String, Object> out, String method) {
        return ((List<Map<String, Object>>) at(out, "view.clientCalls")).stream()
            .anyMatch(c -> "invokeControlMethod".equals(c.get("method")) && method.equals(((List<Object>) c.get("args")).get(1)));
    }

    @Test
    void productionOpensThePatchGuideForAnExtensionForm() {
        // With the production flag alone the page refuses to open, and the message key is reported
        // untranslated.
        Map<String, Object> out = designer(",productEnv:true", "", "", "");
        assertEquals("FormDesignerPlugin_54", at(out, "view.messages[0].text"));
        // Same production setting, but a t_meta_formdesign row with ftype '2' for demo1 is seeded
        // ahead of the other seed data. The page then shows the patch guide form instead of the
        // refusal.
        out = run("ide_formdesigner", script("", ",productEnv:true", "", "", "").replace("seed:{",
            "seed:{sql:{t_meta_formdesign:[{fid:'demo1',ftype:'2'}]},"));
        assertEquals("ide_secdev_patch_guide", at(out, "view.shownForms[0].formId"));
        // A tenant deployment in progress blocks the page with a different message at the same
        // index.
        out = designer(",tenantDeploying:true", "", "", "");
        assertEquals("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", at(out, "view.messages[0].text"));
    }

    @Test
    void ctrlSSavesAndTheGrayGroupMayNot() {
        // keyCode 83 with ctrl is Ctrl+S, which saves like the save button.
        assertEquals("保存成功。", at(designer("{do:'keyDown',keyCode:83,ctrl:true}"), "view.messages[0].text"));
        // The gray-group setting makes the same shortcut report an error message instead of
        // saving.
        assertEquals("灰度功能不允许编辑元数据。", at(designer(",grayGroup:true", "", "", "{do:'keyDown',keyCode:83,ctrl:true}"),
            "view.messages[0].text"));
        // Without ctrl, key 83 does nothing visible: the message list stays empty.
        assertEquals(List.of(), at(designer("{do:'keyDown',keyCode:83}"), "view.messages"));
    }

    @Test
    void testSaveStagesTheLightExtensionAndTestDeployPublishesIt() {
        // Seed prefix for a business-object extension row; %s is filled with the starting fstatus.
        String ext = "seed:{sql:{t_meta_bizobj_ext:[{fid:'demo1',fstatus:'%s',fmodeltype:'BaseFormModel'}]},";
        // bizext 'true' opens demo1 as an extension. testsave moves fstatus from "0" to "1" and
        // writes no form or entity metadata.
        Map<String, Object> out = run("ide_formdesigner", script("params:{id:'demo1',bizappid:'app1',bizext:'true'},", "", "", "",
            "{do:'click',key:'testsave'}").replace("seed:{", String.format(ext, "0")));
        assertEquals("1", at(out, "savedSql.t_meta_bizobj_ext[0].fstatus"));
        assertEquals(List.of(), out.get("savedMetadata"));
        // Starting from status "2", testdeploy shows the publish tip. A successful return from
        // that tip triggers the dopublish callback, which sets status "3", saves form then entity
        // metadata in that order and logs a meta_log entry of type "3".
        out = run("ide_formdesigner", script("params:{id:'demo1',bizappid:'app1',bizext:'true'},", "", "", "",
            "{do:'click',key:'testdeploy'},{do:'returnFromChild',form:'bos_bizobjext_publishtip',data:{success:true}}")
            .replace("seed:{", String.format(ext, "2")));
        assertEquals("dopublish", at(out, "view.shownForms[0].callBack"));
        assertEquals("3", at(out, "savedSql.t_meta_bizobj_ext[0].fstatus"));
        assertEquals(List.of("form:demo1", "entity:demo1"), out.get("savedMetadata"));
        assertEquals("3", at(out, "saved.meta_log[0].type"));
    }

    @Test
    void exportWithoutSubsystemAndPublishOfAPublicParameterForm() {
        // The default seed has no subsystem row, so export stops with an error message.
        assertEquals("子系统不存在，请检查。", at(designer("{do:'click',key:'export'}"), "view.messages[0].text"));
        // Rewriting the model type to ParameterFormModel_public and the root ap type to FormAp
        // turns the seeded form into a public parameter form, which publish accepts.
        String parameterForm = script("", "", "", "", "{do:'click',key:'publish'}").replace("'BaseFormModel'", "'ParameterFormModel_public'")
            .replace("BasedataFormAp", "FormAp");
        Map<String, Object> out = run("ide_formdesigner", parameterForm);
        assertEquals("ide_parapublishconsole", at(out, "view.shownForms[0].formId"));
        assertEquals("public", at(out, "view.shownForms[0].params.paramType"));
        assertEquals(true, at(out, "view.visible.publish"));
        // The unmodified BaseFormModel form is not a publishable parameter type, so publish only
        // reports a message.
        assertEquals("只支持公共参数、云产品参数、应用参数的发布", at(designer("{do:'click',key:'publish'}"), "view.messages[0].text"));
    }

    @Test
    void xmlEditorRebuildsTheDesignerFromTheEditedRows() {
        // Opening the XML editor hides the save button while the editor is open.
        Map<String, Object> out = designer("{do:'click',key:'btnxml'}");
        assertEquals(false, at(out, "view.visible.save"));
        // The editor receives the metadata as a JSON string whose Items list starts with the
        // form's design row. Its DataXml is edited in place to rename the form.
        JSONObject metas = JSON.parseObject((String) at(out, "view.shownForms[0].params.metas"));
        JSONObject form = metas.getJSONArray("Items").getJSONObject(0);
        form.put("DataXml", form.getString("DataXml").replaceFirst("<Name>Demo</Name>", "<Name>Demo X</Name>"));
        // Appends an en_US locale row that gives ap1's Name the text "Number". It is fed back with
        // the rename.
        metas.getJSONArray("Items").add(JSON.parseObject("{_Type_:'DesignFormMetaL',Id:'demo1',LocaleId:'en_US',DataXml:'"
            + "<LocaleItems><Items list=\"true\"><LocaleItem><id>ap1</id><property>Name</property><text>Number</text>"
            + "</LocaleItem></Items></LocaleItems>'}"));
        // Returning the edited bean rebuilds the designer from those rows. The rename shows in the
        // form metadata, locale texts are cached per language, save reappears and the designer tab
        // is reactivated.
        out = designer("{do:'click',key:'btnxml'},{do:'returnBean',form:'ide_metadataxml',bean:'kd.bos.metadata.DesignerMetas',data:"
            + metas.toJSONString() + "}");
        assertEquals("Demo X", at(out, "view.controls.formdesigner.content.formmeta.Name"));
        assertTrue(((String) at(out, "view.cache.localeItems")).contains("\"en_US\":\"Number\""));
        assertEquals(true, at(out, "view.visible.save"));
        assertEquals("tabpagedesigner", at(out, "view.controls.tabdesigners.activeTab"));
    }

    @Test
    void logJsExtensibleAndBatchEditDialogs() {
        // Replacement metadata named Demo2. It is fed back through the batch-edit cache and,
        // later, through the extensibility dialog return.
        String formmeta = "{_Type_:'FormMetadata',Id:'demo1',Key:'demo_bill',Name:'Demo2',ModelType:'BaseFormModel',EntityId:'demo1',"
            + "Items:[{_Type_:'BasedataFormAp',Id:'demo1',Key:'demo_bill',Name:'Demo2'}]}";
        String entitymeta = "{_Type_:'EntityMetadata',Id:'demo1',Key:'demo_bill',Items:[{_Type_:'BaseEntity',Id:'demo1',Key:'demo_bill'}]}";
        // The batch-edit result is pre-seeded in the page cache, so a null return from
        // ide_designerbatchedit still applies Demo2 and then clears the cache key. A successful
        // restore from the log dialog makes the client add an f5Refresh action.
        Map<String, Object> out = run("ide_formdesigner", script("cache:{DesignerBatchEditPlugin_returnData:{formmeta:" + formmeta
            + ",entitymeta:" + entitymeta + ",modelType:'BaseFormModel'}},", "", "", "",
            "{do:'click',key:'btnlog'},{do:'returnFromChild',form:'bos_devp_metalog_new',data:{action:'restore',status:'success'}},"
            + "{do:'click',key:'btnjs'},{do:'click',key:'extensible'},{do:'click',key:'batchedit'},"
            + "{do:'returnFromChild',form:'ide_designerbatchedit',data:null}"));
        assertEquals("true", at(shown(out, "bos_devp_metalog_new"), "params.designerMetaLog"));
        assertEquals("oldDesigner", at(shown(out, "devpn_extensibility"), "params.entrance"));
        assertEquals("demo1", at(shown(out, "ide_designerbatchedit"), "params.entityId"));
        assertTrue(clientCall(out, "addAction", "f5Refresh"));
        assertTrue(controlMethod(out, "showJSScriptEditor"));
        assertEquals("Demo2", at(out, "view.controls.formdesigner.content.formmeta.Name"));
        assertNull(at(out, "view.cache.DesignerBatchEditPlugin_returnData"));
        // The extensibility dialog returns formMeta and entityMeta directly, and both replace the
        // designer's content.
        out = designer("{do:'click',key:'extensible'},{do:'returnFromChild',form:'devpn_extensibility',data:{formMeta:" + formmeta
            + ",entityMeta:" + entitymeta + ",modelType:'BaseFormModel'}}");
        assertEquals("Demo2", at(out, "view.controls.formdesigner.content.formmeta.Name"));
        assertEquals("demo1", at(out, "view.controls.formdesigner.content.entitytree.Id"));
        // A failed restore reports the message returned by the log dialog inside the failure text.
        out = designer("{do:'click',key:'btnlog'},{do:'returnFromChild',form:'bos_devp_metalog_new',data:{action:'restore',"
            + "status:'fail',message:'locked'}}");
        assertEquals("还原失败：locked。", at(out, "view.messages[0].text"));
    }

    @Test
    void aFailedRestoreOfANonLightExtensionSaysSoOnce() {
        // Seeds one meta_log row of type "3" holding a version of demo1, plus a
        // t_meta_bizunitrelform row linking demo1 to app1. Selecting row 0, clicking restore and
        // confirming Yes must leave the failure text as the first message.
        Map<String, Object> out = run("ide_formdesigner", script("params:{id:'demo1',bizappid:'app1',bizext:'true'},", "",
            ",meta_log:[{id:1,number:'demo_bill',type:'3',opdate:'2099-01-01 00:00:00',entryentity:[{id:11,metaid:'demo1',version:1,"
            + "xml:'{\"formmeta\":{\"Id\":\"demo1\"}}'}]}]", "", "{do:'click',key:'btnlog'},{do:'selectListRows',form:'meta_log_bizobjext',"
            + "rows:[0]},{do:'click',form:'meta_log_bizobjext',key:'restore'},{do:'answerConfirm',form:'meta_log_bizobjext',result:'Yes'}")
            .replace("seed:{", "seed:{sql:{t_meta_bizunitrelform:[{fformid:'demo1',fbizappid:'app1',fbizunitid:'u1'}]},"));
        assertEquals("还原失败：demo1 不是轻扩展。", at(out, "view.messages[0].text"));
    }

    @Test
    void dcsChecksOutSavesAndChecksInOnlyForItsOwnCheckOut() {
        // DCS settings with two accounts; login "7" (the current user's id, as modifierId shows
        // elsewhere) maps to the first account. There is one project and one stored entry at
        // version 1. %s appends extra keys such as checkouts.
        String dcs = "dcs:{enabled:true,accounts:{dev1:{password:'s',gitEmail:'dev1@example.com',dcsName:'Dev One'},"
            + "dev2:{password:'s',gitEmail:'dev2@example.com',dcsName:'Dev Two'}},logins:{'7':'dev1'},"
            + "projects:[{projectNumber:'prj1',projectName:'P1',gitRepository:'http://localhost/git/prj1.git',isv:'isv1'}],"
            + "entries:[{metaType:'meta',number:'demo_bill',id:'demo1',name:'Demo',cloudNumber:'mycloud',appNumber:'demo',version:1,"
            + "content:[{fileName:'demo_bill.dym',fileContent:{formmeta:{Id:'demo1'}}}]}]%s},";
        // A cloud row with the same isv as the DCS project. The dbroute replace attaches the app
        // to this cloud.
        String cloud = ",bos_devportal_bizcloud:[{id:'cl1',number:'mycloud',name:'My Cloud',isv:'isv1'}]";
        // Check out, then check in with a note, confirm, then open the log. The three success
        // messages must appear in that order.
        Map<String, Object> out = run("ide_formdesigner", script("", "", cloud, "", "{do:'click',key:'dcscheckout'},"
            + "{do:'click',key:'dcscheckin'},{do:'setValue',form:'dcscheckinplugin',key:'checkinnote',value:'first'},"
            + "{do:'click',form:'dcscheckinplugin',key:'btnok'},{do:'click',key:'btnlog'}").replace("seed:{", "seed:{" + String.format(dcs, ""))
            .replace("dbroute:'route1'", "dbroute:'route1',bizcloud:'cl1'"));
        assertEquals("true", at(out, "view.cache.dcsMode"));
        assertEquals(true, at(out, "view.visible.dcscheckin"));
        assertEquals(List.of("签出成功。", "保存成功。", "签入成功。"), ((List<Map<String, Object>>) at(out, "view.messages")).stream()
            .map(m -> m.get("text")).collect(java.util.stream.Collectors.toList()));
        assertEquals("demo", at(shown(out, "dcscheckinplugin"), "params.appNumber"));
        // A check-in raises the stored entry's version from 1 to 2.
        assertEquals(2, ((Number) at(out, "dcs.entries[0].version")).intValue());
        assertEquals("dcs", at(shown(out, "bos_devp_metalog_new"), "params.mode"));
        // This run uses example.Example.run and seeds a checkout held by the other account. Saving
        // fails with an exception naming that account's dcsName, and no metadata is written.
        Map<String, Object> held = example.Example.run("ide_formdesigner", script("", "", cloud, "", "{do:'click',key:'save'}")
            .replace("seed:{", "seed:{" + String.format(dcs, ",checkouts:[{metaType:'meta',number:'demo_bill',gitEmail:'dev2@example.com',"
                + "dcsName:'Dev Two',baseVersion:1}]")).replace("dbroute:'route1'", "dbroute:'route1',bizcloud:'cl1'"));
        assertTrue(at(held, "errors[0].exception").toString().contains("Dev Two"));
        assertEquals(List.of(), held.get("savedMetadata"));
    }

    @Test
    void pickedReferenceFieldIsRecordedAtSave() {
        // Picking a standard field for f2 stages reference Id 5000000501. The del click on f1
        // stages Id 5000000502 for removal. Saving writes a type "R" entry for isv1_remark on
        // demo_bill into the seeded bos_devpn_field row and clears both staging cache keys.
        Map<String, Object> out = designer("", ",bos_devpn_field:[{id:5000000501,number:'std_amount',name:'Amount',entryentity:[]}]", "",
            ADD_REMARK + ",{do:'propertyClick',itemId:'f2',metaType:'entitymeta',propertyName:'RefField',param:{form:{formId:"
            + "'bos_devpn_stdfieldselect'},value:''}},{do:'returnFromChild',form:'bos_devpn_stdfieldselect',data:[{itemId:'f2',"
            + "metaType:'entitymeta',propertyName:'RefField',value:'{\"Id\":5000000501}'}]},{do:'propertyClick',itemId:'f1',"
            + "metaType:'entitymeta',propertyName:'RefField',param:{type:'del',RefField:'{\"Id\":5000000502}'}},{do:'click',key:'save'}");
        assertEquals("R", at(out, "saved.bos_devpn_field[0].entryentity[0].type"));
        assertEquals("isv1_remark", at(out, "saved.bos_devpn_field[0].entryentity[0].fieldkey"));
        assertEquals("demo_bill", at(out, "saved.bos_devpn_field[0].entryentity[0].entityid_id"));
        assertNull(at(out, "view.cache.cacherefields"));
        assertNull(at(out, "view.cache.deleterefieldids"));
    }

    @Test
    void removedSavedReferenceIsDeletedAtSaveEvenWhenOthersAreStaged() {
        // Adds f2 and stages reference 5000000501 for it, then stages removal of 5000000502 for
        // f3, then saves.
        String refs = "{do:'designerAdd',element:{_Type_:'TextField',Id:'f2',Key:'isv1_amount',ParentId:'demo1',FieldName:'fk_isv1_amount'}},"
            + "{do:'propertyClick',itemId:'f2',metaType:'entitymeta',propertyName:'RefField',param:{form:{formId:'bos_devpn_stdfieldselect'},"
            + "value:''}},{do:'returnFromChild',form:'bos_devpn_stdfieldselect',data:[{itemId:'f2',metaType:'entitymeta',"
            + "propertyName:'RefField',value:'{\"Id\":5000000501}'}]},"
            + "{do:'propertyClick',itemId:'f3',metaType:'entitymeta',propertyName:'RefField',param:{type:'del',RefField:'{\"Id\":5000000502}'}},"
            + "{do:'click',key:'save'}";
        // Seeds two saved reference rows, 5000000502 and 5000000503, for demo_bill.
        Map<String, Object> out = run("ide_formdesigner", script("", "", "", "", refs).replace("seed:{",
            "seed:{sql:{t_meta_fieldsentry:[{fentryid:1,fid:5000000502,fentityid:'demo_bill',ffieldkey:'isv1_old',ftype:'R'},"
            + "{fentryid:2,fid:5000000503,fentityid:'demo_bill',ffieldkey:'isv1_x',ftype:'R'}]},"));
        // The removal list is still cached as a JSON array after this save. The saved table keeps
        // only the 5000000503 row, so the staged 5000000502 row was deleted.
        assertEquals("[5000000502]", at(out, "view.cache.deleterefieldids"));
        assertEquals(1, ((List<?>) at(out, "savedSql.t_meta_fieldsentry")).size());
        assertEquals(5000000503L, ((Number) at(out, "savedSql.t_meta_fieldsentry[0].fid")).longValue());
    }

    @Test
    void designLanguageReopensTheDesignerInThatLanguage() {
        // Setting formmeta's Language caches the preview language and reopens the designer for the
        // same id and isv.
        Map<String, Object> out = designer("{do:'designerSet',metaType:'formmeta',itemId:'demo1',propertyName:'Language',value:'en_US'}");
        assertEquals("en_US", at(out, "view.cache.preview_lang"));
        assertEquals("demo1", at(out, "view.controls.formdesigner.content.id"));
        assertEquals("isv1", at(out, "view.controls.formdesigner.content.isv"));
    }

    @Test
    void themesAndMobileControlsCustomEvents() {
        // themeCss supplies CSS for the 'dark' theme. The empty getThemeCSS argument exercises the
        // missing-parameter path.
        Map<String, Object> out = designer(",themeCss:{dark:'.dark{}'}", "", "", "{do:'customEvent',key:'getUserTheme'},"
            + "{do:'customEvent',key:'setUserTheme',eventArgs:'dark'},{do:'customEvent',key:'getThemeCSS',eventArgs:'dark'},"
            + "{do:'customEvent',key:'getThemeCSS',eventArgs:''},{do:'customEvent',key:'showMobileCtrl'}");
        // setUserTheme stores the choice as JSON in the app cache under a key ending in the user
        // id 7.
        assertEquals("{\"themeNum\":\"dark\"}", at(out, "services.appCache.bos.theme7"));
        assertTrue(controlMethod(out, "getUserTheme"));
        List<Map<String, Object>> calls = at(out, "view.clientCalls");
        // Collects the first element of the third argument of each getThemeCSS control call, in
        // call order: the dark CSS, then the parameter error for the empty argument.
        List<Object> css = calls.stream().filter(c -> "invokeControlMethod".equals(c.get("method"))
            && "getThemeCSS".equals(((List<?>) c.get("args")).get(1))).map(c -> ((List<?>) ((List<?>) c.get("args")).get(2)).get(0))
            .collect(java.util.stream.Collectors.toList());
        assertEquals(List.of(".dark{}", "参数解析异常：不存在参数“themeNum”。"), css);
        // showMobileCtrl opens the mobile preview for cos_component.
        assertEquals("cos_component", at(shown(out, "bos_mobilepreview"), "params.number"));
    }

    @Test
    void cardEntryGetsItsOperationsOnBothDesigners() {
        // A card entry with newentry and deleteentry operation types on bar1 is added, next to an
        // existing save operation.
        Map<String, Object> out = designer("{do:'afterAddControl',params:{operations:[{Id:'op1',Key:'save',Name:'Save',"
            + "OperationType:'save'}],data:[{controlType:'CardEntryAp',rootId:'demo1',entryId:'e1',setAttr:{type:['newentry',"
            + "'deleteentry'],prop:'CardOperationBar',id:'bar1'}}]}}");
        // New-row and delete-row operations are appended after Save. Their keys get the entry id
        // as suffix, e.g. newentry_e1.
        assertEquals("Save,New row,Delete row", at(out, "view.controls.formdesigner.properties[0].alias"));
        assertEquals("newentry_e1", at(out, "view.controls.formdesigner.properties[0].value[1].Key"));
        // The sub designer receives the card operation bar as its second property. Its second item
        // has Index 2, and its first item is visible in all six listed statuses.
        List<Object> bar = at(out, "view.controls.subformdesigner.properties[1]");
        assertEquals(2, ((Number) at(bar.get(0), "value[1].Index")).intValue());
        assertEquals("init,new,edit,view,submit,audit", at(bar.get(0), "value[0].Visible"));
    }

    @Test
    void saveReportsKeysWithoutTheIsvPrefix() {
        // Adds a field and control keyed "remark", without the isv1_ prefix, then saves.
        Map<String, Object> out = designer("{do:'designerAdd',element:{_Type_:'TextField',Id:'f2',Key:'remark',Name:'Remark',"
            + "ParentId:'demo1',FieldName:'fremark'},control:{_Type_:'FieldAp',Id:'ap2',Key:'remark',Name:'Remark',ParentId:'demo1',"
            + "FieldId:'f2'}},{do:'click',key:'save'}");
        // Saving opens the ISV check result dialog: the first row names the control, and the
        // second row names the field by its FieldName "fremark".
        Map<String, Object> check = shown(out, "metaisvcheckresultplugin");
        assertEquals("remark", at(check, "view.model.entryentity[0].control"));
        assertEquals("表单", at(check, "view.model.entryentity[0].metatype"));
        assertEquals("fremark", at(check, "view.model.entryentity[1].field"));
        assertEquals("true", at(out, "view.cache.metaIsvCheck_blankBill"));
    }

    @Test
    void addFieldDialogPassesItsFieldToTheClientUnlessLocked() {
        // beforeAddControl opens the add-field dialog with the field type. The dialog's return is
        // passed to the client through the designerAddField control method.
        Map<String, Object> out = designer("{do:'beforeAddControl',fieldType:'TextField'},"
            + "{do:'returnFromChild',form:'custom_addentityfield',data:{Key:'x'}}");
        assertEquals("TextField", at(shown(out, "custom_addentityfield"), "params.fieldType"));
        assertTrue(controlMethod(out, "designerAddField"));
        // With OtherConfig.AddField locked, no dialog opens and a message key is shown instead.
        out = designer(",extLockTypes:{'OtherConfig.AddField':'lock'}", "", "", "{do:'beforeAddControl',fieldType:'TextField'}");
        assertEquals(List.of(), shown(out));
        assertEquals("CusDevDesignerPlugin_32", at(out, "view.messages[0].text"));
    }

    @Test
    void listColumnsFollowAddedFieldsAndTheirRenames() {
        // The devportal options turn on list sync, filter support and closing of a default item.
        // Visiting the list designer and returning gives the page a ListMeta. The qty field is
        // then added and f2's Key is renamed to isv1_note before saving.
        Map<String, Object> out = designer(",devportalOptions:{filedsynclist:true,supportfilter:true,closedefaultvi:true}", "", "",
            ADD_REMARK + ",{do:'setValue',key:'designertype',value:'btnpclist'},{do:'setValue',key:'designertype',value:'btnpc'},"
            + "{do:'designerAdd',element:{_Type_:'DecimalField',Id:'f3',Key:'isv1_qty',ParentId:'demo1',FieldName:'fk_isv1_qty'}},"
            + "{do:'designerSet',metaType:'entitymeta',itemId:'f2',propertyName:'Key',value:'isv1_note'},{do:'click',key:'save'}");
        // The decimal field becomes a DecimalListColumnAp visible in lookup, and a scheme filter
        // column with an isv-prefixed key is added.
        assertEquals("ListMeta", at(out, "view.controls.formdesigner.properties[0].propertyName"));
        assertEquals("DecimalListColumnAp", at(out, "view.controls.formdesigner.listElements[0]._Type_"));
        assertEquals("lookup", at(out, "view.controls.formdesigner.listElements[0].Visible"));
        assertEquals("isv1_schemefiltercolumnap1", at(out, "view.controls.formdesigner.listElements[1].Key"));
        List<Map<String, Object>> list = at(out, "view.controls.formdesigner.content.formmeta.Items[0].ListMeta.Items");
        // The rename reaches ListMeta through both ListFieldId and FieldName.
        assertTrue(list.stream().anyMatch(i -> "isv1_note".equals(i.get("ListFieldId"))));
        assertTrue(list.stream().anyMatch(i -> "isv1_note".equals(i.get("FieldName"))));
        // Sync info records both added field ids in the order they were added.
        assertTrue(((String) at(out, "view.cache.listFieldSyncInfo")).contains("\"fieldIds\":[\"f2\",\"f3\"]"));
    }

    @Test
    void aiPanelGitSessionAndConfirms() {
        // gptInfo, then gitmsg with a session value, then gitmsg with no param, then three confirm
        // answers. The second gitmsg leaves the cached session id empty.
        Map<String, Object> out = designer("{do:'clientCallBack',name:'gptInfo'},{do:'clientCallBack',name:'gitmsg',param:{actonResult:"
            + "'sess1'}},{do:'clientCallBack',name:'gitmsg'},{do:'clientConfirm',callBackId:'createextendappandpage',result:'Yes'},"
            + "{do:'clientConfirm',callBackId:'openeextendappandpage',result:'Yes'},{do:'clientConfirm',callBackId:'x',result:'No'}");
        // The AI panel is shown inside the gpt_gai_panel container rather than as a new page.
        assertEquals("InContainer", at(shown(out, "bos_chat_ai_customcontrol"), "showType"));
        assertEquals("gpt_gai_panel", at(shown(out, "bos_chat_ai_customcontrol"), "targetKey"));
        assertEquals("", at(out, "view.cache.gitSessionId"));
        assertEquals("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", at(out, "view.messages[0].text"));
        assertTrue(clientCall(out, "showDesigner", "") || ((List<Map<String, Object>>) at(out, "view.clientCalls")).stream()
            .anyMatch(c -> "showDesigner".equals(c.get("method"))));
        // After these answers the designer header is disabled.
        assertEquals(false, at(out, "view.enable.designerheader"));
    }

    @Test
    void pagePermissionAppPermissionAndLocksGuardOpeningAndSaving() {
        // Denying the page-list permission produces the same message key twice over opening plus
        // saving.
        Map<String, Object> out = designer(",deniedPermissions:['bos_devportal_bizpagelist/4715a0df000000ac']", "", "",
            "{do:'click',key:'save'}");
        assertEquals(List.of("FormDesignerPlugin_55", "FormDesignerPlugin_55"), ((List<Map<String, Object>>) at(out, "view.messages"))
            .stream().map(m -> m.get("text")).collect(java.util.stream.Collectors.toList()));
        // Without developer rights on app1, the app message is the second message, and the XML
        // editor never opens.
        out = designer(",devDeniedApps:['app1']", "", "", "{do:'click',key:'btnxml'}");
        assertEquals("您没有开发平台上该应用的权限，请联系管理员。", at(out, "view.messages[1].text"));
        assertEquals(List.of(), shown(out));
        // A development lock on demo_bill held by another user puts the holder's name in the
        // second message and blocks the save.
        out = designer(",devLocks:{demo_bill:'Ann'}", "", "", "{do:'click',key:'save'}");
        assertEquals("该页面已被【Ann】锁定。", at(out, "view.messages[1].text"));
        assertEquals(List.of(), out.get("savedMetadata"));
    }
}
