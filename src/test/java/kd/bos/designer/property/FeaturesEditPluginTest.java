/*
 * Drives the Features property editor through scripted runs and reads its view state back by path
 * with at. The editor helper builds each script from a field type, a parent id, the field's Isv,
 * the extension lock for F2.Features, a starting value, a model type and a list of user actions.
 * Each test varies only those inputs, so the results show how the editor reacts to the lock, the
 * value and the field's type and place. The first test instead replays a stored script and checks
 * what comes back to the designer.
 */
package kd.bos.designer.property;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Features editor of a field, opened from the designer's property panel. */
class FeaturesEditPluginTest {
    /**
     * Form id that editor passes to run; the first test passes null instead and takes its whole
     * scenario from the stored script.
     */
    private static final String FORM = "featureseditplugin";

    @Test
    void theFeaturesEditedFromThePropertyPanelReachTheDesigner() throws Exception {
        // The stored script carries the clicks and the designer page that receive the edited
        // flags.
        String script = exampleScript("features-click.json");
        Map<String, Object> out = run(null, script);
        // The first property update sent to the designer's formdesigner control holds the result
        // for field F2.
        Map<String, Object> set = at(out, "view.controls.formdesigner.properties[0]");
        assertEquals("F2", set.get("itemId"));
        assertEquals("Features", set.get("propertyName"));
        // The alias is the caption text of the set flags, joined by semicolons in one string.
        assertEquals("可批量填充;可引入;可引出;可批量修改;工作流可修改", set.get("alias"));
        Map<String, Object> value = at(set, "value");
        assertEquals("Features", value.get("_Type_"));
        assertEquals(false, value.get("Copyable"));
        assertEquals(true, value.get("BulkEditable"));
        // F7BatchFill is missing from the returned value in this scenario, not set to false.
        assertFalse(value.containsKey("F7BatchFill"));
        // The form shown from the editor has exactly one enable entry, and that entry turns
        // workflowmodifiable off.
        assertEquals(false, at(out, "view.shownForms[0].view.enable.workflowmodifiable"));
        assertEquals(1, ((Map<?, ?>) at(out, "view.shownForms[0].view.enable")).size());
        // The property event args are gone from the cache once the edit has gone back to the
        // designer.
        assertNull(at(out, "view.cache.PropEventArgs"));
    }

    /** The editor opened as the property panel opens it, on the field with the type, parent, isv, lock and value given. */
    private static Map<String, Object> editor(String type, String parent, String isv, String lock, String value, String modelType,
            String actions) {
        // The first context group is the ancestry, BillEntity E1 with EntryEntity N1 under it, and
        // the second is field F2 under parent; so 'E1' puts the field on the header and 'N1' on an
        // entry. The seed lists isvA as the only isv, the entity belongs to isvB, and the field's
        // Isv is the isv argument.
        return run(FORM, "{params:{itemId:'F2',metaType:'entitymeta',propertyName:'Features',modelType:'" + modelType + "',value:" + value
            + ",context:[[{_Type_:'BillEntity',Id:'E1'},{_Type_:'EntryEntity',Id:'N1',ParentId:'E1'}],[{_Type_:'" + type + "',Id:'F2',ParentId:'"
            + parent + "'}]]},seed:{settings:{isvList:['isvA'],extLockTypes:{'F2.Features':'" + lock + "'}},metadata:[{entitymeta:{_Type_:"
            + "'EntityMetadata',Id:'E1',Isv:'isvB',Items:[{_Type_:'BillEntity',Id:'E1',Key:'bd_x'},{_Type_:'TextField',Id:'F2',Key:'f',"
            + "ParentId:'E1',Isv:'" + isv + "'}]}}]},actions:[" + actions + "]}");
    }

    @Test
    void theExtensionLockDecidesWhichFlagsMayChange() {
        Map<String, Object> locked = editor("TextField", "E1", "isvA", "lock", "null", "BillFormModel", "");
        // A field of isvA under "lock" gets 10 enable entries, and copyable is among those turned
        // off.
        assertEquals(10, ((Map<?, ?>) at(locked, "view.enable")).size());
        assertEquals(false, at(locked, "view.enable.copyable"));
        Map<String, Object> unlocked = editor("TextField", "E1", "isvA", "unlock", "null", "BillFormModel", "");
        // The same field under "unlock" keeps converttote enabled.
        assertEquals(true, at(unlocked, "view.enable.converttote"));
        // A field of isvB, the entity's own isv, or of isvC, which is in neither list, gets no
        // enable entries even though the lock is set.
        assertEquals(Map.of(), at(editor("TextField", "E1", "isvB", "lock", "null", "BillFormModel", ""), "view.enable"));
        assertEquals(Map.of(), at(editor("TextField", "E1", "isvC", "lock", "null", "BillFormModel", ""), "view.enable"));
    }

    @Test
    void theValueOrTheDefaultsFillTheFlags() {
        // The value arrives as JSON text with quoted keys, and the model type is empty.
        Map<String, Object> json = editor("TextField", "E1", "", "unlock", "'{\"_Type_\":\"Features\",\"Copyable\":false,\"ConvertTote\":true}'",
            "", "");
        assertEquals(false, at(json, "view.model.copyable"));
        assertEquals(true, at(json, "view.model.converttote"));
        // With an empty model type, workflowmodifiable is hidden.
        assertEquals(false, at(json, "view.visible.workflowmodifiable"));
        // An empty string value falls back to defaults: copyable on, seriesnewtote off. A
        // BaseFormModel shows workflowmodifiable.
        Map<String, Object> blank = editor("TextField", "E1", "", "unlock", "''", "BaseFormModel", "");
        assertEquals(true, at(blank, "view.model.copyable"));
        assertEquals(false, at(blank, "view.model.seriesnewtote"));
        assertEquals(true, at(blank, "view.visible.workflowmodifiable"));
    }

    @Test
    void theFieldsTypeAndParentDecideWhichFlagsShow() {
        // A base data field on the header hides the multi-fill flags but shows seriesnewtote, and
        // pressing OK returns a value without F7BatchFill.
        Map<String, Object> header = editor("BasedataField", "E1", "", "unlock", "null", "BillFormModel", "{do:'click',key:'btnok'}");
        assertEquals(false, at(header, "view.visible.multifillable"));
        assertEquals(false, at(header, "view.visible.f7batchfill"));
        assertEquals(true, at(header, "view.visible.seriesnewtote"));
        assertFalse(((Map<?, ?>) at(header, "view.returnData.value")).containsKey("F7BatchFill"));
        // The same field type on entry N1 reverses this, and the F7BatchFill true given in the
        // value survives the OK.
        Map<String, Object> entry = editor("BasedataField", "N1", "", "unlock", "{_Type_:'Features',F7BatchFill:true}", "BillFormModel",
            "{do:'click',key:'btnok'}");
        assertEquals(true, at(entry, "view.visible.f7batchfill"));
        assertEquals(true, at(entry, "view.visible.multifillable"));
        assertEquals(false, at(entry, "view.visible.seriesnewtote"));
        assertEquals(true, at(entry, "view.returnData.value.F7BatchFill"));
        // A radio field hides seriesnewtote even on the header.
        Map<String, Object> radio = editor("RadioField", "E1", "", "unlock", "null", "BillFormModel", "");
        assertEquals(false, at(radio, "view.visible.seriesnewtote"));
        // A large text field on an entry shows multifillable and hides seriesnewtote, like the
        // base data field.
        Map<String, Object> large = editor("LargeTextField", "N1", "", "unlock", "null", "BillFormModel", "");
        assertEquals(true, at(large, "view.visible.multifillable"));
        assertEquals(false, at(large, "view.visible.seriesnewtote"));
        // For a BasedataPropField, importable is hidden and OK sends back Importable and
        // Exportable as false, though the value had both true.
        Map<String, Object> prop = editor("BasedataPropField", "E1", "", "unlock", "{_Type_:'Features',Importable:true,Exportable:true}",
            "BillFormModel", "{do:'click',key:'btnok'}");
        assertEquals(false, at(prop, "view.visible.importable"));
        assertEquals(false, at(prop, "view.returnData.value.Exportable"));
        assertEquals(false, at(prop, "view.returnData.value.Importable"));
        // An attachment count field hides copyable.
        assertEquals(false, at(editor("AttachmentCountField", "E1", "", "unlock", "null", "BillFormModel", ""), "view.visible.copyable"));
    }
}
