package kd.bos.designer;

import static example.Run.run;

import java.util.Map;

/** The designer page ide_formdesigner on a stored base-data form, as the designer tests open it. */
final class DesignerPage {
    private DesignerPage() {
    }

    /** A stored base-data form demo1 (number demo_bill) of the app app1, and the ISV isv1. */
    static final String SEED = "seed:{settings:{currentIsv:'isv1',currUserId:'7'%s},"
        + "data:{bos_devportal_bizapp:[{id:'app1',number:'demo',dbroute:'route1'}],"
        + "ide_pluginscript:[{id:'ps0',classname:'other_js',cbox_script_type:'14'}]%s},"
        + "metadata:[{formmeta:{_Type_:'FormMetadata',Id:'demo1',Key:'demo_bill',Name:'Demo',ModelType:'BaseFormModel',"
        + "EntityId:'demo1',BizappId:'app1',Isv:'isv1',Items:[{_Type_:'BasedataFormAp',Id:'demo1',Key:'demo_bill',Name:'Demo'},"
        + "{_Type_:'FieldAp',Id:'ap1',Key:'number',Name:'number',ParentId:'demo1',FieldId:'f1'}]},"
        + "entitymeta:{_Type_:'EntityMetadata',Id:'demo1',Key:'demo_bill',Name:'Demo',BizappId:'app1',Isv:'isv1',"
        + "ModelType:'BaseFormModel',Items:[{_Type_:'BaseEntity',Id:'demo1',Key:'demo_bill',Name:'Demo',dbRoute:'route1',"
        + "TableName:'t_demo_bill',NumberFieldId:'f1',NameFieldId:'f0'%s},"
        + "{_Type_:'TextField',Id:'f1',Key:'number',Name:'number',ParentId:'demo1',FieldName:'fnumber'},"
        + "{_Type_:'MuliLangTextField',Id:'f0',Key:'name',Name:'name',ParentId:'demo1',FieldName:'fname'}]}}]}";

    static final String PARAMS = "params:{id:'demo1',bizappid:'app1',number:'demo_bill'}";

    /** The designer page on the stored form, with extra settings, data rows and root-entity properties. */
    static Map<String, Object> designer(String settings, String data, String entity, String actions) {
        return run("ide_formdesigner", "{" + PARAMS + "," + String.format(SEED, settings, data, entity) + ",actions:[" + actions + "]}");
    }

    static Map<String, Object> designer(String actions) {
        return designer("", "", "", actions);
    }

    /** The designer page on the stored form with other settings, data rows, root-entity properties, and top-level script
     *  entries (e.g. "params:{...}," or "cache:{...},"). */
    static String script(String top, String settings, String data, String entity, String actions) {
        return "{" + (top.contains("params:") ? "" : PARAMS + ",") + top + String.format(SEED, settings, data, entity)
            + ",actions:[" + actions + "]}";
    }
}
