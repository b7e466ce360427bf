/*
 * Exercises the serviceedit form, which picks a form-rule action type, sets its event checkboxes
 * and embeds the chosen type's settings page. open seeds four action types and fixes formmeta,
 * service type 2 and the control id entryap1, so each test adds only the stored value and any
 * extra params. The tests follow how the type list is filtered, how the stored action refills the
 * model and the embedded page, how a type change swaps the embedded page, and the action JSON that
 * ok returns.
 */
package kd.bos.designer.property.formruleactiontypes;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The form-rule action editor and the row-style page it embeds. */
@SuppressWarnings("unchecked")
class ServiceEditTest {
    /**
     * The types differ in ServiceTypes, MetaType and Support flags; with service type 2 and
     * formmeta, only SetRowFmtAction and FormulaAction are ever offered.
     */
    static final String TYPES = "settings:{formRuleActionTypes:["
        + "{Id:'SetRowFmtAction',Name:'Set row format',Desc:'Row style',ServiceTypes:2,MetaType:'formmeta',MetaClass:'SetRowFmtAction',"
        + "Formid:'setrowfmtplugin',ControlType:1,RaiseEventType:1023,SupportFieldChanged:true,SupportInitialized:true,SupportAfterAdded:true},"
        + "{Id:'FormulaAction',Name:'Formula',Desc:'Computes',ServiceType:'Calc',ServiceTypes:3,MetaType:'formmeta',MetaClass:'FormulaAction',"
        + "Formid:'expressioneditplugin',ControlType:1,RaiseEventType:3,SupportFieldChanged:true,SupportInitialized:true,SupportAfterFieldChanged:true},"
        + "{Id:'HideAction',ServiceTypes:2,MetaType:'entitymeta',Formid:'x'},{Id:'ShowAction',ServiceTypes:4,MetaType:'formmeta',Formid:'x'}]}";
    /**
     * The action JSON is escaped twice so that it stays a string value inside the script: Id act1
     * and one DisplayStyle with two colours and font size 16.
     */
    private static final String STYLE = "\"{\\\"Id\\\":\\\"act1\\\",\\\"DisplayStyles\\\":[{\\\"BackgroundColor\\\":\\\"#FFEEEE\\\","
        + "\\\"ForeColor\\\":\\\"#CC0000\\\",\\\"FontSize\\\":16,\\\"_Type_\\\":\\\"DisplayStyle\\\"}]}\"";

    /**
     * The extra params follow controlId after a comma, so an empty string must not be passed here.
     */
    private static Map<String, Object> open(String params, String actions) {
        return run("serviceedit", "{params:{metaType:'formmeta',serviceType:2,controlId:'entryap1'," + params + "},seed:{" + TYPES
            + "},actions:[" + actions + "]}");
    }

    @Test
    void openOffersTheMatchingTypesAndShowsTheStoredOne() {
        // With the EntryAp control both types are offered; the stored RET of 129 sets the
        // fieldchanged and afteradd checkboxes and clears load, and isLock disables add and ok.
        Map<String, Object> out = open("controlAp:'EntryAp',isLock:'true',value:{RuleId:'SetRowFmtAction',RuleName:'Red rows',RET:'129',"
            + "Expression:" + STYLE + "}", "");
        assertEquals(List.of("SetRowFmtAction", "FormulaAction"),
            ((List<Map<String, Object>>) at(out, "view.controls.servicetype.items")).stream().map(i -> i.get("value")).toList());
        assertEquals("Row style", at(out, "view.controls.servicetype.items[0].caption"));
        assertEquals("Red rows", at(out, "view.model.servicedescription"));
        assertEquals(true, at(out, "view.model.fieldchanged"));
        assertEquals(false, at(out, "view.model.load"));
        assertEquals(true, at(out, "view.model.afteradd"));
        assertEquals(false, at(out, "view.enable.add"));
        assertEquals(false, at(out, "view.enable.btnok"));
        // The type's settings page opens into formrulepanel, and the page id is cached so it can
        // be closed later.
        assertEquals("formrulepanel", at(out, "view.shownForms[0].targetKey"));
        assertEquals("SetRowFmtAction", at(out, "view.shownForms[0].params.serviceTypeId"));
        assertEquals("InContainer", at(out, "view.shownForms[0].params.InContainer"));
        assertEquals("#FFEEEE", at(out, "view.shownForms[0].view.model.backgroudcolor"));
        // The stored font size reaches the embedded model as the string 16.
        assertEquals("16", at(out, "view.shownForms[0].view.model.fontsize"));
        assertEquals((Object) at(out, "view.shownForms[0].pageId"), at(out, "view.cache.formrulepanel_pageid"));
    }

    @Test
    void withoutEntryApTheFormatActionsAreLeftOutAndAFreshTypeStartsWithoutTheAfterEvents() {
        // Without EntryAp the row-format type is left out; a fresh type takes its Desc as the
        // description, starts with load on and afterfieldchanged off, and in this setup the type
        // combo is hidden.
        Map<String, Object> out = open("formulaType:'formulaColumn'", "");
        assertEquals(List.of("FormulaAction"),
            ((List<Map<String, Object>>) at(out, "view.controls.servicetype.items")).stream().map(i -> i.get("value")).toList());
        assertEquals("Computes", at(out, "view.model.servicedescription"));
        assertEquals(true, at(out, "view.model.load"));
        assertEquals(false, at(out, "view.model.afterfieldchanged"));
        assertEquals(false, at(out, "view.visible.servicetype"));
    }

    @Test
    void changingTheTypeClosesTheOldPageAndOpensTheNewOneEmpty() {
        Map<String, Object> out = open("controlAp:'EntryAp',value:{RuleId:'SetRowFmtAction',RuleName:'Red',RET:'1',Expression:" + STYLE + "}",
            "{do:'setValue',key:'servicetype',value:'FormulaAction'},{do:'click',key:'btnok'}");
        // Switching the type closes the old embedded page through a closeWindow client call that
        // carries its cached page id.
        assertEquals("closeWindow", at(out, "view.clientCalls[0].args[0]"));
        assertEquals((Object) at(out, "view.shownForms[0].pageId"), at(out, "view.clientCalls[0].args[1].pageId"));
        assertEquals("expressioneditplugin", at(out, "view.shownForms[1].formId"));
        // The new type's page opens with no value, and ok then refuses with the add-fields
        // message, so nothing is returned.
        assertNull(at(out, "view.shownForms[1].params.value"));
        assertEquals("Computes", at(out, "view.model.servicedescription"));
        assertEquals(true, at(out, "view.model.load"));
        assertEquals("请添加字段。", at(out, "view.messages[0].text"));
        assertEquals(false, at(out, "view.returned"));
    }

    @Test
    void okTakesTheSettingsPageConfigAndReturnsTheAction() {
        // Edits happen inside the embedded page: font size 12, then labcustom opens the display
        // format dialog, which returns two colours; fieldchanged is unchecked before ok.
        Map<String, Object> out = open("controlAp:'EntryAp',value:{RuleId:'SetRowFmtAction',RuleName:'Red',RET:'129',Expression:" + STYLE + "}",
            "{do:'setValue',form:'setrowfmtplugin',key:'fontsize',value:12},{do:'click',form:'setrowfmtplugin',key:'labcustom'},"
            + "{do:'returnFromChild',form:'ide_displayformate',data:'{\"bc\":\"#FF0000\",\"fc\":\"#00FF00\"}'},"
            + "{do:'setValue',key:'fieldchanged',value:false},{do:'click',key:'btnok'}");
        // The display format dialog is opened with fromTag BillList and a white background colour.
        assertEquals("BillList", at(out, "view.shownForms[0].view.shownForms[0].params.fromTag"));
        assertEquals("#FFFFFF", at(out, "view.shownForms[0].view.shownForms[0].params.bc"));
        assertEquals("SetRowFmtAction", at(out, "view.returnData.Id"));
        assertEquals("Set row format", at(out, "view.returnData.Name"));
        // The type's 1023 loses eight bits, 383 in total, so 640 is expected.
        assertEquals(1023 - 1 - 2 - 4 - 8 - 16 - 32 - 64 - 256, (int) at(out, "view.returnData.RaiseEventType"));
        Map<String, Object> expr = (Map<String, Object>) kd.bos.dataentity.serialization.SerializationUtils
            .fromJsonString((String) at(out, "view.returnData.Expression"), Map.class);
        assertEquals("act1", expr.get("Id"));
        assertEquals("SetRowFmtAction", expr.get("_Type_"));
        // DisplayStyles holds just the returned colours, with the control id as its Id and no
        // FontSize entry.
        assertEquals(List.of(Map.of("BackgroundColor", "#FF0000", "ForeColor", "#00FF00", "_Type_", "DisplayStyle", "Id", "entryap1")),
            expr.get("DisplayStyles"));
        // After ok, the embedded settings page is closed as well.
        assertEquals(true, at(out, "view.shownForms[0].view.closed"));
    }
}
