/*
 * Checks the display texts the form designer receives for property values. Each propertyAlias
 * request names an editor form, a value and a context of design items, and the alias depends on
 * that form's converter. aliases turns all requests into one run of abstractformdesignerplugin and
 * collects the alias from every property set on the formdesigner control, in request order, so one
 * list can cover many converters. A converter that yields nothing still records a set with a null
 * alias, but the unknown form ide_unknown records no set. The first test therefore expects one
 * entry fewer than its requests.
 */
package kd.bos.designer.property.alias;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Aliases the designer asks for: the converter of the property's editor form gives the display text. */
class PropertyAliasTest {
    /** The aliases the designer page sets for the given alias requests ({formId: [value, context]}), in order. */
    private static List<Object> aliases(String seed, String... requests) {
        StringBuilder actions = new StringBuilder();
        for (String r : requests) {
            // Requests are joined with commas into one actions array; each targets item I1 of a
            // formmeta and property P, which is why every recorded set must name I1.
            actions.append(actions.length() == 0 ? "" : ",").append("{do:'propertyAlias',itemId:'I1',metaType:'formmeta',propertyName:'P',param:")
                .append(r).append("}");
        }
        Map<String, Object> out = run("abstractformdesignerplugin", "{cache:{modelType:'BillFormModel'},seed:{" + seed + "},actions:["
            + actions + "]}");
        List<Object> aliases = new ArrayList<>();
        List<Map<String, Object>> sets = at(out, "view.controls.formdesigner.properties");
        // A run that records no sets yields an empty list rather than failing on null.
        for (Map<String, Object> set : sets == null ? new ArrayList<Map<String, Object>>() : sets) {
            assertEquals("I1", set.get("itemId"));
            aliases.add(set.get("alias"));
        }
        return aliases;
    }

    private static String req(String formId, String value, String context) {
        // Value and context are spliced in raw, so a string must carry its own quotes and a list
        // its brackets.
        return "{form:{formId:'" + formId + "'},value:" + value + ",context:" + context + "}";
    }

    /**
     * A list form with a filter grid over billno and org, a list grid whose columns include a seq,
     * a picture column and a merged column that nests a group holding qty, and a mobile filter
     * panel holding date. The converters find entries here by FieldName or ListFieldId.
     */
    private static final String LIST = "[{_Type_:'ListFormAp',Id:'L0',Key:'lst'},{_Type_:'FilterGridViewAp',Id:'G1',Key:'filtergridview',"
        + "ParentId:'L0'},{_Type_:'CommonFilterColumnAp',Id:'c1',Name:'No',FieldName:'billno',ParentId:'G1'},{_Type_:'CommonFilterColumnAp',"
        + "Id:'c2',Name:'Org',FieldName:'org',ParentId:'G1'},{_Type_:'ListGridViewAp',Id:'G2',Key:'gridview',ParentId:'L0'},{_Type_:"
        + "'ListColumnAp',Id:'k1',Name:'No',ListFieldId:'billno',ParentId:'G2'},{_Type_:'ListColumnAp',Id:'k0',Name:'Seq',ListFieldId:'fseq',"
        + "ParentId:'G2'},{_Type_:'PictureListColumnAp',Id:'k2',Name:'Pic',ListFieldId:'pic',ParentId:'G2'},{_Type_:'MergeListColumnAp',"
        + "Id:'k3',Name:'Merged',ParentId:'G2'},{_Type_:'ListColumnGroupAp',Id:'k5',Name:'Group',ParentId:'k3'},{_Type_:'ListColumnAp',Id:'k4',"
        + "Name:'Quantity',ListFieldId:'qty',ParentId:'k5'},{_Type_:'MobAdvFilterPanelAp',Id:'M1',Key:'adv',ParentId:'L0'},"
        + "{_Type_:'CommonFilterColumnAp',Id:'c3',Name:'Date',FieldName:'date',ParentId:'M1'}]";

    /**
     * Two lists: the report layout, where filter fields sit in a common panel (one nested in a
     * flex panel) and a more-filter panel, and the entity, where radio field r1 is grouped under
     * a2.
     */
    private static final String REPORT = "[[{_Type_:'FormAp',Id:'R0',Key:'rpt'},{_Type_:'ReportCommFilterPanelAp',Id:'P1',Key:'comm',ParentId:'R0'},"
        + "{_Type_:'FieldAp',Id:'a1',Key:'d1',Name:'Date',ParentId:'P1'},{_Type_:'FlexPanelAp',Id:'P2',Key:'flex',ParentId:'P1'},"
        + "{_Type_:'FieldAp',Id:'a2',Key:'g1',Name:'Kind',ParentId:'P2'},{_Type_:'FieldAp',Id:'a3',Key:'r1',Name:'Kind A',ParentId:'P2'},"
        + "{_Type_:'ReportMoreFilterPanelAp',Id:'P3',Key:'more',ParentId:'R0'},{_Type_:'FieldAp',Id:'a4',Key:'o1',Name:'Org',ParentId:'P3'}],"
        + "[{_Type_:'MainEntity',Id:'R0',Key:'rpt'},{_Type_:'RadioGroupField',Id:'e2',Key:'g1',ParentId:'R0'},{_Type_:'RadioField',Id:'e3',"
        + "Key:'r1',Group:'a2',ParentId:'R0'}]]";

    /**
     * The customers base entity with ids 11 and 12, and one embedded page record with number
     * bd_emb, for converters that look names up in data.
     */
    private static final String CUSTOMERS = "metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'B1',Items:[{_Type_:'BaseEntity',Id:'B1',"
        + "Key:'bd_customer'},{_Type_:'TextField',Id:'f2',ParentId:'B1',Key:'name'}]}}],data:{bd_customer:[{id:11,name:'Customer 1'},"
        + "{id:12,name:'Customer 2'}],bos_formmeta:[{id:'FM9',number:'bd_emb',name:'Embedded page'}]}";

    @Test
    void eachEditorsConverterGivesTheAliasOfTheValue() {
        List<Object> aliases = aliases(CUSTOMERS,
            req("formvariableplugin", "[{Name:'v1'},{Name:''},{Name:'v2'}]", "[]"),
            req("ide_validrules", "[{Name:'R1',Enabled:false},{Description:'D2'},{Name:'R3',Enabled:true}]", "[]"),
            req("tableentrydatasourceplugin", "'N1'", "[{Id:'N0',Key:'e0'},{Id:'N1',Key:'entry1',Name:'Lines'}]"),
            req("reportuseorgplugin", "'O2'", "[[{Id:'O1',Name:'Org 1'},{Id:'O2',Name:'Org 2'}]]"),
            req("ide_embedformshowparam", "{RefFormId:'FM9'}", "[]"),
            req("defaulthiddenfieldsplugin", "[{FieldName:'org'}]", LIST),
            req("fieldsortconfigplugin", "[{FieldName:'qty'},{FieldName:'fseq'},{FieldName:'pic'},{FieldName:'billno'}]", LIST),
            req("mobadvinitialfieldplugin", "[{FieldName:'date'},{FieldName:'none'}]", LIST),
            req("reportinitialfieldplugin", "[{fieldKey:'d1',initialHide:true},{fieldKey:'o1',initialHide:false}]", REPORT),
            req("defaultvalueeditplugin", "'x'", "[[{_Type_:'MulBasedataField',BaseEntityId:'B1',DefValueDesign:{FuncType:'getMulBasedata',"
                + "FuncParameter:'{\"id\":\"12,11\",\"name\":\"old\"}'}}]]"),
            req("featureseditplugin", "{Copyable:true,Importable:'true',Exportable:false}", "[]"),
            req("ide_unknown", "1", "[]"));
        // Worked readings: R1 is dropped as disabled, and D2 stands in for a missing Name. The
        // table entry shows Name(Key) for id N1, and the embedded page shows name(number). Sort
        // config keeps qty and billno and skips the seq and picture columns. The default value
        // lists customers in the stored id order 12,11 from the data, not the stored name old. The
        // feature flags accept the string 'true' like true, and Exportable false adds nothing.
        assertEquals(List.of("v1,v2", "D2; R3", "Lines(entry1)", "Org 2", "Embedded page(bd_emb)", "No", "Quantity; No", "Date", "Kind;Org",
            "Customer 2,Customer 1", "可复制;可引入"), aliases);
    }

    @Test
    void theConvertersEdgeCases() {
        List<Object> aliases = aliases(CUSTOMERS,
            req("ide_validrules", "[{Name:'R1',Enabled:false}]", "[]"),
            req("ide_validrules", "[]", "[]"),
            req("defaulthiddenfieldsplugin", "[{FieldName:'x'},{FieldName:'y'}]", LIST),
            req("defaulthiddenfieldsplugin", "'billno'", LIST),
            req("formvariableplugin", "[]", "[]"),
            req("tableentrydatasourceplugin", "null", "[]"),
            req("tableentrydatasourceplugin", "'N9'", "[{Id:'N1',Key:'entry1'}]"),
            req("reportuseorgplugin", "'O9'", "[[{Id:'O1',Name:'Org 1'}]]"),
            req("ide_embedformshowparam", "{RefFormId:'nope'}", "[]"),
            req("defaultvalueeditplugin", "'x'", "[{_Type_:'DateTimeField',DefValueDesign:{FuncType:'getNow'}}]"),
            req("defaultvalueeditplugin", "'x'", "[{_Type_:'OrgField',DefValueDesign:{FuncParameter:'#CurrentOrg#'}}]"),
            req("defaultvalueeditplugin", "'x'", "[{_Type_:'UserField',DefValueDesign:{FuncParameter:'{\"id\":1,\"name\":{\"zh_CN\":\"张三\"}}'}}]"),
            req("defaultvalueeditplugin", "'x'", "[{_Type_:'BasedataField',BaseEntityId:'B1',DefValueDesign:{FuncParameter:'{\"id\":99,"
                + "\"name\":\"Kept\"}'}}]"),
            req("defaultvalueeditplugin", "'x'", "[{_Type_:'TextField'}]"),
            req("featureseditplugin", "{Copyable:false}", "[]"),
            req("featureseditplugin", "'Copyable'", "[]"));
        // Worked readings, in request order. A single disabled rule gives a "rule not enabled"
        // text, and no rules give null. Unmatched hidden fields give one space, a plain string
        // gives null, and no variables give null. A null entry id gives an empty string, while an
        // unknown entry or org id falls back to the id itself, and an unknown embedded form gives
        // null. Default values show fixed texts for getNow and #CurrentOrg#, the user's zh_CN
        // name, and the stored name Kept when id 99 is absent from the data; a text field gives
        // null. No true feature gives an empty string, and a plain string gives null.
        List<Object> expected = new ArrayList<>(List.of("规则未启用"));
        expected.add(null);
        expected.add(" ");
        expected.add(null);
        expected.add(null);
        expected.addAll(List.of("", "N9", "O9"));
        expected.add(null);
        expected.addAll(List.of("获取当前日期和时间", "当前组织", "张三", "Kept"));
        expected.add(null);
        expected.add("");
        expected.add(null);
        assertEquals(expected, aliases);
    }

    @Test
    void theSingleAndBatchFeatureEditorsGetTheSameText() {
        // Boolean flags and their string forms give the same text. A false or "false" flag adds
        // nothing, and a non-map value gives null. The output order copy, multi-fill, workflow is
        // fixed by the converter, not by Map.of, whose iteration order is unspecified.
        FeaturesConverter converter = new FeaturesConverter();
        Map<String, Object> flags = Map.of("_Type_", "Features", "MultiFillable", true, "WorkflowModifiable", true, "Copyable", true);
        Map<String, Object> texts = Map.of("_Type_", "Features", "MultiFillable", "true", "WorkflowModifiable", "true", "Copyable", "true",
            "Importable", "false");
        assertEquals("可复制;可批量填充;工作流可修改", converter.convert(flags));
        assertEquals(converter.convert(flags), converter.convert(texts));
        assertNull(converter.convert(List.of()));
    }
}
