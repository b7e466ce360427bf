/*
 * Runs the patch guide and the field picker through scripts and checks the client calls, returned
 * data, close state and tree nodes they record. The picker tests share one seeded bill entity.
 */
package kd.bos.designer;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The patch guide and the field picker. */
class DesignerDialogsTest {
    @Test
    void everyPatchGuideLabelOpensTheConfiguredUrl() {
        // Two label clicks give two client calls; the second, from label_url3, is openUrl with the
        // configured address as its only argument.
        Map<String, Object> out = run("ide_secdev_patch_guide", "{actions:[{do:'click',key:'label_url0'},{do:'click',key:'label_url3'}]}");
        List<Map<String, Object>> calls = at(out, "view.clientCalls");
        assertEquals(2, calls.size());
        assertEquals("openUrl", calls.get(1).get("method"));
        assertEquals(List.of("http://localhost:8080/patch"), calls.get(1).get("args"));
    }

    /**
     * Bill bd_x with header field billno and an entry entryentity holding qty; ParentId ties each
     * field to its entity.
     */
    private static final String ENTITY = "{metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'E1',Items:["
        + "{_Type_:'BillEntity',Id:'E1',Key:'bd_x',Name:'Bill'},{_Type_:'TextField',Id:'F1',Key:'billno',Name:'No',ParentId:'E1'},"
        + "{_Type_:'EntryEntity',Id:'N1',Key:'entryentity',Name:'Lines',ParentId:'E1'},"
        + "{_Type_:'TextField',Id:'F2',Key:'qty',Name:'Qty',ParentId:'N1'}]}}]}";

    @Test
    void fieldPickerReturnsTheClickedFieldOnOk() {
        // The node entryentity.qty is clicked before OK; its entry key comes back as parentid, and
        // the refPro param comes back as isRefPro.
        Map<String, Object> out = run("fieldselectplugin", "{seed:" + ENTITY + ",params:{entitynumber:'bd_x',field:'billno',"
            + "refPro:'true'},actions:[{do:'treeNodeClick',key:'FieldTree',node:'entryentity.qty'},{do:'click',key:'btnok'}]}");
        assertEquals("entryentity.qty", at(out, "view.returnData.id"));
        assertEquals("entryentity", at(out, "view.returnData.parentid"));
        assertEquals("true", at(out, "view.returnData.isRefPro"));
        assertEquals(true, at(out, "view.closed"));
        List<Map<String, Object>> root = at(out, "view.controls.FieldTree.nodes");
        // The root's first child is asserted as "id", placed ahead of the seeded fields.
        assertEquals("id", at(root.get(0), "children[0].id"));
    }

    @Test
    void fieldPickerDoubleClickReturnsLeavesOnly() {
        // This script names the entity through formId instead of entitynumber. Double-clicking
        // entryentity, a node with children, leaves the picker open, while the leaf billno is
        // returned.
        Map<String, Object> parentOnly = run("fieldselectplugin", "{seed:" + ENTITY + ",params:{formId:'bd_x'},"
            + "actions:[{do:'treeNodeDoubleClick',key:'FieldTree',node:'entryentity'}]}");
        assertEquals(false, at(parentOnly, "view.closed"));
        Map<String, Object> leaf = run("fieldselectplugin", "{seed:" + ENTITY + ",params:{formId:'bd_x'},"
            + "actions:[{do:'treeNodeDoubleClick',key:'FieldTree',node:'billno'}]}");
        assertEquals("billno", at(leaf, "view.returnData.id"));
    }

    @Test
    void fieldPickerPrefersGivenNodesAndOkWithoutClickOnlyCloses() {
        // With no seed the tree comes from the treenodes param, a JSON string; field 'b' gets the
        // focus, and OK with no clicked node closes the picker without returning data.
        Map<String, Object> out = run("fieldselectplugin", "{params:{formId:'bd_x',field:'b',"
            + "treenodes:'{\"id\":\"a\",\"text\":\"A\",\"children\":[{\"id\":\"b\",\"parentid\":\"a\",\"text\":\"B\"}]}'},"
            + "actions:[{do:'click',key:'btnok'}]}");
        assertEquals("b", at(out, "view.controls.FieldTree.focus"));
        assertEquals(true, at(out, "view.closed"));
        assertEquals(false, at(out, "view.returned"));
        assertNull(at(out, "view.returnData"));
    }
}
