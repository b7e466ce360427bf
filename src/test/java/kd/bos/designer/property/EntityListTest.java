/*
 * Exercises the entity-model list form bos_listf7, both directly and when opened from the
 * item-class editor. A seeded cloud, app and model catalogue, plus runtime app names from SQL
 * rows, drive its tree and list. Tests vary the select action, admin and extension params, and
 * settings such as blacklists and admin apps. They then check the tree nodes, the list rows and
 * filters, cached app ids and what is returned. list assembles each scenario and rows extracts the
 * list's row ids in order.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The entity-model list with its cloud/app tree, opened as the item-class editor and the designer open it. */
class EntityListTest {
    /**
     * Clouds C1 to C3 each hold apps. A3 extends A2 (type 1, masterid A2) and A4 has no deploy or
     * visible flags. Model M5 differs from the rest with pkfieldtype 2 and no dentityid. The SQL
     * rows give app gl the runtime name "General ledger", unlike its app name "Ledger". SEED
     * leaves the seed object open so callers can add settings or close it.
     */
    private static final String SEED = "seed:{metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'EO',Items:["
        + "{_Type_:'BillEntity',Id:'EO',Key:'bos_entityobject'},{_Type_:'TextField',Id:'f1',Key:'number',ParentId:'EO'},"
        + "{_Type_:'TextField',Id:'f2',Key:'name',ParentId:'EO'},{_Type_:'TextField',Id:'f4',Key:'bizappid',ParentId:'EO'},"
        + "{_Type_:'ComboField',Id:'f3',Key:'modeltype',ParentId:'EO',Items:[{Value:'BillFormModel'},{Value:'BaseFormModel'},"
        + "{Value:'DynamicFormModel'}]}]}}],data:{"
        + "bos_devportal_bizcloud:[{id:'C1',number:'SYS',name:{zh_CN:'System'}},{id:'C2',number:'FI',name:{zh_CN:'Finance'}},"
        + "{id:'C3',number:'HR',name:{zh_CN:'People'}}],"
        + "bos_devportal_bizapp:[{id:'A1',number:'bas',name:{zh_CN:'Basics'},bizcloud:{id:'C1'},type:'0',deploystatus:true,visible:true},"
        + "{id:'A2',number:'gl',name:{zh_CN:'Ledger'},bizcloud:{id:'C2'},type:'0',deploystatus:true,visible:true},"
        + "{id:'A3',number:'gl_ext',name:{zh_CN:'Ledger ext'},bizcloud:{id:'C2'},type:'1',masterid:'A2',deploystatus:false},"
        + "{id:'A4',number:'hr',name:{zh_CN:'Staff'},bizcloud:{id:'C3'},type:'0'}],"
        + "bos_entityobject:[{id:'M1',pkfieldtype:1,number:'bd_material',name:{zh_CN:'Material'},modeltype:'BaseFormModel',bizappid:'A1',dentityid:'D1'},"
        + "{id:'M2',pkfieldtype:1,number:'gl_voucher',name:{zh_CN:'Voucher'},modeltype:'BillFormModel',bizappid:'A2',dentityid:'D2'},"
        + "{id:'M3',pkfieldtype:1,number:'gl_account',name:{zh_CN:'Account'},modeltype:'BaseFormModel',bizappid:'A2',dentityid:'D3'},"
        + "{id:'M4',pkfieldtype:1,number:'gl_extbase',name:{zh_CN:'Ext base'},modeltype:'BaseFormModel',bizappid:'A3',dentityid:'D4'},"
        + "{id:'M5',pkfieldtype:2,number:'hr_staff',name:{zh_CN:'Staff'},modeltype:'BaseFormModel',bizappid:'A4'}]},"
        + "sql:{t_meta_bizapp:[{fid:'A1',fnumber:'bas'},{fid:'A2',fnumber:'gl'}],t_meta_appruntime_l:["
        + "{fpkid:'1',fappid:'bas',flocaleid:'zh_CN',fname:'Basics'},{fpkid:'2',fappid:'gl',flocaleid:'zh_CN',fname:'General ledger'}]}";

    /**
     * The settings fragment lands inside seed, and the trailing "}}" closes both settings and
     * seed.
     */
    private static Map<String, Object> list(String params, String settings, String actions) {
        return run("bos_listf7", "{parent:{},params:{" + params + "}," + SEED + ",settings:{" + settings + "}},actions:" + actions + "}");
    }

    private static List<Object> rows(Map<String, Object> out) {
        return ((List<Map<String, Object>>) at(out, "view.list.rows")).stream().map(r -> r.get("id")).toList();
    }

    @Test
    void itemClassPickerReturnsTheSelectedModel() {
        // A new entry row is added and its fbasedata picker opens bos_listf7. Clicking cloud C2
        // there and double-clicking row 0 picks from that list.
        Map<String, Object> out = run("itemclasstypeeditplugin", "{parent:{},params:{value:[]}," + SEED + "},actions:["
            + "{do:'itemClick',key:'advcontoolbarap',item:'btnnew',operation:'newentry'},{do:'click',key:'fbasedata'},"
            + "{do:'treeNodeClick',key:'treeview',node:'C2',form:'bos_listf7'},{do:'listRowDoubleClick',row:0,form:'bos_listf7'}]}");
        // Under C2, only the base models of apps A2 and A3 are listed, so bill M2 is left out.
        assertEquals(List.of("M3", "M4"), rows(at(out, "view.shownForms[0]")));
        // The list holds three filters: the key-type filter that drops M5, the node filter on C2's
        // apps, and the model-type filter.
        assertEquals(List.of("pkfieldtype = 1", "bizappid in [\"A2\",\"A3\"] and (modeltype in [BaseFormModel])",
            "modeltype in [BaseFormModel]"), at(out, "view.shownForms[0].view.list.filters"));
        assertEquals(Map.of("id", "M3", "number", "gl_account", "name", "Account"), at(out, "view.shownForms[0].view.returnData"));
        // The picked model fills the entry row with its number and its id.
        assertEquals("gl_account", at(out, "view.model.EntryEntity[0].fbasedata"));
        assertEquals("M3", at(out, "view.model.EntryEntity[0].fbaseentityid"));
    }

    @Test
    void fieldEditReturnsTheModelIdAndNameToTheDesignerProperty() {
        // With FieldEdit, all five models are listed. A link on row 1's number returns M2 with its
        // name as alias, echoing the item info.
        Map<String, Object> out = list("selectaction:'FieldEdit',itemId:'F1',metaType:'BasedataField',propertyName:'BaseEntityId'", "",
            "[{do:'hyperLinkClick',field:'number',row:1}]");
        assertEquals(List.of("M1", "M2", "M3", "M4", "M5"), rows(out));
        assertEquals(Map.of("itemId", "F1", "metaType", "BasedataField", "propertyName", "BaseEntityId", "value", "M2", "alias", "Voucher"),
            at(out, "view.returnData"));
    }

    @Test
    void withoutSelectActionAnyToolbarItemReturnsTheSelectedRows() {
        // With no select action, even the refresh item returns the selected rows' keys.
        Map<String, Object> out = list("", "", "[{do:'selectListRows',rows:[0,2]},"
            + "{do:'itemClick',key:'toolbarap',item:'tblrefresh'}]");
        assertEquals(List.of("M1", "M3"), ((List<Map<String, Object>>) at(out, "view.returnData")).stream()
            .map(r -> r.get("primaryKeyValue")).toList());
        // With doOpenParent, the same click returns nothing.
        out = list("selectaction:'doOpenParent'", "", "[{do:'selectListRows',rows:[0]},"
            + "{do:'itemClick',key:'toolbarap',item:'tblrefresh'}]");
        assertFalse((Boolean) at(out, "view.returned"));
    }

    @Test
    void treeHoldsCloudsWithTheirNamedAppsAndFiltersByNode() {
        // Blacklisting A4 empties C3, so it has no children. C2's first app shows its runtime
        // name, and clicking A2 lists M2, M3 and M4.
        Map<String, Object> out = list("", "runModeAppBlacklist:['A4']", "[{do:'treeNodeClick',key:'treeview',node:'A2'}]");
        List<Map<String, Object>> clouds = at(out, "view.controls.treeview.nodes[0].children");
        assertEquals(List.of("C1", "C2", "C3"), clouds.stream().map(c -> c.get("id")).toList());
        assertEquals("General ledger", at(out, "view.controls.treeview.nodes[0].children[1].children[0].text"));
        assertNull(at(out, "view.controls.treeview.nodes[0].children[2].children"));
        assertEquals(List.of("M2", "M3", "M4"), rows(out));
        assertEquals(List.of("BillFormModel", "BaseFormModel", "DynamicFormModel"), at(out, "view.list.comboItems.modeltype"));
        // Clicking root -1 after C2 lists M1 to M4.
        out = list("", "", "[{do:'treeNodeClick',key:'treeview',node:'C2'},{do:'treeNodeClick',key:'treeview',node:'-1'}]");
        assertEquals(List.of("M1", "M2", "M3", "M4"), rows(out));
    }

    @Test
    void openingParentListFiltersTheRootByTheAppsCloudAndSystemClouds() {
        // For app A4 in C3, the root lists C1's M1 and C3's M5.
        Map<String, Object> out = list("selectaction:'doOpenParent',bizappid:'A4'", "", "[{do:'treeNodeClick',key:'treeview',node:'-1'}]");
        assertEquals(List.of("M1", "M5"), rows(out));
        // On an extend page for A2, clicking C1 lists A2's M2 and M3. The tree shows A2's plain
        // name Ledger under C1 and A2 under the third cloud.
        out = list("selectaction:'doOpenParent',pagetype:'extend',refappid:'A2'", "", "[{do:'treeNodeClick',key:'treeview',node:'C1'}]");
        assertEquals(List.of("M2", "M3"), rows(out));
        assertEquals("Ledger", at(out, "view.controls.treeview.nodes[0].children[0].children[0].text"));
        assertEquals("A2", at(out, "view.controls.treeview.nodes[0].children[2].children[0].id"));
    }

    @Test
    void adminViewShowsEveryAppAndLimitsTheListToThem() {
        // In the admin view, C2 lists both A2 and its extension A3. The cache holds all four app
        // ids as JSON, tblnew is disabled and btnok is enabled.
        Map<String, Object> out = list("isAdminCtrl:true", "", "[]");
        assertEquals(List.of("A2", "A3"), ((List<Map<String, Object>>) at(out, "view.controls.treeview.nodes[0].children[1].children"))
            .stream().map(a -> a.get("id")).toList());
        assertEquals("[\"A1\",\"A2\",\"A3\",\"A4\"]", at(out, "view.cache.adminPermCtrlAppIds"));
        assertEquals(false, at(out, "view.enable.tblnew"));
        assertEquals(true, at(out, "view.enable.btnok"));
        // User 7 administers only A1, not the referenced A2, so the tree, cache and list are all
        // empty.
        out = list("isAdminCtrl:true,pagetype:'extend',refappid:'A2'", "currUserId:7,adminApps:{'7':['A1']}", "[]");
        assertNull(at(out, "view.controls.treeview.nodes[0].children"));
        assertNull(at(out, "view.cache.adminPermCtrlAppIds"));
        assertEquals(List.of(), rows(out));
        // Administering A2 caches only A2, and the root lists only A2's M2 and M3.
        out = list("isAdminCtrl:true,pagetype:'extend',refappid:'A2'", "currUserId:7,adminApps:{'7':['A2']}",
            "[{do:'treeNodeClick',key:'treeview',node:'-1'}]");
        assertEquals("[\"A2\"]", at(out, "view.cache.adminPermCtrlAppIds"));
        assertEquals(List.of("M2", "M3"), rows(out));
    }

    @Test
    void anAdminFlagOtherThanTrueBuildsTheNormalTreeAndListsItsModels() {
        // The string 'true' does not count as the admin flag, so the ordinary tree lists M1 to M4.
        Map<String, Object> out = list("isAdminCtrl:'true'", "", "[{do:'treeNodeClick',key:'treeview',node:'-1'}]");
        assertEquals(List.of("M1", "M2", "M3", "M4"), rows(out));
    }

    @Test
    void listOpensPositionedAndInBillMode() {
        // The given root and current node position the tree, and the comma list limits the
        // model-type combo.
        Map<String, Object> out = list("treeRootNodeId:'C2',currentNodeId:'A2',modeltype:'BillFormModel,BaseFormModel'", "", "[]");
        assertEquals("C2", at(out, "view.controls.treeview.nodes[0].id"));
        assertEquals("A2", at(out, "view.controls.treeview.focus"));
        assertEquals(List.of("BillFormModel", "BaseFormModel"), at(out, "view.list.comboItems.modeltype"));
        // A single bill model type sets the bill caption, shows three columns and lists only M2.
        out = list("modeltype:'BillFormModel'", "", "[]");
        assertEquals("单据列表", at(out, "view.caption"));
        assertEquals(List.of("number", "name", "bizappid"), at(out, "view.list.columns"));
        assertEquals(List.of("M2"), rows(out));
        // the caption its preOpenForm gives is the one it is shown with
        out = list("modeltype:'BaseFormModel'", "", "[{do:'showForm',formId:'bos_listf7',params:{modeltype:'BillFormModel'}}]");
        // The outer list opened for base models, but the inner form shown with BillFormModel takes
        // the bill-list caption.
        assertEquals("单据列表", at(out, "view.shownForms[0].caption"));
    }
}
