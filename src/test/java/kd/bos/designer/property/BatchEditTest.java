/*
 * Tests the designer's batch-edit dialog by running its forms headlessly through Run.run, which
 * takes a form id and a JSON script of parameters, seed data and actions and returns the resulting
 * state as nested maps read by dotted paths. The helpers load a script and optionally replace its
 * actions, read the JSON result the dialog leaves in the parent's cache, find metadata items by
 * Id, and flatten list columns into one-line strings for comparison. Each test loads its script
 * afresh, edits it in memory where needed, runs it, and asserts on grid rows, cell locks, header
 * checkboxes, client calls, messages and the returned or saved metadata.
 */
package kd.bos.designer.property;

import static example.Run.exampleScript;
import static example.Run.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.Run;
import kd.bos.devportal.common.extplugin.IDesignerBatchEditExtPlugin;
import kd.bos.devportal.common.extplugin.event.DesignerBatchEditEvent;
import kd.bos.host.Host;

/**
 * The designer's batch edit: the list grid dialog ide_designerbatchedit on the bill of example/scripts/batch-edit-list-grid.json
 * (rows: 0 billno column, 1 group, 2 qty and 3 gone columns in it, 4 bizdate, 5 modifier, 6 custname, 7 pic, 8 material),
 * its field settings grid (rows f1 f2 f5 f6 e1 f3 f4 f7) and features grid (rows f1 f2 f5 f6 f3 f4 f7).
 */
class BatchEditTest {
    /**
     * Paths into the two pages the dialog embeds: the field settings page is the first shown form
     * and the features page the second, as the open test checks through their target keys.
     */
    private static final String FIELDS = "view.shownForms[0].view.";
    private static final String FEATURES = "view.shownForms[1].view.";
    /**
     * Prefixes that send an action to an embedded page by its form id; each ends in a comma
     * because it is spliced in right after the opening brace of an action object.
     */
    private static final String ON_FIELDS_PAGE = "form:'ide_batcheditfield',";
    private static final String ON_FEATURES_PAGE = "form:'ide_batchfeaturesedit',";

    /**
     * Extension plugin that cancels the batch-edit check whenever the event carries both form
     * metadata and a view; a test registers it through the extPlugins setting to show that a
     * cancelled check keeps the dialog open.
     */
    public static class Refuse implements IDesignerBatchEditExtPlugin {
        public void check(DesignerBatchEditEvent event) {
            event.setCancel(event.getFormMetadata() != null && event.getView() != null);
        }
    }

    /**
     * Parses with OrderedField so keys keep their order when a test edits the object and it is
     * serialized again by run.
     */
    static JSONObject script(String name) {
        return (JSONObject) JSON.parse(exampleScript(name), Feature.OrderedField);
    }

    /**
     * A null actions string keeps the script's own actions, while "" replaces them with an empty
     * array so the form only opens; otherwise the string is a comma-separated run of action
     * objects wrapped in brackets. The form to run comes from the script's formId.
     */
    static Map<String, Object> run(JSONObject script, String actions) {
        if (actions != null) {
            script.put("actions", JSON.parseArray("[" + actions + "]"));
        }
        return Run.run(script.getString("formId"), script.toJSONString());
    }

    /**
     * Parses the list-grid script again on every call, so no test sees another test's edits.
     */
    static Map<String, Object> dialog(String actions) {
        return run(script("batch-edit-list-grid.json"), actions);
    }

    /**
     * The dialog hands its result to the parent page as a JSON string under this cache key;
     * parsing it gives the map with formmeta, entitymeta and modelType that the tests inspect.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> returned(Map<String, Object> out) {
        return (Map<String, Object>) JSON.parse((String) at(out, "parent.cache.DesignerBatchEditPlugin_returnData"));
    }

    /**
     * Linear search of the Items list; returns the first item whose Id matches, or null when none
     * does.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> item(Object meta, String id) {
        for (Object o : (List<Object>) ((Map<String, Object>) meta).get("Items")) {
            if (id.equals(((Map<String, Object>) o).get("Id"))) {
                return (Map<String, Object>) o;
            }
        }
        return null;
    }

    /** The list meta items of a form meta as "type key parent field index order visible". */
    @SuppressWarnings("unchecked")
    static List<String> listItems(Object formmeta) {
        List<String> list = new ArrayList<>();
        // The list columns live in the ListMeta of the item with Id demo1.
        for (Object o : (List<Object>) at(item(formmeta, "demo1"), "ListMeta.Items")) {
            Map<String, Object> m = (Map<String, Object>) o;
            // Skips top-level items and the direct children of lm1, _FilterContainer_ and
            // _BillList_, so only columns and filter columns nested in a grid view, group or
            // search view are listed.
            if (m.get("ParentId") != null && !"lm1".equals(m.get("ParentId")) && !"_FilterContainer_".equals(m.get("ParentId"))
                    && !"_BillList_".equals(m.get("ParentId"))) {
                // Filter columns carry FieldName rather than ListFieldId, hence the fallback;
                // absent values print as "null", as in "FilterColumnAp fsbillno fastsearchgridview
                // billno null null null".
                list.add(m.get("_Type_") + " " + m.get("Key") + " " + m.get("ParentId") + " "
                    + (m.get("ListFieldId") != null ? m.get("ListFieldId") : m.get("FieldName")) + " " + m.get("Index") + " "
                    + m.get("ColumnOrderAndFilter") + " " + m.get("Visible"));
            }
        }
        return list;
    }

    /** The args of the page's client calls of a method. */
    static List<Object> calls(Map<String, Object> out, String page, String method) {
        // The page argument is a path prefix ending in a dot, such as "view." or FIELDS; calls
        // keep the order in which the page made them.
        return ((List<?>) at(out, page + "clientCalls")).stream().filter(c -> method.equals(((Map<?, ?>) c).get("method")))
            .map(c -> ((Map<?, ?>) c).get("args")).collect(Collectors.toList());
    }

    /**
     * Builds a path such as "view.model.treeentryentity[2].fieldname".
     */
    static Object row(Map<String, Object> out, String path, int row, String field) {
        return at(out, path + "[" + row + "]." + field);
    }

    /**
     * Opening with no actions fills one tree row per list column and field. Row 3's pid equals row
     * 1's id, so the gone column sits under the group. Each cprop entry's blank list names the
     * cells hidden for that row: the group row hides every search, order and filter cell. A
     * colAllValue is ticked when the rows it covers are ticked: lookupvi is true, defaultvi false
     * because row 2 is unticked.
     */
    @Test
    void openListsColumnsThenFieldsWithLocksAndEmbedsBothGrids() {
        Map<String, Object> out = dialog("");
        String grid = "view.model.treeentryentity";
        assertEquals("c1", row(out, grid, 0, "controlid"));
        assertEquals("单据头.Bill No", row(out, grid, 0, "fieldname"));
        assertEquals(List.of(true, false, true), List.of(row(out, grid, 0, "canorder"), row(out, grid, 0, "canfilter"),
            row(out, grid, 0, "fastsearchvi")));
        assertEquals("Lines.Qty", row(out, grid, 2, "fieldname"));
        assertEquals(List.of(false, true, true), List.of(row(out, grid, 2, "defaultvi"), row(out, grid, 2, "lookupvi"),
            row(out, grid, 2, "canfilter")));
        assertEquals(row(out, grid, 1, "id"), row(out, grid, 3, "pid"));
        assertEquals("Gone", row(out, grid, 3, "fieldname"));
        assertEquals(List.of("bizdate", false, true, false, true), List.of(row(out, grid, 4, "fieldkey"), row(out, grid, 4, "gridviewvi"),
            row(out, grid, 4, "canorder"), row(out, grid, 4, "canfilter"), row(out, grid, 4, "defaultvi")));
        assertEquals("Lines.Material", row(out, grid, 8, "fieldname"));
        assertEquals(List.of("commonsearchvi"), at(out, "view.controls.treeentryentity.cprop[0].blank"));
        assertEquals(List.of("fastsearchvi", "canfilter", "canorder", "commonsearchvi", "schemesearchvi"),
            at(out, "view.controls.treeentryentity.cprop[1].blank"));
        assertEquals(List.of("fastsearchvi", "commonsearchvi", "schemesearchvi"), at(out, "view.controls.treeentryentity.cprop[3].blank"));
        assertEquals(true, at(out, "view.controls.treeentryentity.colAllValue.lookupvi"));
        assertEquals(false, at(out, "view.controls.treeentryentity.colAllValue.defaultvi"));
        assertEquals("batcheditfieldflex", at(out, "view.shownForms[0].targetKey"));
        assertEquals("InContainer", at(out, "view.shownForms[0].showType"));
        assertEquals("demo_bill", at(out, "view.shownForms[0].details.parentFormId"));
        assertEquals("1200px", at(out, "view.shownForms[0].details.width"));
        assertEquals(List.of("formmeta", "true", "BatchSetProperty"), List.of(at(out, "view.shownForms[0].params.metaType"),
            at(out, "view.shownForms[0].params.designerBatchEdit"), at(out, "view.shownForms[0].params.propertyName")));
        assertTrue(at(out, "view.shownForms[0].pageId").toString().startsWith("batchEditFieldPageId"));
        assertEquals(List.of("entitymeta", "demo1", "batcheditfeatureflex"), List.of(at(out, "view.shownForms[1].params.metaType"),
            at(out, "view.shownForms[1].params.itemId"), at(out, "view.shownForms[1].targetKey")));
    }

    /**
     * Without entitymeta the dialog reports an error and embeds neither page.
     */
    @Test
    void openWithoutMetadataOrListMetaAndNewFieldsFollowTheOptions() {
        JSONObject s = script("batch-edit-list-grid.json");
        s.getJSONObject("params").remove("entitymeta");
        Map<String, Object> out = run(s, "");
        assertEquals("meta is null,error", at(out, "view.messages[0].text"));
        assertEquals(List.of(), at(out, "view.shownForms"));

        s = script("batch-edit-list-grid.json");
        // Removing ListMeta makes OK build a new one. The closedefaultvi option leaves default
        // view unticked for new rows, so the billno column is written with Visible "lookup", the
        // only view left ticked.
        s.getJSONObject("params").getJSONObject("formmeta").getJSONArray("Items").getJSONObject(0).remove("ListMeta");
        s.getJSONObject("seed").getJSONObject("settings").put("devportalOptions", JSON.parse("{closedefaultvi:true}"));
        out = run(s, "{do:'setValue',key:'gridviewvi',row:0,value:true},{do:'click',key:'ok'}");
        // The form show parameter is cached once per run of this script.
        assertEquals(1, calls(out, "view.", "cacheFormShowParameter").size());
        assertEquals(List.of("billno", false, false, false), List.of(row(out, "view.model.treeentryentity", 0, "fieldkey"),
            row(out, "view.model.treeentryentity", 0, "defaultvi"), row(out, "view.model.treeentryentity", 0, "canorder"),
            row(out, "view.model.treeentryentity", 0, "canfilter")));
        Map<String, Object> listMeta = at(item(returned(out).get("formmeta"), "demo1"), "ListMeta");
        assertEquals("BillListCardViewModel", listMeta.get("ModelType"));
        Map<String, Object> column = at(listMeta, "Items[" + (((List<?>) listMeta.get("Items")).size() - 1) + "]");
        assertEquals(List.of("ListColumnAp", "gridview", "billno", "1", "lookup"), List.of(column.get("_Type_"), column.get("ParentId"),
            column.get("ListFieldId"), column.get("ColumnOrderAndFilter"), column.get("Visible")));
    }

    /**
     * Unticking grid view on group row 1 also unticks rows 2 and 3, its columns, and refreshes
     * only those two rows, giving one updateView call each. Row 0 stays ticked. Ticking default
     * view on row 2, the only unticked row at open, turns that column's header on.
     */
    @Test
    void uncheckingAGroupUnchecksItsColumnsAndHeadersFollow() {
        Map<String, Object> out = dialog("{do:'setValue',key:'gridviewvi',row:1,value:false},{do:'setValue',key:'defaultvi',row:2,value:true}");
        assertEquals(List.of(true, false, false, false, false), List.of(row(out, "view.model.treeentryentity", 0, "gridviewvi"),
            row(out, "view.model.treeentryentity", 1, "gridviewvi"), row(out, "view.model.treeentryentity", 2, "gridviewvi"),
            row(out, "view.model.treeentryentity", 3, "gridviewvi"), row(out, "view.model.treeentryentity", 4, "gridviewvi")));
        assertEquals(List.of(List.of("gridviewvi", 2), List.of("gridviewvi", 3)), calls(out, "view.", "updateView"));
        assertEquals(true, at(out, "view.controls.treeentryentity.colAllValue.defaultvi"));
        assertEquals(false, at(out, "view.controls.treeentryentity.colAllValue.gridviewvi"));
    }

    /**
     * Select-all skips locked cells: canorder stays false on rows 1 and 2 yet the header still
     * reads true. Each select-all refreshes the whole grid with one updateView call.
     */
    @Test
    void columnSelectAllSkipsLockedRows() {
        Map<String, Object> out = dialog("{do:'colAllChecked',key:'treeentryentity',colKey:'canorder',checked:true},"
            + "{do:'colAllChecked',key:'treeentryentity',colKey:'gridviewvi',checked:true}");
        List<Object> canOrder = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            canOrder.add(row(out, "view.model.treeentryentity", i, "canorder"));
            assertEquals(true, row(out, "view.model.treeentryentity", i, "gridviewvi"));
        }
        assertEquals(List.of(true, false, false, true, true, true, true, true, true), canOrder);
        assertEquals(true, at(out, "view.controls.treeentryentity.colAllValue.canorder"));
        assertEquals(List.of(List.of("treeentryentity"), List.of("treeentryentity")), calls(out, "view.", "updateView"));

        // With every row in grid view, OK adds a column for each new field. Keys are built from
        // the isv1 prefix and the column type, with a numeric suffix for each repeat of the same
        // type: isv1_listcolumnap, then isv1_listcolumnap1 to 3.
        JSONObject s = script("batch-edit-list-grid.json");
        String all = "{do:'colAllChecked',key:'treeentryentity',colKey:'gridviewvi',checked:true},{do:'click',key:'ok'}";
        List<String> keys = listItems(returned(run(s, all)).get("formmeta")).stream().map(i -> i.split(" ")[1]).collect(Collectors.toList());
        assertEquals(List.of("billno", "grp", "qty", "gone", "fsbillno", "isv1_datelistcolumnap", "isv1_listcolumnap", "isv1_listcolumnap1",
            "isv1_listcolumnap2", "isv1_listcolumnap3"), keys);
        // With isv1 in the isvOwnerRule setting, the new date column's key is written without the
        // prefix.
        s.getJSONObject("seed").getJSONObject("settings").put("isvOwnerRule", List.of("isv1"));
        keys = listItems(returned(run(s, all)).get("formmeta")).stream().map(i -> i.split(" ")[1]).collect(Collectors.toList());
        assertEquals("datelistcolumnap", keys.get(5));
    }

    /**
     * Moved rows keep their grid order whatever the selection order. Selecting rows 5 and 4 and
     * moving them up gives bizdate, modifier, billno and so on. Row 1 is then modifier, which the
     * bottom move sends to row 8.
     */
    @Test
    void rowsMoveToTopOrBottomAndTheOrderBecomesTheColumnIndex() {
        Map<String, Object> out = dialog("{do:'selectRows',key:'treeentryentity',rows:[5,4]},{do:'click',key:'setentrytop'},"
            + "{do:'selectRows',key:'treeentryentity',rows:[1]},{do:'click',key:'setentrybottom'}");
        assertEquals(List.of("bizdate", "billno", "grp", "qty", "gone"), List.of(row(out, "view.model.treeentryentity", 0, "fieldkey"),
            row(out, "view.model.treeentryentity", 1, "fieldkey"), row(out, "view.model.treeentryentity", 2, "fieldkey"),
            row(out, "view.model.treeentryentity", 3, "fieldkey"), row(out, "view.model.treeentryentity", 4, "fieldkey")));
        assertEquals("modifier", row(out, "view.model.treeentryentity", 8, "fieldkey"));
        // A second run moves only bizdate up and ticks its grid view; OK then writes the columns
        // in the expected listItems format.
        out = dialog("{do:'selectRows',key:'treeentryentity',rows:[4]},{do:'click',key:'setentrytop'},"
            + "{do:'setValue',key:'gridviewvi',row:0,value:true},{do:'click',key:'ok'}");
        assertEquals(List.of("ListColumnAp billno gridview billno 1 2 null", "ListColumnGroupAp grp gridview null 2 null null",
            "DecimalListColumnAp qty g1 qty null 3 lookup", "ListColumnAp gone g1 gone 1 1 null",
            "FilterColumnAp fsbillno fastsearchgridview billno null null null",
            "DateListColumnAp isv1_datelistcolumnap gridview bizdate null 2 null"), listItems(returned(out).get("formmeta")));
    }

    /**
     * With null the script's own actions run and end by closing the dialog. The returned metadata
     * merges the list grid's columns, the field grid's Lock, Visible and MustInput values and the
     * features grid's flags.
     */
    @Test
    @SuppressWarnings("unchecked")
    void okRebuildsTheListMergesBothGridsAndHandsTheResultToTheDesigner() {
        Map<String, Object> out = dialog(null);
        assertEquals(true, at(out, "view.closed"));
        Map<String, Object> result = returned(out);
        assertEquals("BillFormModel", result.get("modelType"));
        assertEquals(List.of("ListColumnAp billno gridview billno 1 0 null", "DateListColumnAp isv1_datelistcolumnap gridview bizdate null 2 null",
            "CommonFilterColumnAp isv1_commonfiltercolumnap filtergridview bizdate null null null",
            "SchemeBaseDataFilterColumnAp isv1_schemebasedatafiltercolumnap schemefilterview modifier null null null"),
            listItems(result.get("formmeta")));
        assertEquals("new", item(result.get("formmeta"), "f2").get("Lock"));
        assertEquals("", item(result.get("formmeta"), "f2").get("Visible"));
        assertEquals(true, item(result.get("entitymeta"), "e1").get("EntryMustInput"));
        assertEquals(true, item(result.get("entitymeta"), "f7").get("MustInput"));
        assertNull(item(result.get("entitymeta"), "f6").get("MustInput"));
        assertEquals("true", at(item(result.get("entitymeta"), "f3"), "Features.Copyable"));
        assertEquals("true", at(item(result.get("entitymeta"), "f7"), "Features.F7BatchFill"));

        // The full designer script opens the dialog, receives its result through the showBatchEdit
        // callback and then clears the cache key. It updates the designer content and saves, and
        // the saved entity and form are read back through Host.meta.
        out = run(script("batch-edit.json"), null);
        assertEquals(true, at(out, "view.shownForms[0].view.closed"));
        assertEquals("showBatchEdit", at(out, "view.shownForms[0].callBack"));
        assertNull(at(out, "view.cache.DesignerBatchEditPlugin_returnData"));
        Map<String, Object> content = at(out, "view.controls.formdesigner.content");
        assertEquals(4, listItems(content.get("formmeta")).size());
        assertEquals("true", at(item(content.get("entitymeta"), "f3"), "Features.Copyable"));
        assertEquals("保存成功。", at(out, "view.messages[0].text"));
        assertEquals(Map.of("_Type_", "Features", "BulkEditable", true), item(Host.meta().getEntity("demo1"), "f3").get("Features"));
        assertEquals(true, item(Host.meta().getEntity("demo1"), "e1").get("EntryMustInput"));
        List<Object> columns = at(item(Host.meta().getForm("demo1"), "demo1"), "ListMeta.Items");
        assertTrue(columns.stream().anyMatch(c -> "bizdate".equals(((Map<String, Object>) c).get("ListFieldId"))));

        // a kept column hidden in both views is saved with its empty Visible: reopened, both boxes stay unticked
        out = run(script("batch-edit.json"), "{do:'click',key:'batchedit'},"
            + "{do:'setValue',form:'ide_designerbatchedit',key:'defaultvi',row:0,value:false},"
            + "{do:'setValue',form:'ide_designerbatchedit',key:'lookupvi',row:0,value:false},"
            + "{do:'click',form:'ide_designerbatchedit',key:'ok'},{do:'click',key:'save'},{do:'click',key:'batchedit'}");
        // The dialog opened first has closed by then, so the reopened one is the second shown
        // form.
        String reopened = "view.shownForms[1].view.model.treeentryentity";
        assertEquals(List.of("billno", false, false), List.of(row(out, reopened, 0, "fieldkey"), row(out, reopened, 0, "defaultvi"),
            row(out, reopened, 0, "lookupvi")));
    }

    /**
     * Each case keeps the dialog open. With no designer control in the parent, OK reports an
     * error. Ticking common search on row 0, a cell blanked for that row, gives a container
     * mismatch error. A second quick-search column on billno gives a duplicate error. A refusing
     * extension plugin cancels without a message check, and no result reaches the parent cache.
     */
    @Test
    void okStaysOpenWithoutDesignerOnFailedCreationInvalidListOrRefusedCheck() {
        JSONObject s = script("batch-edit-list-grid.json");
        s.getJSONObject("parent").put("controls", new JSONArray());
        Map<String, Object> out = run(s, "{do:'click',key:'ok'}");
        assertEquals("parentDesignerView is nulll.", at(out, "view.messages[0].text"));
        assertEquals(false, at(out, "view.closed"));

        out = dialog("{do:'setValue',key:'commonsearchvi',row:0,value:true},{do:'click',key:'ok'}");
        assertEquals("容器与字段不匹配。", at(out, "view.messages[0].text"));
        assertEquals(false, at(out, "view.closed"));
        assertNull(at(out, "parent.cache.DesignerBatchEditPlugin_returnData"));

        s = script("batch-edit-list-grid.json");
        JSONArray list = s.getJSONObject("params").getJSONObject("formmeta").getJSONArray("Items").getJSONObject(0)
            .getJSONObject("ListMeta").getJSONArray("Items");
        list.add(JSON.parse("{_Type_:'FilterColumnAp',Id:'fs2',Key:'fsbillno2',Name:'No',ParentId:'fastsearchgridview',FieldName:'billno'}"));
        out = run(s, "{do:'click',key:'ok'}");
        assertEquals("error", at(out, "view.messages[0].type"));
        assertEquals("Quick search的字段“No”重复。", at(out, "view.messages[0].text"));
        assertEquals(false, at(out, "view.closed"));

        s = script("batch-edit-list-grid.json");
        s.getJSONObject("seed").getJSONObject("settings").put("extPlugins.IDesignerBatchEditExtPlugin", List.of(Refuse.class.getName()));
        out = run(s, "{do:'click',key:'ok'}");
        assertEquals(false, at(out, "view.closed"));
        assertNull(at(out, "parent.cache.DesignerBatchEditPlugin_returnData"));
    }

    /**
     * The field grid lists header fields, then the entry and its fields in the order given in the
     * class comment. Row 4 is the entry itself, so isfieldap is false and the lock cells in
     * cprop[4] are not blanked. lockMustInputProperty holds row 3, whose mustinput cell is
     * disabled.
     */
    @Test
    void fieldGridListsHeaderEntryAndEntryFieldsWithTheirLocks() {
        Map<String, Object> out = dialog("");
        String rows = FIELDS + "model.entryap";
        assertEquals(List.of("单据头·Bill No", "TextField", true, true, true, true), List.of(row(out, rows, 0, "fieldname"),
            row(out, rows, 0, "fieldtype"), row(out, rows, 0, "vinit"), row(out, rows, 0, "lview"), row(out, rows, 0, "mustinput"),
            row(out, rows, 0, "isfieldap")));
        assertEquals(List.of("单据体名·Lines", "EntryEntity", false), List.of(row(out, rows, 4, "fieldname"), row(out, rows, 4, "fieldtype"),
            row(out, rows, 4, "isfieldap")));
        assertEquals("Lines·Material", row(out, rows, 7, "fieldname"));
        assertEquals("[\"e1\"]", at(out, FIELDS + "cache.entryIds"));
        assertEquals("[3]", at(out, FIELDS + "cache.lockMustInputProperty"));
        assertEquals(false, at(out, FIELDS + "enable.mustinput#3"));
        assertEquals(false, at(out, FIELDS + "visible.flexpanelap1"));
        assertEquals(List.of("lview", "lnew", "ledit", "lsubmit", "laudit"), at(out, FIELDS + "controls.entryap.cprop[2].blank"));
        assertEquals(Map.of(), at(out, FIELDS + "controls.entryap.cprop[4]"));
        assertEquals(true, at(out, FIELDS + "controls.entryap.column#fieldkey#isFixed"));
        assertNull(at(out, FIELDS + "visible.mustinput"));

        // A template filled by String.format with the root form type and the EntityId, so one
        // script covers a mobile form and a bill form. It runs the field editor on its own with a
        // radio field hidden on new, then cancels.
        String editor = "{parentFormId:'demo_ext',parent:{pageId:'d1',cache:{PropEventArgs:{formmeta:[{_Type_:'%s',Id:'m1',Key:'mob'},"
            + "{_Type_:'FieldAp',Id:'f1',Key:'billno',Name:'No',ParentId:'m1'},{_Type_:'FieldAp',Id:'f8',Key:'radio',Name:'Radio',"
            + "ParentId:'m1',Visible:'new'}],entitymeta:[{_Type_:'RadioGroupField',Id:'f8',EntryMustInput:'true'}]}}},"
            + "params:{designerPageId:'d1',metaType:'formmeta'},seed:{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'x1',Key:'demo_ext',"
            + "EntityId:'%s',Items:[{_Type_:'BillFormAp',Id:'x1',Key:'demo_ext'}]}}]},actions:[{do:'click',key:'Cancel'}]}";
        // In both forms the mustinput, allowvoucher and enablecopy columns are hidden; out keeps
        // the bill form run for the checks below.
        for (String[] form : new String[][] {{"MobileBillFormAp", "x1"}, {"BillFormAp", "demo1"}}) {
            out = Run.run("ide_batcheditfield", String.format(editor, (Object[]) form));
            assertEquals(List.of(false, false, false), List.of(at(out, "view.visible.mustinput"), at(out, "view.visible.allowvoucher"),
                at(out, "view.visible.enablecopy")));
        }
        assertNull(at(out, "view.visible.flexpanelap1"));
        // The radio field's EntryMustInput of 'true' shows as a ticked mustinput on row 1, and all
        // its lock and visibility cells are blanked.
        assertEquals(true, at(out, "view.model.entryap[1].mustinput"));
        assertEquals(false, at(out, "view.controls.entryap.column#lview#vi"));
        assertNull(at(out, "view.controls.entryap.column#vnew#vi"));
        assertEquals(List.of("lview", "lnew", "ledit", "lsubmit", "laudit", "vinit", "vnew", "vedit", "vview", "vsubmit", "vaudit"),
            at(out, "view.controls.entryap.cprop[1].blank"));
        // Cancel closes the editor without returning data.
        assertEquals(true, at(out, "view.closed"));
        assertEquals(false, at(out, "view.returned"));
    }

    /**
     * changeRows holds row 1 from the single edit and the rows the two select-alls changed. Row 0
     * is absent, and so is row 3, whose mustinput stays false because the cell is locked. Row 5's
     * lview stays false, yet the mustinput header reads true.
     */
    @Test
    void fieldGridEditsAndSelectAllRecordChangedRowsSkippingLocks() {
        Map<String, Object> out = dialog("{" + ON_FIELDS_PAGE + "do:'setValue',key:'vnew',row:1,value:true},"
            + "{" + ON_FIELDS_PAGE + "do:'colAllChecked',key:'entryap',colKey:'lview',checked:true},"
            + "{" + ON_FIELDS_PAGE + "do:'colAllChecked',key:'entryap',colKey:'mustinput',checked:true}");
        assertEquals("[1,2,4,5,6,7]", at(out, FIELDS + "cache.changeRows"));
        assertEquals(List.of(true, false, true), List.of(row(out, FIELDS + "model.entryap", 4, "lview"),
            row(out, FIELDS + "model.entryap", 5, "lview"), row(out, FIELDS + "model.entryap", 7, "mustinput")));
        assertEquals(false, row(out, FIELDS + "model.entryap", 3, "mustinput"));
        assertEquals(true, at(out, FIELDS + "controls.entryap.colAllValue.mustinput"));
        assertEquals(false, at(out, FIELDS + "controls.entryap.colAllValue.vnew"));
        assertEquals(List.of(List.of("entryap"), List.of("entryap")), calls(out, FIELDS, "updateView"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void fieldAndFeatureEditorsReturnTheirEditsToTheDesignersPropertyPanel() {
        // The field editor returns one map per changed property, 18 in all, each holding itemId,
        // metaType, propertyName and value. The designer applies them to its content through the
        // propertyEdit callback.
        Map<String, Object> out = run(script("batch-edit-property-editors.json"), null);
        List<Map<String, Object>> fields = at(out, "view.shownForms[0].view.returnData");
        assertEquals(18, fields.size());
        assertEquals(Map.of("itemId", "f2", "metaType", "formmeta", "propertyName", "Visible", "value", "new"), fields.get(3));
        assertEquals(Map.of("itemId", "f1", "metaType", "formmeta", "propertyName", "Lock", "value", "new,view"), fields.get(1));
        assertEquals(Map.of("itemId", "e1", "metaType", "entitymeta", "propertyName", "EntryMustInput", "value", false), fields.get(8));
        assertEquals("propertyEdit", at(out, "view.shownForms[0].callBack"));
        Map<String, Object> content = at(out, "view.controls.formdesigner.content");
        assertEquals("new", item(content.get("formmeta"), "f2").get("Visible"));
        assertEquals("new", item(content.get("formmeta"), "e1").get("Lock"));
        assertEquals("true", at(item(content.get("entitymeta"), "f1"), "Features.ConvertTote"));
        assertNull(at(item(content.get("entitymeta"), "f4"), "Features"));
        assertEquals(true, at(out, "view.shownForms[1].view.closed"));

        // Making the second action a Submit on the field editor and dropping the next two submits
        // it with no edits, so its returnData is an empty list.
        JSONObject s = script("batch-edit-property-editors.json");
        JSONArray actions = s.getJSONArray("actions");
        actions.set(1, JSON.parse("{do:'click',form:'ide_batcheditfield',key:'Submit'}"));
        actions.remove(2);
        actions.remove(2);
        out = run(s, null);
        assertEquals(List.of(), at(out, "view.shownForms[0].view.returnData"));
    }

    /**
     * lockMap lists, per features column, the rows whose cell is locked. Row 5 has f7batchfill,
     * seriesnewtote and converttote locked, and those are the cells cprop[5] blanks. Exportable
     * reads true in the header although row 3 is locked.
     */
    @Test
    void featuresGridLocksCellsByTypeAndParent() {
        Map<String, Object> out = dialog("");
        String rows = FEATURES + "model.entryentity";
        assertEquals(List.of("单据头·Bill No", "BillEntity", "demo1", true, true), List.of(row(out, rows, 0, "fieldname"),
            row(out, rows, 0, "parentfieldtype"), row(out, rows, 0, "parentid"), row(out, rows, 0, "copyable"), row(out, rows, 0, "importable")));
        assertEquals(List.of("Lines·Qty", false, true), List.of(row(out, rows, 4, "fieldname"), row(out, rows, 4, "copyable"),
            row(out, rows, 4, "bulkeditable")));
        assertEquals("{\"f7batchfill\":[0,1,2,3,4,5],\"importable\":[3],\"exportable\":[3],\"seriesnewtote\":[4,5,6],\"converttote\":[5]}",
            at(out, FEATURES + "cache.lockMap"));
        assertEquals(List.of("f7batchfill", "seriesnewtote", "converttote"), at(out, FEATURES + "controls.entryentity.cprop[5].blank"));
        assertEquals(false, at(out, FEATURES + "enable.converttote#5"));
        assertEquals(true, at(out, FEATURES + "controls.entryentity.column#workflowmodifiable#vi"));
        assertNull(at(out, FEATURES + "controls.entryentity.column#f7batchfill#vi"));
        assertEquals(true, at(out, FEATURES + "controls.entryentity.colAllValue.exportable"));
        assertEquals(false, at(out, FEATURES + "controls.entryentity.colAllValue.copyable"));

        // A balance-model form with a signature field and a large text field whose Features come
        // in as a JSON string inside the context. The workflowmodifiable column is hidden, and the
        // text field's row takes Copyable false and ConvertTote true from that string.
        String form = "[{_Type_:'BillFormAp',Id:'b1',Key:'bal'},{_Type_:'FieldAp',Id:'s1',Key:'sign',Name:'Sign',ParentId:'b1'},"
            + "{_Type_:'FieldAp',Id:'t1',Key:'memo',Name:'Memo',ParentId:'b1'}]";
        String entity = "[{_Type_:'BalanceEntity',Id:'b1'},{_Type_:'SignatureField',Id:'s1',ParentId:'b1'},"
            + "{_Type_:'LargeTextField',Id:'t1',Features:'{\"_Type_\":\"Features\",\"Copyable\":\"false\",\"ConvertTote\":\"true\"}'}]";
        out = Run.run("ide_batchfeaturesedit", "{parent:{pageId:'d1',cache:{modelType:'BalanceModel',PropEventArgs:{formmeta:" + form
            + ",entitymeta:" + entity + "}}},params:{designerPageId:'d1',itemId:'b1',metaType:'entitymeta',context:[" + entity + "]},"
            + "seed:{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'b1',Items:" + form + "},entitymeta:{_Type_:'EntityMetadata',Id:'b1',"
            + "Items:[{_Type_:'BillEntity',Id:'b1'}]}}]}}");
        assertEquals(false, at(out, "view.controls.entryentity.column#workflowmodifiable#vi"));
        assertEquals(List.of(false, true), List.of(at(out, "view.model.entryentity[1].copyable"), at(out, "view.model.entryentity[1].converttote")));
        assertEquals(List.of("copyable", "seriesnewtote", "f7batchfill", "converttote", "importable", "exportable", "multifillable"),
            at(out, "view.controls.entryentity.cprop[0].blank"));
        assertEquals(List.of("seriesnewtote", "f7batchfill", "multifillable"), at(out, "view.controls.entryentity.cprop[1].blank"));
    }

    @Test
    void featuresGridAppliesExtensionLocksByRowOrByColumn() {
        JSONObject s = script("batch-edit-list-grid.json");
        // f3 and f4 are marked as belonging to isvX, listed in isvList, and given extension lock
        // types. In the features grid order f1 f2 f5 f6 f3 f4 f7, they are rows 4 and 5.
        for (Object o : s.getJSONObject("seed").getJSONArray("metadata").getJSONObject(0).getJSONObject("formmeta").getJSONArray("Items")) {
            if (List.of("f3", "f4").contains(((JSONObject) o).getString("Id"))) {
                ((JSONObject) o).put("Isv", "isvX");
            }
        }
        JSONObject settings = s.getJSONObject("seed").getJSONObject("settings");
        settings.put("isvList", List.of("isvX"));
        // A plain lock on f3 disables its whole row 4, copyable included. A special lock on f4
        // only disables row 5's workflowmodifiable, leaving copyable enabled. Columns stay
        // unlocked while one row is special.
        settings.put("extLockTypes", JSON.parse("{'f3.Features':'lock','f4.Features':'speciallock','demo1.BatchFeaturesEdit':'speciallock'}"));
        Map<String, Object> out = run(s, "");
        assertEquals(List.of("true", "[4]", "[5]"), List.of(at(out, FEATURES + "cache.isUnLockColumn_cache"),
            at(out, FEATURES + "cache.lockRows_cache"), at(out, FEATURES + "cache.specialLockRows_cache")));
        assertEquals(List.of(false, false, false), List.of(at(out, FEATURES + "enable.copyable#4"),
            at(out, FEATURES + "enable.workflowmodifiable#4"), at(out, FEATURES + "enable.workflowmodifiable#5")));
        assertNull(at(out, FEATURES + "enable.copyable#5"));

        // With both rows plainly locked, isUnLockColumn turns false and columns are disabled for
        // every row, recorded as row -1. Rows 4 and 5 are also locked in the grid control.
        settings.put("extLockTypes", JSON.parse("{'f3.Features':'lock','f4.Features':'lock','demo1.BatchFeaturesEdit':'speciallock'}"));
        out = run(s, "");
        assertEquals(List.of("false", "[4,5]"), List.of(at(out, FEATURES + "cache.isUnLockColumn_cache"),
            at(out, FEATURES + "cache.lockRows_cache")));
        assertEquals(false, at(out, FEATURES + "enable.copyable#-1"));
        assertEquals(false, at(out, FEATURES + "enable.exportable#-1"));
        assertEquals(List.of(true, true), List.of(at(out, FEATURES + "controls.entryentity.lock#4"),
            at(out, FEATURES + "controls.entryentity.lock#5")));
    }

    /**
     * Row 4 is f3 (Lines·Qty), where copyable is set. Unticking exportable for all leaves row 3
     * (f6) ticked, since lockMap locks it there. f6 therefore has no change and is the one field
     * missing from the returned list.
     */
    @Test
    void featuresGridEditsAndSelectAllReturnOneFeaturesMapPerChangedRow() {
        Map<String, Object> out = dialog("{" + ON_FEATURES_PAGE + "do:'setValue',key:'copyable',row:4,value:true},"
            + "{" + ON_FEATURES_PAGE + "do:'colAllChecked',key:'entryentity',colKey:'exportable',checked:false},"
            + "{" + ON_FEATURES_PAGE + "do:'click',key:'ok'}");
        assertEquals(List.of(false, true), List.of(row(out, FEATURES + "model.entryentity", 0, "exportable"),
            row(out, FEATURES + "model.entryentity", 3, "exportable")));
        assertEquals(false, at(out, FEATURES + "controls.entryentity.colAllValue.exportable"));
        assertEquals(true, at(out, FEATURES + "controls.entryentity.colAllValue.copyable"));
        List<Map<String, Object>> data = at(out, FEATURES + "returnData");
        assertEquals(List.of("f1", "f2", "f5", "f3", "f4", "f7"), data.stream().map(m -> m.get("itemId")).collect(Collectors.toList()));
        // Index 3 of the returned list is f3. Its alias joins the names of the ticked features
        // with semicolons, and its value is the full Features map with every flag as a string.
        Map<String, Object> qty = data.get(3);
        assertEquals(List.of("entitymeta", "Features", "可复制;可引入;可批量修改"), List.of(qty.get("metaType"), qty.get("propertyName"), qty.get("alias")));
        assertEquals(JSON.parseObject("{_Type_:'Features',Copyable:'true',MultiFillable:'false',F7BatchFill:'false',Importable:'true',"
            + "Exportable:'false',SeriesNewTote:'false',BulkEditable:'true',ConvertTote:'false',AllowVoucher:'false',"
            + "WorkflowModifiable:'false'}"), qty.get("value"));
        assertEquals(true, at(out, FEATURES + "closed"));
    }
}
