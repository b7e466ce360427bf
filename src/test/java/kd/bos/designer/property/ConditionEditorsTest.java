/*
 * Drives two designer property editors through scripted scenarios: the embedded-form
 * show-parameter editor and the base-data filter editor. Each test builds a relaxed-JSON scenario
 * from a parent page and its cache, the editor's params, seeded metadata and rows, and a list of
 * UI actions. It passes that scenario with a form id to run and reads the resulting view state
 * back through dotted paths with at. ORDER and FORMS are shared seed data, and embed and filter
 * wrap them around the per-test stored value and actions.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.Example;

/** Editors of an embedded form's parameters and of a base-data filter. */
class ConditionEditorsTest {
    /**
     * Metadata of the referenced entity bd_order (id E2). The stored RightJoinField buyer and the
     * filter field status resolve against it, which is how the descriptions become
     * "Order.Buyer(buyer)" and "Status = C".
     */
    private static final String ORDER = "{entitymeta:{_Type_:'EntityMetadata',Id:'E2',Items:[{_Type_:'BillEntity',Id:'E2',Key:'bd_order',"
        + "Name:'Order'},{_Type_:'TextField',Id:'o1',Key:'buyer',Name:'Buyer',ParentId:'E2'},{_Type_:'TextField',Id:'o2',Key:'status',"
        + "Name:'Status',ParentId:'E2'}]}}";
    /**
     * Form catalogue with one form of each model type: F2 bill, F3 dynamic, F4 query list. F2
     * reaches entity E2 through basedatafield_id, and bos_entityobject maps E2 to bd_order, the
     * value expected back as RefEntityNumber.
     */
    private static final String FORMS = "data:{bos_formmeta:[{id:'F2',number:'bd_order',name:{zh_CN:'Order'},modeltype:'BillFormModel',"
        + "basedatafield_id:'E2'},{id:'F3',number:'bd_blank',name:{zh_CN:'Blank'},modeltype:'DynamicFormModel'},"
        + "{id:'F4',number:'bd_query',name:{zh_CN:'Query'},modeltype:'QueryListModel'}],bos_entityobject:[{id:'E2',number:'bd_order'}]}";

    /**
     * The designer fragment is spliced verbatim before PropEventArgs, so it must be empty or end
     * with a comma, as "designer:'MobMeta',". The value and actions arguments are raw JSON, and
     * value may be "null". The host entity bd_host, with billno and customer, is the designed
     * page's own entity, which the left-hand pickers read.
     */
    private static String embed(String designer, String value, String actions) {
        return "{parent:{pageId:'d1',cache:{modelType:'BillFormModel'," + designer + "PropEventArgs:{itemId:'EF1',value:" + value
            + ",entitymeta:[{_Type_:'BillEntity',Id:'H1',Key:'bd_host',Name:'Host'},{_Type_:'TextField',Id:'h1',Key:'billno',"
            + "Name:'Bill No',ParentId:'H1'},{_Type_:'TextField',Id:'h2',Key:'customer',Name:'Customer',ParentId:'H1'}]}}},"
            + "params:{designerPageId:'d1',itemId:'EF1',metaType:'EmbedFormAp',propertyName:'ShowParameter'},seed:{" + FORMS
            + ",metadata:[" + ORDER + "]},actions:" + actions + "}";
    }

    /**
     * Filter is a JSON string nested inside the value, so its quotes are escaped. Keep is a key
     * the editor does not edit. Row p1 has no Source; after the test edits it, it is expected back
     * as {Key p1, Source expr, Expr customer}, while p2 comes back unchanged.
     */
    private static final String STORED = "{RefFormId:'F2',ShowType:'form',LeftJoinField:'customer',RightJoinField:'buyer',Keep:'me',"
        + "Filter:'{\"FilterRow\":[{\"FieldName\":\"status\",\"CompareType\":\"=\",\"Value\":[{\"Value\":\"C\"}]}]}',NoDataPolicy:'empty',"
        + "BlankFormId:'F3',ParamItems:[{Key:'p1',Expr:'billno'},{Key:'p2',Source:'const',Expr:'42'}]}";

    @Test
    void embeddedFormParametersAreShownEditedAndReturned() {
        // Picking leftjoinfieldname and getting 'billno' back from the field tree replaces the
        // join field customer. Row 0 is set to source expr and then receives Expr customer from
        // the expression editor. The show type becomes list, and btnok returns.
        Map<String, Object> out = run("ide_embedformshowparam", embed("", STORED, "[{do:'click',key:'leftjoinfieldname'},"
            + "{do:'returnFromChild',form:'bos_fieldtreeselect',data:'billno'},{do:'setValue',key:'paramsource',row:0,value:'expr'},"
            + "{do:'click',key:'paramvaluedesc'},{do:'returnFromChild',form:'expressioneditplugin',data:{Expr:'customer'}},"
            + "{do:'setValue',key:'showtype',value:'list'},{do:'click',key:'btnok'}]"));
        assertEquals("Order.Buyer(buyer)", at(out, "view.model.rightjoinfieldname"));
        assertEquals("Status = C", at(out, "view.model.filterdesc"));
        assertEquals("Host.Bill No(billno)", at(out, "view.model.leftjoinfieldname"));
        assertEquals("Customer(customer)", at(out, "view.model.entryparam[0].paramvaluedesc"));
        // For a referenced bill form, the no-data policy combo offers exactly the values list and
        // blankform.
        assertEquals(List.of("list", "blankform"), ((List<Map<String, Object>>) at(out, "view.controls.nodataplicy.items")).stream()
            .map(i -> i.get("value")).toList());
        // The alias joins the referenced form's name with its number.
        assertEquals("Order(bd_order)", at(out, "view.returnData.alias"));
        Map<String, Object> value = at(out, "view.returnData.value");
        // The untouched key Keep passes through into the returned value.
        assertEquals("me", value.get("Keep"));
        assertEquals("bd_order", value.get("RefEntityNumber"));
        assertEquals("list", value.get("ShowType"));
        assertEquals("billno", value.get("LeftJoinField"));
        // BlankFormId F3 is resolved to its number bd_blank.
        assertEquals("bd_blank", value.get("BlankFormNumber"));
        assertEquals(List.of(Map.of("Key", "p1", "Source", "expr", "Expr", "customer"), Map.of("Key", "p2", "Source", "const", "Expr", "42")),
            value.get("ParamItems"));
    }

    @Test
    void embeddedFormWithoutRefFormReturnsNothingAndDynamicOrQueryFormsFixTheShowType() {
        // With no stored value, btnok returns a null value, yet the parameter entry still opens
        // with one row.
        Map<String, Object> out = run("ide_embedformshowparam", embed("", "null", "[{do:'click',key:'btnok'}]"));
        assertNull(at(out, "view.returnData.value"));
        assertEquals(1, ((List<?>) at(out, "view.model.entryparam")).size());
        // F4 is a QueryListModel, so ShowType comes back as list regardless of the stored form,
        // and ParamItems is left out of the result.
        out = run("ide_embedformshowparam", embed("", "{RefFormId:'F4',ShowType:'form'}", "[{do:'click',key:'btnok'}]"));
        assertEquals("list", at(out, "view.returnData.value.ShowType"));
        assertEquals(false, ((Map<?, ?>) at(out, "view.returnData.value")).containsKey("ParamItems"));
        // F3 is a DynamicFormModel, so ShowType is forced to form. The no-data options stay the
        // same as for the bill form.
        out = run("ide_embedformshowparam", embed("", "{RefFormId:'F3',ShowType:'list'}", "[{do:'click',key:'btnok'}]"));
        assertEquals("form", at(out, "view.returnData.value.ShowType"));
        assertEquals(List.of("list", "blankform"), ((List<Map<String, Object>>) at(out, "view.controls.nodataplicy.items")).stream()
            .map(i -> i.get("value")).toList());
    }

    @Test
    void embeddedFormPickersAreLimitedToTheDesignersSide() {
        // Each f7Select with sourceMethod click opens that field's picker. The model-type filter
        // appears in the picker state's string form, so the asserts check that it is contained
        // there.
        Map<String, Object> out = run("ide_embedformshowparam", embed("", "{}", "[{do:'f7Select',key:'refformid',sourceMethod:'click'},"
            + "{do:'f7Select',key:'blankformid',sourceMethod:'click'}]"));
        assertEquals("bos_devp_formtreelistf7", at(out, "view.controls.refformid.f7.formId"));
        assertTrue(at(out, "view.controls.refformid.f7").toString().contains("modeltype in [DynamicFormModel, BillFormModel, BaseFormModel, QueryListModel]"));
        assertTrue(at(out, "view.controls.blankformid.f7").toString().contains("modeltype = DynamicFormModel"));
        // With designer MobMeta in the parent cache, the referenced-form picker switches to the
        // mobile model types.
        out = run("ide_embedformshowparam", embed("designer:'MobMeta',", "{}", "[{do:'f7Select',key:'refformid',sourceMethod:'click'}]"));
        assertTrue(at(out, "view.controls.refformid.f7").toString().contains("modeltype in [MobileFormModel, MobileBillFormModel]"));
    }

    /**
     * The context has two lists. The first is the host items plus the base entity bd_self (BE);
     * the second holds only the source control, spliced verbatim. The seeded host metadata stores
     * a filter for B1 whose row r2 carries Isv isvA. The settings put isvA in isvList and mark
     * B1.Filter with speciallock; these feed the original-row ids and the lock flag checked below.
     */
    private static String filter(String source, String value, String actions) {
        return "{parent:{},params:{itemId:'B1',metaType:'BasedataField',propertyName:'Filter',modelType:'BillFormModel',context:[["
            + "{_Type_:'BillEntity',Id:'H1',Key:'bd_host'},{_Type_:'TextField',Id:'h1',Key:'billno',Name:'Bill No',ParentId:'H1'},"
            + "{_Type_:'BaseEntity',Id:'BE',Key:'bd_self'}],[" + source + "]],value:" + value + "},seed:{metadata:["
            + "{entitymeta:{_Type_:'EntityMetadata',Id:'CU',Items:[{_Type_:'BaseEntity',Id:'CU',Key:'bd_customer'},"
            + "{_Type_:'TextField',Id:'c1',Key:'name',Name:'Name',ParentId:'CU'},{_Type_:'TextField',Id:'c2',Key:'status',ParentId:'CU'}]}},"
            + "{entitymeta:{_Type_:'EntityMetadata',Id:'BE',Items:[{_Type_:'BaseEntity',Id:'BE',Key:'bd_self'}]}},"
            + "{entitymeta:{_Type_:'EntityMetadata',Id:'H1',Items:[{_Type_:'BillEntity',Id:'H1',Key:'bd_host'},{_Type_:'BasedataField',"
            + "Id:'B1',ParentId:'H1',BaseEntityId:'CU',Filter:{FilterRow:[{Id:'r2',Isv:'isvA'}]}}]}}],"
            + "settings:{isvList:['isvA'],extLockTypes:{'B1.Filter':'speciallock'}}},actions:" + actions + "}";
    }

    /**
     * A plain base-data field whose BaseEntityId CU resolves to bd_customer.
     */
    private static final String CUSTOMER = "{_Type_:'BasedataField',Id:'B1',Key:'customer',Name:'Customer',BaseEntityId:'CU'}";

    @Test
    void filterIsLoadedEditedAndReturnedWithFieldComparesWrapped() {
        // Stored row r1 compares against GetValue(billno). The grid is then given a plain billno
        // row, createcondition is clicked, and btnok returns.
        Map<String, Object> out = run("ide_filterseditnew", filter(CUSTOMER, "{_Type_:'FilterCondition',ForList:true,FilterRow:["
            + "{Id:'r1',FieldName:'name',CompareType:'field=',Value:[{Value:'GetValue(billno)'}]},{Id:'r2',FieldName:'status',"
            + "CompareType:'=',Value:[{Value:'C'}]}]}", "[{do:'setFilter',key:'filtergridap',condition:{FilterRow:[{FieldName:'name',"
            + "CompareType:'field=',Value:[{Value:'billno'}]}]}},{do:'itemClick',key:'advcontoolbarap',item:'createcondition'},"
            + "{do:'click',key:'btnok'}]"));
        assertEquals("CU", at(out, "view.cache.entityId"));
        assertEquals("bd_customer", at(out, "view.controls.filtergridap.entityNumber"));
        // Only r2 is listed, as a JSON string, matching the stored B1 filter row tagged with isvA.
        assertEquals("[\"r2\"]", at(out, "view.cache.oriBaseDataFilterRowIds"));
        // The second argument of the first client call disables dragging on the filter grid.
        assertEquals(Map.of("k", "filtergridap", "dragDisabled", true), at(out, "view.clientCalls[0].args[1]"));
        // The description uses the field's Name and the unwrapped value billno.
        assertEquals("Name field= billno", at(out, "view.model.fdescription"));
        // On return, the field= value is wrapped again as GetValue(billno). The stored ForList and
        // _Type_ survive.
        assertEquals("GetValue(billno)", at(out, "view.returnData.value.FilterRow[0].Value[0].Value"));
        assertEquals(true, at(out, "view.returnData.value.ForList"));
        assertEquals("FilterCondition", at(out, "view.returnData.value._Type_"));
    }

    @Test
    void filterGridShowsTheStoredConditionUnwrappedAndLocked() {
        Map<String, Object> out = run("ide_filterseditnew", filter(CUSTOMER, "{_Type_:'FilterCondition',FilterRow:[{Id:'r1',"
            + "FieldName:'name',CompareType:'field=',Value:[{Value:'GetValue(billno)'}]},{Id:'r2',FieldName:'status',CompareType:'=',"
            + "Value:[{Value:'C'}]}]}", "[]"));
        String shown = at(out, "view.controls.filtergridap.value");
        assertTrue(shown.contains("\"value\":\"billno\""), shown);
        // The regex requires lock true to follow r2's id in the serialized grid value.
        assertTrue(shown.matches(".*\"id\":\"r2\".*\"lock\":true.*"), shown);
        assertNull(at(out, "view.visible.forlist"));
    }

    @Test
    void filterBaseEntityComesFromTheSourceControl() {
        // Each case pairs a source control with the expected entity id. MulBasedataField uses
        // BaseEntityId. ParentBasedataField has no id and falls back to the context's BaseEntity
        // BE. RefBillField uses BillEntityId. The scheme column gives the number bd_customer,
        // which resolves to id CU through the seeded metadata.
        String[][] cases = {{"{_Type_:'MulBasedataField',Id:'M1',BaseEntityId:'CU'}", "CU"},
            {"{_Type_:'ParentBasedataField',Id:'P1'}", "BE"}, {"{_Type_:'RefBillField',Id:'R1',BillEntityId:'CU'}", "CU"},
            {"{_Type_:'SchemeBaseDataFilterColumnAp',Id:'S1',BaseEntityId:'bd_customer'}", "CU"}};
        for (String[] c : cases) {
            Map<String, Object> out = run("ide_filterseditnew", filter(c[0], "null", "[]"));
            assertEquals(c[1], at(out, "view.cache.entityId"), c[0]);
        }
        Map<String, Object> out = run("ide_filterseditnew", filter(cases[3][0], "null", "[]"));
        assertEquals(false, at(out, "view.visible.forlist"));
        // A TextField carries no base-data type, so opening fails with a RuntimeException.
        RuntimeException failed = assertThrows(RuntimeException.class,
            () -> Example.run("ide_filterseditnew", filter("{_Type_:'TextField',Id:'T1',Name:'Memo'}", "null", "[]")));
        // The message embeds the control's Name, Memo, between the quotes.
        assertEquals("“Memo”未设置基础资料类型。", failed.getMessage());
    }
}
