/*
 * Exercises the query-condition field picker, the report combo picker and the cloud/app tree
 * filter through example.Run. Run opens a named form with params, seeded settings and scripted
 * actions, and returns the view state as nested maps that at reads by path. Combo items reach the
 * report picker as Base64 text of a Java-serialized list built by base64. The tree filter is
 * reached through the field picker's filterTreeNodes action, and each such action adds one
 * filtered list to results in call order.
 */
package kd.bos.designer.query;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareType;
import kd.bos.form.field.ComboItem;

/** The query-design pickers and the cloud/app tree filter. */
class QueryPickersTest {
    /**
     * A serialized tree, a root with leaves billno and qty, passed as the treenodes parameter
     * inside single quotes.
     */
    private static final String FIELD_TREE = "treenodes:'{\"id\":\"root\",\"parentid\":\"\",\"text\":\"Bill\",\"children\":["
        + "{\"id\":\"billno\",\"parentid\":\"root\",\"text\":\"No\"},{\"id\":\"qty\",\"parentid\":\"root\",\"text\":\"Qty\"}]}'";

    /**
     * Java serialization followed by Base64 gives the text form in which the report picker
     * receives comboItems.
     */
    private static String base64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // IOException is rethrown unchecked so the helper can be used inline while building
            // strings.
            throw new IllegalStateException(e);
        }
        // The bytes are read only after the try block has closed the stream, so everything
        // ObjectOutputStream buffered is already in the array.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void fieldListReturnsTheClickedNodeOnOk() {
        Map<String, Object> out = run("queryconditionselectfieldlist", "{params:{" + FIELD_TREE
            + ",selectfieldvalue:'billno',rowindex:2},actions:[{do:'treeNodeClick',key:'tv_fields',node:'qty'},"
            + "{do:'click',key:'btnok'}]}");
        // Clicking qty overrides the initial billno, and OK returns the key and closes.
        assertEquals("qty", at(out, "view.model.selectfieldvalue"));
        assertEquals("qty", at(out, "view.returnData"));
        assertEquals(true, at(out, "view.closed"));
        assertEquals("root", at(out, "view.controls.tv_fields.nodes[0].id"));
    }

    @Test
    void fieldListDoubleClickReturnsAtOnceButNotOnTheRoot() {
        // Without treenodes the tree still has a root, with id 0.
        Map<String, Object> root = run("queryconditionselectfieldlist", "{params:{rowindex:0},"
            + "actions:[{do:'treeNodeDoubleClick',key:'tv_fields',node:'0'}]}");
        // Double-clicking that root returns nothing, and the selectfieldvalue field is hidden.
        assertEquals("0", at(root, "view.controls.tv_fields.nodes[0].id"));
        assertEquals(false, at(root, "view.returned"));
        assertEquals(false, at(root, "view.visible.selectfieldvalue"));
        // Double-clicking a leaf returns it and closes without OK.
        Map<String, Object> leaf = run("queryconditionselectfieldlist", "{params:{" + FIELD_TREE + ",rowindex:1},"
            + "actions:[{do:'treeNodeDoubleClick',key:'tv_fields',node:'billno'}]}");
        assertEquals("billno", at(leaf, "view.returnData"));
        assertEquals(true, at(leaf, "view.closed"));
    }

    @Test
    void fieldListOkWithoutChoiceReturnsBlankAndCancelReturnsNothing() {
        Map<String, Object> ok = run("queryconditionselectfieldlist", "{params:{rowindex:1},actions:[{do:'click',key:'btnok'}]}");
        // OK with nothing chosen returns an empty string, not null.
        assertEquals("", at(ok, "view.returnData"));
        Map<String, Object> cancel = run("queryconditionselectfieldlist", "{params:{rowindex:1,selectfieldvalue:'x'},"
            + "actions:[{do:'click',key:'btncancel'}]}");
        // Cancel closes without returning, even with selectfieldvalue preset to x.
        assertEquals(false, at(cancel, "view.returned"));
        assertEquals(true, at(cancel, "view.closed"));
    }

    @Test
    void reportComboPicksOneItemAndEchoesTheContext() {
        // ds_sales gets a zh_CN caption Sales; ds_stock gets none.
        List<ComboItem> items = new ArrayList<>();
        ComboItem sales = new ComboItem();
        sales.setId("ds_sales");
        sales.setCaption(new LocaleString("zh_CN", "Sales"));
        items.add(sales);
        ComboItem stock = new ComboItem();
        stock.setId("ds_stock");
        items.add(stock);
        Map<String, Object> out = run("reportcomboitemplugin", "{params:{type:'datasourcename',comboItems:'" + base64(items)
            + "',selectId:'ds_sales',selectValue:'Sales',itemId:'i1',metaType:'ReportFormModel',propertyName:'DataSource',rowIndex:3},"
            + "actions:[{do:'treeNodeCheck',key:'fieldtree',node:'ds_stock',checked:true},{do:'click',key:'btnadd'},"
            + "{do:'click',key:'btnok'}]}");
        // The node text comes from the caption, so ds_sales shows as Sales.
        assertEquals("Sales", at(out, "view.controls.fieldtree.nodes[0].children[0].text"));
        Map<String, Object> data = at(out, "view.returnData");
        // Checking ds_stock, adding it and pressing OK replaces the preset ds_sales; selectValue
        // equals the id here, and the item, row and type parameters are echoed back.
        assertEquals("ds_stock", data.get("selectId"));
        assertEquals("ds_stock", data.get("selectValue"));
        assertEquals("i1", data.get("itemId"));
        assertEquals(3, data.get("rowIndex"));
        assertEquals("datasourcename", data.get("type"));
        assertTrue(((String) at(out, "view.cache.FieldTree")).contains("\"id\":\"root\""));
    }

    @Test
    void reportComboNamesCompareTypesAndStopsOnTheRootOrEmptyChoices() {
        List<CompareType> types = new ArrayList<>();
        types.add(new CompareType("67", new LocaleString("zh_CN", "Equals")));
        // Compare types are shown by name, so CompareType 67 appears as Equals.
        Map<String, Object> out = run("reportcomboitemplugin", "{params:{type:'comparetypename',comboItems:'" + base64(types)
            + "',selectId:'67',selectValue:'Equals'},actions:[{do:'click',key:'btnremove'},"
            + "{do:'treeNodeCheck',key:'fieldtree',node:'root',checked:true},{do:'click',key:'btnadd'},"
            + "{do:'selectRows',key:'ftargetprops',rows:[0]},{do:'click',key:'btnremove'},{do:'click',key:'btnok'}]}");
        assertEquals("Equals", at(out, "view.controls.fieldtree.nodes[0].children[0].text"));
        // Remove with no row selected warns first; adding with only the root checked is then
        // refused with its own message.
        assertEquals("请选择要移除的行。", at(out, "view.messages[0].text"));
        assertEquals("请选择需要添加的具体行业。", at(out, "view.messages[1].text"));
        Map<String, Object> data = at(out, "view.returnData");
        // After row 0 is removed the target grid is empty, so the returned data carries no
        // selectId.
        assertFalse(data.containsKey("selectId"));
        assertEquals(0, ((List<?>) at(out, "view.model.ftargetprops")).size());
    }

    @Test
    void reportComboWithOtherTypeShowsOnlyTheRootAndAddNeedsAChoice() {
        Map<String, Object> out = run("reportcomboitemplugin", "{params:{type:'other'},actions:[{do:'click',key:'btnadd'}]}");
        // Any other type yields a root without children, and add with nothing checked is refused.
        assertNull(at(out, "view.controls.fieldtree.nodes[0].children"));
        assertEquals("请选择要添加的节点。", at(out, "view.messages[0].text"));
    }

    /**
     * Cloud c1 holds a1, a2 and a3, c2 holds a5 and c3 holds a4.
     */
    private static final String CLOUDS = "clouds:[{id:'c1',children:[{id:'a1',parentid:'c1'},{id:'a2',parentid:'c1'},"
        + "{id:'a3',parentid:'c1'}]},{id:'c2',children:[{id:'a5',parentid:'c2'}]},{id:'c3',children:[{id:'a4',parentid:'c3'}]}]";

    /**
     * results holds one entry per filterTreeNodes action, in order.
     */
    private static Object result(Map<String, Object> out, int index) {
        return ((List<?>) out.get("results")).get(index);
    }

    @Test
    void treeFilterDropsDisabledAndUnadministeredAppsAndEmptyClouds() {
        // Current user 1001 administers a1 and a4, while app a2 and cloud c3 are disabled.
        Map<String, Object> out = run("queryconditionselectfieldlist", "{params:{rowindex:0},seed:{settings:{currUserId:1001,"
            + "disabledAppIds:['a2'],disabledCloudIds:['c3'],adminApps:{'1001':['a1','a4']}}},actions:[{do:'filterTreeNodes',"
            + CLOUDS + "},{do:'filterTreeNodes',apps:[{id:'a1'},{id:'a2'},{id:'a4'},{id:'a5'}]}]}");
        // On the cloud tree only c1 survives, holding a1. a2 is disabled, and a3 and a5 are not
        // administered, which leaves c2 empty; c3 is disabled.
        assertEquals(1, ((List<?>) at(out, "results[0]")).size());
        assertEquals("c1", at(result(out, 0), "[0].id"));
        assertEquals(1, ((List<?>) at(result(out, 0), "[0].children")).size());
        assertEquals("a1", at(result(out, 0), "[0].children[0].id"));
        // On the flat app list a1 and a4 remain; a4 stays even though its cloud c3 is disabled.
        assertEquals("a1", at(result(out, 1), "[0].id"));
        assertEquals("a4", at(result(out, 1), "[1].id"));
        assertEquals(2, ((List<?>) at(out, "results[1]")).size());
    }

    @Test
    void treeFilterKeepsEverythingForAdminsOrWhenSwitchedOff() {
        Map<String, Object> admin = run("queryconditionselectfieldlist", "{params:{rowindex:0},seed:{settings:{"
            + "disabledAppIds:['a2']}},actions:[{do:'filterTreeNodes'," + CLOUDS + "}]}");
        // With no currUserId and only a2 disabled, all three clouds stay and c1 loses only a2.
        assertEquals(3, ((List<?>) at(admin, "results[0]")).size());
        assertEquals(2, ((List<?>) at(result(admin, 0), "[0].children")).size());
        Map<String, Object> off = run("queryconditionselectfieldlist", "{params:{rowindex:0},seed:{settings:{"
            + "customParameters:{SVC_IS_USE_NEW_APP_INFO:'false'},disabledAppIds:['a2'],disabledCloudIds:['c3']}},"
            + "actions:[{do:'filterTreeNodes'," + CLOUDS + "}]}");
        // With SVC_IS_USE_NEW_APP_INFO set to false, the same disabled lists remove nothing: three
        // clouds, and c1 keeps all three apps.
        assertEquals(3, ((List<?>) at(off, "results[0]")).size());
        assertEquals(3, ((List<?>) at(result(off, 0), "[0].children")).size());
    }
}
