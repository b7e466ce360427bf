/*
 * Runs the form designer page and its related forms through scripted actions, then checks the
 * output map with `at` paths such as view.controls, view.shownForms, view.messages and view.cache.
 * `designer` runs an action list against the page's stock script. `script` and `run` let a test
 * first change that script with String.replace, to splice in stored list metadata, extra fields or
 * metadata rows. A replace changes nothing unless the exact target text is in the base script.
 * `elements` and `shown` pull the created UI elements and a shown form out of the output, so each
 * test reads one snapshot taken after all its actions.
 */
package kd.bos.designer;

import static example.Run.at;
import static example.Run.run;
import static kd.bos.designer.DesignerPage.designer;
import static kd.bos.designer.DesignerPage.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The list, mobile and query-list designers, the exchange-rate group, print templates and the designer's dialogs. */
class SubDesignersTest {
    /**
     * TO_LIST switches the designer type to the PC list designer and BACK returns to the PC form
     * designer. Tests that end with BACK then read the sub-designer's metadata from the form
     * designer's own item, as MobListMeta and MobMeta are read below.
     */
    private static final String TO_LIST = "{do:'setValue',key:'designertype',value:'btnpclist'}";
    private static final String BACK = "{do:'setValue',key:'designertype',value:'btnpc'}";
    /**
     * An enum list column that declares both a common and a scheme filter type. Dropping it on a
     * filter grid view yields two controls, a SchemeComboFilterColumnAp and a
     * CommonFilterColumnAp. Dropping it twice is how the duplicate-filter test makes both views
     * repeat "Status".
     */
    private static final String STATUS = "{Id:'billstatus',Name:'Status',Type:'ListColumnAp',DataType:'enum',"
        + "CommonFilterApType:'CommonFilterColumnAp',SchemeFilterApType:'SchemeComboFilterColumnAp'}";

    /**
     * Reads the uiElements list under the named control and unwraps each entry's "element" map,
     * keeping creation order. Callers can then index the created controls directly, as
     * `created.get(1)` for the second control made.
     */
    private static List<Map<String, Object>> elements(Map<String, Object> out, String designer) {
        List<Map<String, Object>> created = at(out, "view.controls." + designer + ".uiElements");
        return created.stream().map(c -> (Map<String, Object>) at(c, "element")).collect(Collectors.toList());
    }

    /**
     * Returns the first shown form whose formId matches, or null when no such form was opened.
     * Later `at` calls read its params, details or view from the result.
     */
    private static Map<String, Object> shown(Map<String, Object> out, String formId) {
        List<Map<String, Object>> forms = at(out, "view.shownForms");
        return forms.stream().filter(f -> formId.equals(f.get("formId"))).findFirst().orElse(null);
    }

    @Test
    void exchangeRateGroupCreatesSixLinkedFieldsBesideADroppedOnEntryField() {
        // The container is an entry field whose ParentId is e1, so the group's fields go into
        // entry e1 and not onto the form's head.
        Map<String, Object> out = designer("{do:'paletteDrop',elementType:{type:'ExchangeRateGroupField'},"
            + "container:{_Type_:'EntryFieldAp',Id:'x1',ParentId:'e1'}},{do:'click',key:'save'}");
        List<Map<String, Object>> fields = at(out, "view.controls.formdesigner.entityElements");
        // Six entity fields come out. Index 4 is the ExchangeRateField, linked back to field 0
        // through OriginalCurrencyFieldId and to field 5 through ExRateQuotationId.
        assertEquals(6, fields.size());
        Map<String, Object> rate = at(fields.get(4), "element");
        assertEquals("ExchangeRateField", rate.get("_Type_"));
        assertEquals(at(fields.get(0), "element.Id"), rate.get("OriginalCurrencyFieldId"));
        assertEquals(at(fields.get(5), "element.Id"), rate.get("ExRateQuotationId"));
        // The parentId e1 is taken from the drop container's ParentId, not from the container's
        // own Id x1.
        assertEquals("e1", at(fields.get(0), "parentId"));
        assertEquals("5f87848900000bac", at(fields.get(2), "element.BaseEntityId"));
        List<Map<String, Object>> controls = elements(out, "formdesigner");
        // Every created control shares the container's type and parent. The sixth control (index
        // 5) also carries a lock list naming the operations that lock it.
        assertTrue(controls.stream().allMatch(c -> "EntryFieldAp".equals(c.get("_Type_")) && "e1".equals(c.get("ParentId"))));
        assertEquals("submit,audit,new,edit", controls.get(5).get("Lock"));
        // saved and read back with its currency and date fields
        assertEquals("保存成功。", at(out, "view.messages[0].text"));
        // The saved entity is read back from Host.meta. Its currency and date fields, filtered by
        // type, appear in order: fromcurr, tocurr, then exratedate.
        List<Map<String, Object>> saved = at(Host.meta().getEntity("demo1"), "Items");
        assertEquals(List.of("CurrencyField fromcurr", "CurrencyField tocurr", "DateField exratedate"), saved.stream()
            .filter(i -> List.of("CurrencyField", "DateField").contains(i.get("_Type_"))).map(i -> i.get("_Type_") + " " + i.get("Key"))
            .collect(Collectors.toList()));
        // The exchange-rate date field is saved with a default value function of getToday.
        assertEquals("getToday", at(saved.stream().filter(i -> "exratedate".equals(i.get("Key"))).findFirst().get(), "DefValueDesign.FuncType"));
    }

    @Test
    void entityItemsDraggedOntoTheListDesignerBecomeColumnsAndFilters() {
        // Four drags are made. A text column onto the grid view adds one column. STATUS onto the
        // filter view adds two filter columns. A column with no filter types onto the filter view
        // adds nothing. An Entity onto a grid view is refused.
        Map<String, Object> out = designer(TO_LIST + ",{do:'dragEntityItem',key:'subformdesigner',item:{Id:'number',Name:'number',"
            + "Type:'ListColumnAp',DataType:'text'},container:{_Type_:'ListGridViewAp',Id:'gridview',Key:'gridview'}},"
            + "{do:'dragEntityItem',key:'subformdesigner',item:" + STATUS + ",container:{_Type_:'FilterGridViewAp',Id:'filtergridview'}},"
            + "{do:'dragEntityItem',key:'subformdesigner',item:{Id:'number',Name:'number',Type:'ListColumnAp'},"
            + "container:{_Type_:'FilterGridViewAp',Id:'filtergridview'}},"
            + "{do:'dragEntityItem',key:'subformdesigner',item:{Id:'e1',Type:'Entity'},container:{_Type_:'ListGridViewAp',Id:'gridview'}}");
        List<Map<String, Object>> created = elements(out, "subformdesigner");
        // The count of 3 is the number column plus the scheme and common filter columns. The last
        // two drags add nothing.
        assertEquals(3, created.size());
        assertEquals("number", created.get(0).get("ListFieldId"));
        assertEquals("gridview", created.get(0).get("ParentId"));
        assertEquals("SchemeComboFilterColumnAp", created.get(1).get("_Type_"));
        // The scheme filter column is placed under schemefilterview even though it was dropped on
        // filtergridview.
        assertEquals("schemefilterview", created.get(1).get("ParentId"));
        assertEquals("CommonFilterColumnAp", created.get(2).get("_Type_"));
        assertEquals("billstatus", created.get(2).get("FieldName"));
        // Dropping an Entity item on a list grid view gives the container/field mismatch message.
        assertEquals("容器与字段不匹配。", at(out, "view.messages[0].text"));
    }

    @Test
    void listDesignerEditorsGetTheListContextAndTheirReturnsReachTheListDesigner() {
        // Clicks four list-designer property editors in turn. Returns come back for the batch
        // filter editor and the operation selector only. The picture and client-rule editors are
        // only opened.
        Map<String, Object> out = designer(TO_LIST + ",{do:'propertyClick',key:'subformdesigner',itemId:'schemefilterview',"
            + "metaType:'formmeta',propertyName:'BatchSetFilter',param:{form:{formId:'ide_batchsetfilter'},value:''}},"
            + "{do:'returnFromChild',form:'ide_batchsetfilter',data:{propertyName:'BatchSetFilter',value:[{Id:'number',Name:'Number',"
            + "Value:'1'},{Id:'name',Name:'Name',Value:''}]}},"
            + "{do:'propertyClick',key:'subformdesigner',itemId:'b1',metaType:'formmeta',propertyName:'OperationKey',"
            + "param:{form:{formId:'ide_operationselect'},value:'',context:[[{Id:'c1'}]]}},"
            + "{do:'returnFromChild',form:'ide_operationselect',data:{itemId:'b1',metaType:'formmeta',propertyName:'OperationKey',"
            + "value:'save',operations:{value:[{Key:'save'}]}}},"
            + "{do:'propertyClick',key:'subformdesigner',itemId:'x',metaType:'formmeta',propertyName:'ListPictureId',"
            + "param:{form:{formId:'ide_listpictureid'},value:''}},"
            + "{do:'propertyClick',key:'subformdesigner',itemId:'x',metaType:'formmeta',propertyName:'Filter',"
            + "param:{form:{formId:'ide_clientrules'},value:'',context:[[{Id:'a'}],[{Id:'src'}]]}}");
        // The batch filter dialog gets the list context, whose first entry is the bill's entity
        // demo1.
        assertEquals("demo1", at(shown(out, "ide_batchsetfilter"), "params.context[0].Id"));
        // Returning a batch filter replaces the existing schemefilterview. Of the two returned
        // rows, only the 'number' row (the one with a non-empty Value) yields a created column.
        assertEquals(List.of("schemefilterview"), at(out, "view.controls.subformdesigner.removedUIElements"));
        List<Map<String, Object>> created = elements(out, "subformdesigner");
        assertEquals(1, created.size());
        assertEquals("number", created.get(0).get("FieldName"));
        // The operation selector receives the click's context as formContext and the flag isList
        // as the string "true".
        List<Map<String, Object>> formContext = at(shown(out, "ide_operationselect"), "params.formContext[0]");
        assertEquals("c1", formContext.get(0).get("Id"));
        assertEquals("true", at(shown(out, "ide_operationselect"), "params.isList"));
        // The returned operations are merged into the cached listContext JSON, so later editors
        // see the chosen save operation.
        assertTrue(((String) at(out, "view.cache.listContext")).contains("\"Operations\":[{\"Key\":\"save\"}]"));
        assertEquals("demo1", at(shown(out, "ide_listpictureid"), "params.context[0].Id"));
        List<List<Map<String, Object>>> rules = at(shown(out, "ide_clientrules"), "params.context");
        // The client-rules editor does not get the click's context. Its first list holds
        // _BillList_ at index 6, and its second list starts with the entity demo1.
        assertEquals("_BillList_", rules.get(0).get(6).get("Id"));
        assertEquals("demo1", rules.get(1).get(0).get("Id"));
        // The selected operation key is written to the list designer's second property entry.
        assertEquals("save", at(out, "view.controls.subformdesigner.properties[1].value"));
    }

    @Test
    void listDesignerRefusesRepeatedFiltersAndSkipsAnAbsentView() {
        // STATUS is dropped twice on the same filter view before switching back. Each drop adds a
        // common and a scheme column, so both views repeat the field.
        Map<String, Object> out = designer(TO_LIST + ",{do:'dragEntityItem',key:'subformdesigner',item:" + STATUS
            + ",container:{_Type_:'FilterGridViewAp',Id:'filtergridview'}},{do:'dragEntityItem',key:'subformdesigner',item:" + STATUS
            + ",container:{_Type_:'FilterGridViewAp',Id:'filtergridview'}}," + BACK);
        // Both duplicates are reported in one message, joined by \r\n: first the common view, then
        // the scheme view.
        assertEquals("常用过滤视图的字段“Status”重复。\r\n方案过滤视图的字段“Status”重复。", at(out, "view.messages[0].text"));
        assertEquals("ListMeta", at(out, "view.cache.designer"));
        // Stored list metadata with two common filter columns, c1 and c2, both on billstatus. It
        // has no scheme filter view. It is spliced into the demo1 form item so the second run
        // opens the list with it already present.
        String stored = ",ListMeta:{_Type_:'FormMetadata',Id:'L1',Key:'demo_bill_list',Items:[{_Type_:'ListFormAp',Id:'L1',Key:'demo_bill_list'},"
            + "{_Type_:'FilterContainerAp',Id:'_FilterContainer_',Key:'_FilterContainer_',ParentId:'L1'},"
            + "{_Type_:'FastSearchGridViewAp',Id:'fastsearchgridview',Key:'fastsearchgridview',ParentId:'_FilterContainer_'},"
            + "{_Type_:'FilterGridViewAp',Id:'filtergridview',Key:'filtergridview',Name:'Common',ParentId:'_FilterContainer_'},"
            + "{_Type_:'CommonFilterColumnAp',Id:'c1',Key:'c1',Name:'Status',ParentId:'filtergridview',FieldName:'billstatus'},"
            + "{_Type_:'CommonFilterColumnAp',Id:'c2',Key:'c2',Name:'Status',ParentId:'filtergridview',FieldName:'billstatus'},"
            + "{_Type_:'ToolbarAp',Id:'_toolbar_',Key:'_toolbar_',ParentId:'L1'},{_Type_:'BillListAp',Id:'_BillList_',Key:'_BillList_',ParentId:'L1'}]}";
        out = run("ide_formdesigner", script("", "", "", "", TO_LIST + "," + BACK)
            .replace("{_Type_:'BasedataFormAp',Id:'demo1',Key:'demo_bill',Name:'Demo'}", "{_Type_:'BasedataFormAp',Id:'demo1',"
                + "Key:'demo_bill',Name:'Demo'" + stored + "}"));
        // Only the Common view is reported. Its Name "Common" stands in the message, and no error
        // comes from the absent scheme view.
        assertEquals(List.of(Map.of("type", "error", "text", "Common的字段“Status”重复。")), at(out, "view.messages"));
        // Despite the error, the list designer still loads the form item, named Demo.
        assertEquals("Demo", at(out, "view.controls.subformdesigner.content.formmeta.Items[0].Name"));
    }

    @Test
    void listDesignerSkipsAColumnWithoutFieldAndFindsTwoPropertiesOfOneBaseDataOfAnEntityUsedTwice() {
        // Column c0 has no FieldName and is passed over. c1 filters customer.phone, while c2 and
        // c3 filter two properties of supplier.
        String stored = ",ListMeta:{_Type_:'FormMetadata',Id:'L1',Key:'demo_bill_list',Items:[{_Type_:'ListFormAp',Id:'L1',Key:'demo_bill_list'},"
            + "{_Type_:'FilterContainerAp',Id:'_FilterContainer_',Key:'_FilterContainer_',ParentId:'L1'},"
            + "{_Type_:'FilterGridViewAp',Id:'filtergridview',Key:'filtergridview',Name:'Common',ParentId:'_FilterContainer_'},"
            + "{_Type_:'CommonFilterColumnAp',Id:'c0',Key:'c0',Name:'None',ParentId:'filtergridview'},"
            + "{_Type_:'CommonFilterColumnAp',Id:'c1',Key:'c1',Name:'CPhone',ParentId:'filtergridview',FieldName:'customer.phone'},"
            + "{_Type_:'CommonFilterColumnAp',Id:'c2',Key:'c2',Name:'SEmail',ParentId:'filtergridview',FieldName:'supplier.email'},"
            + "{_Type_:'CommonFilterColumnAp',Id:'c3',Key:'c3',Name:'SNumber',ParentId:'filtergridview',FieldName:'supplier.number'}]}";
        // The base entity CU with number, phone and email fields is added to the seeded metadata
        // list. Both base-data fields inserted below point at CU.
        String customer = "{entitymeta:{_Type_:'EntityMetadata',Id:'CU',Key:'bd_customer',Items:[{_Type_:'BaseEntity',Id:'CU',"
            + "Key:'bd_customer'},{_Type_:'TextField',Id:'n1',Key:'number',ParentId:'CU'},{_Type_:'TextField',Id:'n3',Key:'phone',ParentId:'CU'},"
            + "{_Type_:'TextField',Id:'n4',Key:'email',ParentId:'CU'}]}},";
        // The second replace inserts the customer and supplier base-data fields after the field
        // ending in FieldName:'fname'}. The third prepends the CU metadata.
        Map<String, Object> out = run("ide_formdesigner", script("", "", "", "", TO_LIST + "," + BACK)
            .replace("{_Type_:'BasedataFormAp',Id:'demo1',Key:'demo_bill',Name:'Demo'}", "{_Type_:'BasedataFormAp',Id:'demo1',"
                + "Key:'demo_bill',Name:'Demo'" + stored + "}")
            .replace("FieldName:'fname'}", "FieldName:'fname'},{_Type_:'BasedataField',Id:'b1',Key:'customer',ParentId:'demo1',"
                + "BaseEntityId:'CU',DisplayProp:'phone'},{_Type_:'BasedataField',Id:'b2',Key:'supplier',ParentId:'demo1',BaseEntityId:'CU',"
                + "DisplayProp:'email'}")
            .replace("metadata:[", "metadata:[" + customer));
        String message = at(out, "view.messages[0].text");
        // The error names SEmail and SNumber, the two columns on the one supplier field. Customer
        // has only one column, so it is not named.
        assertTrue(message.startsWith("Common的常用不支持放两个相同的基础资料：") && message.contains("SEmail") && message.contains("SNumber"), message);
    }

    @Test
    void mobileListDesignerAndItsPreview() {
        // Opens the mobile list designer, previews it, then switches back so the mobile list
        // metadata is written onto the form item.
        Map<String, Object> out = designer("{do:'setValue',key:'designertype',value:'btnmobilelist'},{do:'click',key:'preview'}," + BACK);
        assertEquals("MobileListModel", at(out, "view.controls.subformdesigner.modelType"));
        // isPC is cached as the string "false". The mobile form test reads a boolean false from
        // the editor's params instead.
        assertEquals("false", at(out, "view.cache.isPC"));
        List<Map<String, Object>> items = at(out, "view.controls.formdesigner.content.formmeta.Items[0].MobListMeta.Items");
        // The first mobile list item names bos_moblist as its list form. The items also include a
        // mobile search and the advanced filter panel.
        assertEquals("bos_moblist", items.get(0).get("ListFormId"));
        assertTrue(items.stream().anyMatch(i -> "mobilesearch".equals(i.get("Key"))));
        assertTrue(items.stream().anyMatch(i -> "mobadvfilterpanel".equals(i.get("Id"))));
        Map<String, Object> preview = shown(out, "bos_mobilepreview");
        assertEquals("MobileListModel", at(preview, "params.modelType"));
        // The preview QR code link joins the default mobile list form, the bill's key demo_bill
        // and type mobilelist.
        assertEquals("http://localhost:8080/mobile.html?form=bos_moblist&billFormId=demo_bill&type=mobilelist",
            at(preview, "view.controls.imgqrcode.url"));
    }

    @Test
    void mobileFormDesignerKeepsLanguageOnThePcFormAndTellsEditorsItIsMobile() {
        // On the mobile form designer, the Language editor is refused. A Tips edit is returned and
        // written, then the preview opens and the designer switches back.
        Map<String, Object> out = designer("{do:'setValue',key:'designertype',value:'btnmobile'},"
            + "{do:'propertyClick',key:'subformdesigner',itemId:'demo1',metaType:'formmeta',propertyName:'Language',param:{form:{formId:'ide_lang'}}},"
            + "{do:'propertyClick',key:'subformdesigner',itemId:'demo1',metaType:'formmeta',propertyName:'Tips',param:{form:{formId:'ide_tips'},value:''}},"
            + "{do:'returnFromChild',form:'ide_tips',data:{itemId:'demo1',metaType:'formmeta',propertyName:'Tips',value:'hello'}},"
            + "{do:'click',key:'preview'}," + BACK);
        assertEquals("请到PC表单页面下进行语言设置。", at(out, "view.messages[0].text"));
        // The Tips editor is told it is not on PC through a boolean isPC param.
        assertEquals(false, at(shown(out, "ide_tips"), "params.isPC"));
        assertEquals("MobileBillFormModel", at(out, "view.controls.subformdesigner.modelType"));
        Map<String, Object> mob = at(out, "view.controls.formdesigner.content.formmeta.Items[0].MobMeta");
        // The mobile metadata key is the bill key with "_mob" appended: demo_bill becomes
        // demo_bill_mob. The preview below gets this same number.
        assertEquals("demo_bill_mob", mob.get("Key"));
        assertEquals("hello", at(mob, "Items[0].Tips"));
        // The returned Tips lands on the first mobile item, which also has the column direction.
        assertEquals("column", at(mob, "Items[0].Direction"));
        assertEquals("demo_bill_mob", at(shown(out, "bos_mobilepreview"), "params.number"));
        // The user guide visibility must be the Boolean FALSE itself, not just absent.
        assertEquals(true, at(out, "view.visible.userguide") == Boolean.FALSE);
    }

    @Test
    void mobileFormDesignerOpensALayoutWithoutJsPlugins() {
        // Opens the MobMeta sub-designer directly with a layout whose root item lists one plugin.
        // The plugin list is expected back unchanged.
        Map<String, Object> out = designer("{do:'openSubDesigner',itemId:'demo1',metaType:'formmeta',propertyName:'MobMeta',param:{context:"
            + "[[{Id:'demo1',Key:'demo_bill'}],[{_Type_:'BaseEntity',Id:'demo1',Key:'demo_bill'}]],value:{_Type_:'FormMetadata',Items:"
            + "[{_Type_:'MobileFormAp',Id:'demo1',Plugins:[{_Type_:'Plugin',ClassName:'a.B',Inherit:true}]}]}}}");
        assertEquals(List.of(Map.of("_Type_", "Plugin", "ClassName", "a.B", "Inherit", true)),
            at(out, "view.controls.subformdesigner.content.formmeta.Items[0].Plugins"));
    }

    @Test
    void mobileDesignerDialogHandsCardOperationsToBothDesigners() {
        // A card entry control is added with a new-entry button bound to operation property
        // OperationKey, while one operation named Save is available.
        Map<String, Object> out = run("mobbilldesignerplugin", "{actions:[{do:'afterAddControl',params:{operations:[{Id:'op1',"
            + "Key:'save',Name:'Save',OperationType:'save'}],data:[{controlType:'CardEntryAp',rootId:'r1',entryId:'e1',"
            + "setAttr:{type:['newentry'],prop:'OperationKey',id:'b1'}}]}}]}");
        // The alias joins the operation's Name with "New row" for the newentry type. The same
        // alias reaches the main and the sub designer.
        assertEquals("Save,New row", at(out, "view.controls.formdesigner.properties[0].alias"));
        assertEquals("Save,New row", at(out, "view.controls.subformdesigner.properties[0].alias"));
    }

    @Test
    void queryListDesignerGivesEditorsTheEditEntityWithTheQuerysOperations() {
        // A query entity q1 built on demo_bill, and a query list form ql1 whose own entity
        // metadata carries the refresh operation and permission item p1.
        String query = "{entitymeta:{_Type_:'EntityMetadata',Id:'q1',Key:'demo_query',Items:[{_Type_:'QueryEntity',Id:'q1',"
            + "Key:'demo_query',EntityName:'demo_bill'}]}},{formmeta:{_Type_:'FormMetadata',Id:'ql1',Key:'demo_qlist',Name:'QList',"
            + "ModelType:'QueryListModel',EntityId:'q1',BizappId:'app1',Isv:'isv1',Items:[{_Type_:'QueryListFormAp',Id:'ql1',"
            + "Key:'demo_qlist',Name:'QList'},{_Type_:'FilterGridViewAp',Id:'filtergridview',Key:'filtergridview',ParentId:'ql1'}]},"
            + "entitymeta:{_Type_:'EntityMetadata',Id:'ql1',Key:'demo_qlist',Items:[{_Type_:'BillEntity',Id:'ql1',Key:'demo_qlist',Name:'QList',"
            + "Operations:[{Id:'o1',Key:'refresh'}],PermissionItems:[{PermItemId:'p1'}]}]}},";
        // The page opens ql1 directly. The actions click Tips, make two drags, then preview and
        // save.
        String qs = script("params:{id:'ql1',bizappid:'app1',number:'demo_qlist'},", "", "", "",
            "{do:'propertyClick',itemId:'x',metaType:'formmeta',propertyName:'Tips',param:{form:{formId:'ide_tips'},value:''}},"
            + "{do:'dragEntityItem',item:{Id:'number',Type:'ListColumnAp'},container:{_Type_:'QueryListFormAp',Id:'ql1'}},"
            + "{do:'dragEntityItem',item:" + STATUS + ",container:{_Type_:'FilterGridViewAp',Id:'filtergridview'}},"
            + "{do:'click',key:'preview'},{do:'click',key:'save'}").replace("metadata:[", "metadata:[" + query);
        Map<String, Object> out = run("ide_formdesigner", qs);
        // The query list designer offers only the entity tree and the outline in its side bar.
        assertEquals(List.of("entitytree", "outline"), at(out, "view.controls.formdesigner.sideBar"));
        Map<String, Object> tips = shown(out, "ide_tips");
        // The Tips editor gets the edited bill entity demo1 and not the query entity. That entity
        // carries the query list's operations and permission items.
        assertEquals("demo1", at(tips, "params.context[0].Id"));
        assertEquals("refresh", at(tips, "params.context[0].Operations[0].Key"));
        assertEquals("p1", at(tips, "params.context[0].PermissionItems[0].PermItemId"));
        // The two drags leave two created UI elements on the form designer.
        assertEquals(2, ((List<?>) at(out, "view.controls.formdesigner.uiElements")).size());
        // The preview is the second shown form, with the query list's own key as billFormId.
        assertEquals("demo_qlist", at(out, "view.shownForms[1].details.billFormId"));
        // Save stores only the query list form ql1.
        assertEquals(List.of("form:ql1"), out.get("savedMetadata"));
    }

    @Test
    void printTemplateEditsOnlyInItsOrganizationAndPreviewsThroughThePrintEngine() {
        String print = "{formmeta:{_Type_:'PrintMetadata',Id:'pt1',Key:'demo_print',ModelType:'PrintModel',EntityId:'demo1',"
            + "BizappId:'app1',Isv:'isv1',Items:[{_Type_:'FieldAp',Id:'p1',Key:'p1'}]}},";
        // The %d in the page settings is filled with the current orgId by String.format. The
        // template's createorg is 100, so 100 matches it and 200 does not.
        String page = script("params:{id:'pt1',bizappid:'app1',number:'demo_print'},", ",orgId:%d",
            ",bos_printtpl:[{id:'pt1',number:'demo_print',createorg:100}]", "", "{do:'click',key:'preview'},{do:'click',key:'save'}")
            .replace("metadata:[", "metadata:[" + print);
        Map<String, Object> out = run("ide_formdesigner", String.format(page, 100));
        // With matching organisations, the sixth client call opens the print preview URL, which
        // ends with the bill form key and the template id.
        assertEquals("openUrl", at(out, "view.clientCalls[5].method"));
        assertTrue(at(out, "view.clientCalls[5].args[0]").toString().endsWith("formId=demo_bill&tplId=pt1"));
        // The second recorded print template save step is "after". The list preview button stays
        // hidden for print templates.
        assertEquals("after", at(out, "services.printTemplateSaves[1].step"));
        assertEquals(false, at(out, "view.visible.listpreview"));
        out = run("ide_formdesigner", String.format(page, 200));
        // With a different organisation, save is disabled and refused with the organisation
        // mismatch message, and no metadata is stored.
        assertEquals(false, at(out, "view.enable.save"));
        assertEquals("保存失败，套打模板的创建组织和当前组织不一致。", at(out, "view.messages[1].text"));
        assertEquals(List.of(), out.get("savedMetadata"));
    }

    @Test
    void deleteConfirmReturnsTheSyncedListColumnsOfTheDeletedFields() {
        // The cached sync info maps list column col1 to field f2. The dialog is asked to delete f2
        // and f0, and f2's key is referenced by list columns col1 and col9 and by a mobile item.
        Map<String, Object> out = run("ide_formdesigner", script("cache:{listFieldSyncInfo:{fieldIds:['f2'],listGridFieldIdMap:"
            + "{col1:'f2'},listSchemeFilterFieldIdMap:{},listRangeFieldIdMap:{}}},", "", "", "",
            "{do:'clientShowForm',formId:'formdesignerdeleteconfirmplugin',params:{deleteFiledList:[{id:'f2',key:'isv1_remark'},"
            + "{id:'f0',key:'name'}],deleteReferencedList:[{key:'isv1_remark',ListMeta:['col1','col9'],MobMeta:['m1']}],fromitem:'x'}},"
            + "{do:'click',form:'formdesignerdeleteconfirmplugin',key:'button_filed_details'},"
            + "{do:'click',form:'formdesignerdeleteconfirmplugin',key:'button_delete'}"));
        Map<String, Object> dialog = at(out, "view.shownForms[0].view");
        // The details text names both referencing kinds, list and mobile form. Clicking details
        // hides its button and opens the details form.
        assertEquals("- 该字段已经被列表、移动表单引用", at(dialog, "controls.delete_filed_details_list.text"));
        assertEquals(false, at(dialog, "visible.button_filed_details"));
        assertEquals("bos_devp_filed_details", at(dialog, "shownForms[0].formId"));
        Map<String, Object> returned = at(out, "view.clientCalls[5].args[1]");
        // Only col1 comes back: it is both referenced and mapped to a deleted field. col9 has no
        // mapping in the sync info. fromitem is passed back unchanged.
        assertEquals(List.of("col1"), returned.get("deleteListFieldId"));
        assertEquals("x", returned.get("fromitem"));
    }

    @Test
    void deleteConfirmOfUnreferencedFieldsReturnsNoListColumns() {
        Map<String, Object> out = run("ide_formdesigner", script("cache:{listFieldSyncInfo:{fieldIds:['f2'],listGridFieldIdMap:"
            + "{col1:'f2'},listSchemeFilterFieldIdMap:{},listRangeFieldIdMap:{}}},", "", "", "",
            "{do:'clientShowForm',formId:'formdesignerdeleteconfirmplugin',params:{deleteFiledList:[{id:'f2',key:'isv1_remark'}]}},"
            + "{do:'click',form:'formdesignerdeleteconfirmplugin',key:'button_delete'}"));
        // With no deleteReferencedList, no columns come back even though col1 maps to the deleted
        // f2.
        assertEquals(List.of(), at(out, "view.clientCalls[5].args[1].deleteListFieldId"));
    }

    @Test
    void mobilePreviewShowsTheBillOrTheListWithItsLink() {
        // A mobile bill preview with a config id and a business number, seeded with a domain
        // context URL. Clicking btnopenurl sends the same link to the client.
        Map<String, Object> out = run("bos_mobilepreview", "{params:{number:'demo_bill_mob',modelType:'MobileBillFormModel',"
            + "mobileConfigId:1300000000000000001,businessNumber:'B1',businessPkId:'9',scene:'s1',hasright:true},"
            + "seed:{settings:{domainContextUrl:'http://localhost:8080/app/'}},actions:[{do:'click',key:'btnopenurl'}]}");
        // The link is the domain URL plus mobile.html, with the form number and mobileConfigId.
        // The business number is left out when a config id is given.
        String url = "http://localhost:8080/app/mobile.html?form=demo_bill_mob&mobileConfigId=1300000000000000001";
        assertEquals(url, at(out, "view.controls.imgqrcode.url"));
        assertEquals(url, at(out, "view.clientCalls[0].args[1]"));
        // The bill is shown in an IFrame, carrying the scene param and the preview flag in its
        // client params.
        assertEquals("IFrame", at(out, "view.shownForms[0].showType"));
        assertEquals("s1", at(out, "view.shownForms[0].params.scene"));
        assertEquals(true, at(out, "view.shownForms[0].details.clientParams.preview"));
        // A mobile list preview whose settings name a list form my_moblist for demo_bill. That
        // form is shown with the bill key, and the link label shows the bill key.
        out = run("bos_mobilepreview", "{params:{number:'demo_bill',modelType:'MobileListModel',testappid:'app1'},"
            + "seed:{settings:{mobListFormConfig:{demo_bill:{listFormId:'my_moblist'}}}}}");
        assertEquals("my_moblist", at(out, "view.shownForms[0].formId"));
        assertEquals("demo_bill", at(out, "view.shownForms[0].details.billFormId"));
        assertEquals("demo_bill", at(out, "view.controls.labellink.text"));
        out = run("bos_mobilepreview", "{params:{number:'demo_bill_mob',modelType:'MobileBillFormModel',businessNumber:'B1',"
            + "businessPkId:'9'}}");
        // Without a config id, the link ends with businessNumber and businessPkId instead.
        assertTrue(at(out, "view.controls.imgqrcode.url").toString().endsWith("form=demo_bill_mob&businessNumber=B1&businessPkId=9"));
    }

    @Test
    void mobileListPreviewLinksTheDefaultListWhenItsConfigNamesNone() {
        // The config for demo_bill names an empty listFormId. The link then uses the default
        // bos_moblist.
        Map<String, Object> out = run("bos_mobilepreview", "{params:{number:'demo_bill',modelType:'MobileListModel'},seed:{settings:"
            + "{domainContextUrl:'http://localhost:8080/app/',mobListFormConfig:{demo_bill:{listFormId:''}}}}}");
        assertEquals("http://localhost:8080/app/mobile.html?form=bos_moblist&billFormId=demo_bill&type=mobilelist",
            at(out, "view.controls.imgqrcode.url"));
    }
}
