/*
 * Replays user actions on editors of item lists: combo items of a filter column, drop-down items
 * of a bar item, and the item-class types of a field. The helpers combo, dropdown and itemClass
 * each build a script whose seed holds isv settings, an extension lock for the edited property and
 * metadata that says which isv owns each item. Tests check edited and returned data, validation
 * messages shown instead of returning, and rows or buttons locked for items owned by another isv.
 * A returnFromChild action stands in for a child form, such as a picture or operation picker,
 * sending its result back.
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

/** Editors of item lists: combo items, drop-down items, item-class types. */
class ItemListEditorsTest {
    /**
     * Form F1 belongs to isvB; its list metadata has filter column C1, whose item 1 belongs to
     * isvA and item 0 to isvB.
     */
    private static final String COMBO_META = "metadata:[{formmeta:{_Type_:'FormMetadata',Id:'F1',Key:'bd_x',Isv:'isvB',"
        + "ModelType:'BillFormModel',Items:[{_Type_:'BillFormAp',Id:'F1',ListMeta:{_Type_:'FormMetadata',Id:'L1',Items:["
        + "{_Type_:'FormAp',Id:'L1'},{_Type_:'CommonFilterColumnAp',Id:'C1',ParentId:'L1',"
        + "ComboItems:[{Value:'1',Isv:'isvA'},{Value:'0',Isv:'isvB'}]}]}}]},"
        + "entitymeta:{_Type_:'EntityMetadata',Id:'F1',Isv:'isvB',Items:[{_Type_:'BillEntity',Id:'F1',Key:'bd_x'}]}}]";
    /**
     * Yes has an image and is visible, and No is not visible.
     */
    private static final String COMBO_VALUE = "value:[{Caption:'Yes',Value:'1',ImageKey:'img/y.png',ItemVisible:true},"
        + "{Caption:'No',Value:'0',ItemVisible:false}]";

    private static String combo(String lock, String more, String actions) {
        // lock is the extension lock of C1.ComboItems, more is extra param text starting with a
        // comma, and actions is a raw JSON array.
        return "{parent:{},params:{itemId:'C1',metaType:'CommonFilterColumnAp',propertyName:'ComboItems',context:[{Id:'F1'}],"
            + COMBO_VALUE + more + "},seed:{settings:{isvList:['isvA'],extLockTypes:{'C1.ComboItems':'" + lock + "'}}," + COMBO_META
            + "},actions:" + actions + "}";
    }

    @Test
    void comboItemsAreEditedAndReturnedWithTheirCaptionsAsAlias() {
        // Adds row 2 with value 2 and caption Maybe, picks an image through the picture selector,
        // and presses OK.
        Map<String, Object> out = run("comboitemseditplugin", combo("unlock", "", "[{do:'click',key:'btnadd'},"
            + "{do:'setValue',key:'fvalue',row:2,value:'2'},{do:'setValue',key:'fcaption',row:2,value:'Maybe'},{do:'click',key:'fimagekey'},"
            + "{do:'returnFromChild',form:'ide_pictureselector',data:{value:'img/m.png'}},{do:'click',key:'btnok'}]"));
        assertEquals("http://localhost:8080/img/m.png", at(out, "view.model.entryentity[2].fimagekey"));
        // The alias joins the captions with commas.
        assertEquals("Yes,No,Maybe", at(out, "view.returnData.alias"));
        List<Map<String, Object>> items = at(out, "view.returnData.value");
        // Returned image keys get a leading slash.
        assertEquals("/img/y.png", items.get(0).get("ImageKey"));
        assertEquals(false, items.get(1).get("ItemVisible"));
        // The new row's Seq is its row index, 2.
        assertEquals(2, items.get(2).get("Seq"));
        assertEquals("2", items.get(2).get("Value"));
        // The cache keeps the starting value as JSON text, untouched by the edits.
        assertEquals("[{\"Caption\":\"Yes\",\"Value\":\"1\",\"ImageKey\":\"img/y.png\",\"ItemVisible\":true},"
            + "{\"Caption\":\"No\",\"Value\":\"0\",\"ItemVisible\":false}]", at(out, "view.cache.value"));
    }

    @Test
    void comboItemsRefuseDuplicateValuesAndDeletingWithoutSelection() {
        // Deletes with no row selected, sets row 1 to value 1 to clash with row 0, presses OK,
        // then selects row 1 and deletes it.
        Map<String, Object> out = run("comboitemseditplugin", combo("unlock", "", "[{do:'selectRows',key:'entryentity',rows:[]},"
            + "{do:'click',key:'btndel'},{do:'setValue',key:'fvalue',row:1,value:'1'},{do:'click',key:'btnok'},"
            + "{do:'selectRows',key:'entryentity',rows:[1]},{do:'click',key:'btndel'}]"));
        assertEquals("请选择要执行的数据。", at(out, "view.messages[0].text"));
        // Rows in the duplicate message count from 1.
        assertEquals("第 1、2 行下拉值重复。", at(out, "view.messages[1].text"));
        assertFalse((Boolean) at(out, "view.returned"));
        // After the refused OK, deleting the selected row still works and leaves one row.
        assertEquals(1, ((List<?>) at(out, "view.model.entryentity")).size());
    }

    @Test
    void comboItemsOfAnotherDevelopersFieldAreLocked() {
        // Runs under speciallock on a mobile filter column, then clicks row 1 and moves row 0
        // down.
        Map<String, Object> out = run("comboitemseditplugin", combo("speciallock", ",_Type_:'MobCommonFilterColumnAp'",
            "[{do:'rowClick',key:'entryentity',row:1},{do:'selectRows',key:'entryentity',rows:[0]},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'btndown',operation:'moveentrydown'}]"));
        // Only item 1, which belongs to isvA from isvList, goes into the cache, with its lock
        // type.
        assertEquals("{\"1\":\"speciallock\"}", at(out, "view.cache.oriFieldItemsLockType_cache"));
        // The value cell of row 0 is disabled.
        assertEquals(false, at(out, "view.enable.fvalue#0"));
        // btnup is disabled while moveup stays enabled.
        assertEquals(false, at(out, "view.enable.btnup"));
        assertEquals(true, at(out, "view.enable.moveup"));
        // A mobile filter column hides the image column.
        assertEquals(false, at(out, "view.visible.fimagekey"));
        // The move went through: item 0 is now in row 0.
        assertEquals("0", at(out, "view.model.entryentity[0].fvalue"));
        // Under lock on a mobile checkbox filter column, the add button is both disabled and
        // hidden.
        out = run("comboitemseditplugin", combo("lock", ",_Type_:'MobCommonCheckBoxFilterColumnAp'", "[]"));
        assertEquals(false, at(out, "view.enable.btnadd"));
        assertEquals(false, at(out, "view.visible.btnadd"));
    }

    /**
     * Bar item B1 belongs to isvA; its item D1 belongs to isvA and carries the lock new,edit,
     * while D2 belongs to isvB.
     */
    private static final String DROPDOWN_META = "metadata:[{formmeta:{_Type_:'FormMetadata',Id:'F1',Key:'bd_x',Isv:'isvB',"
        + "Items:[{_Type_:'BillFormAp',Id:'F1'},{_Type_:'BarItemAp',Id:'B1',ParentId:'F1',Isv:'isvA',"
        + "DropdownItems:[{Id:'D1',Key:'a_item',Isv:'isvA',Lock:'new,edit'},{Id:'D2',Key:'my_item',Isv:'isvB'}]}]}}]";

    private static String dropdown(String context, String actions) {
        // The parent is the form designer with bizext ext1 and cache id F1, the current isv is
        // isvB, and the drop-down items are under speciallock. context is the only part that
        // varies between tests.
        return "{parent:{formId:'ide_formdesigner',params:{bizext:'ext1'},cache:{id:'F1'}},params:{itemId:'B1',metaType:'BarItemAp',"
            + "propertyName:'DropdownItems',context:" + context + ",value:[{Id:'D1',Key:'a_item',Title:'Audit',OperationKey:'audit',"
            + "Lock:'new,edit'},{Id:'D2',Key:'my_item',Title:'Print',ImageKey:'img/p.png',UploadConfig:'{\"Multiple\":true,\"LimitCount\":2}'}]},"
            + "seed:{settings:{isvList:['isvA'],currentIsv:'isvB',extLockTypes:{'B1.DropdownItems':'speciallock'}}," + DROPDOWN_META
            + "},actions:" + actions + "}";
    }

    @Test
    void dropdownItemsGetANewKeyAnOperationAndUploadConfigAndAreReturned() {
        // Adds a row, picks the submit operation, sets an upload config, switches the list box to
        // tile, and presses OK.
        Map<String, Object> out = run("ide_dropdownitemsedit", dropdown("[[{Id:'F1'}]]", "[{do:'itemClick',key:'advcontoolbarap',"
            + "item:'btnadd',operation:'newentry'},{do:'click',key:'foperationkey'},"
            + "{do:'returnFromChild',form:'ide_operationselect',data:[{value:'submit',opName:'Submit'}]},{do:'click',key:'uploadConfig'},"
            + "{do:'returnFromChild',form:'ide_uploadconfig',data:{value:{Suffix:'.pdf',LimitSize:5}}},"
            + "{do:'listboxClick',key:'listboxap',item:'tile'},{do:'click',key:'btnok'}]"));
        // The operation selector is opened with bizext and the formId taken from the parent.
        assertEquals("ext1", at(out, "view.shownForms[0].params.bizext"));
        assertEquals("ide_formdesigner", at(out, "view.shownForms[0].params.formId"));
        List<Map<String, Object>> items = at(out, "view.returnData.value");
        // The new row gets the key isvB_baritem1, which starts with the current isv.
        assertEquals(List.of("a_item", "my_item", "isvB_baritem1"), items.stream().map(i -> i.get("Key")).toList());
        assertEquals("/img/p.png", items.get(1).get("ImageKey"));
        // UploadConfig text from the value comes back parsed, so its LimitCount can be read as a
        // number.
        assertEquals(2, (Integer) at(out, "view.returnData.value[1].UploadConfig.LimitCount"));
        // The new row takes its title from the picked operation's name, and its Index is 3,
        // counting from 1.
        assertEquals("Submit", items.get(2).get("Title"));
        assertEquals(".pdf", at(out, "view.returnData.value[2].UploadConfig.Suffix"));
        assertEquals(3, items.get(2).get("Index"));
        // Clicking tile switches the grid to a tiled view.
        assertEquals("TiledView", at(out, "view.controls.entryentity.viewType"));
    }

    @Test
    void dropdownItemsOkHandsTheCarriedLastOperationsBack() {
        // Puts lastops into the designer's cache before the run.
        Map<String, Object> out = run("ide_dropdownitemsedit", dropdown("[[{Id:'F1'}]]", "[{do:'click',key:'btnok'}]")
            .replace("cache:{id:'F1'}", "cache:{id:'F1',lastops:'save'}"));
        // OK copies lastops back into the parent page's cache.
        assertEquals("save", at(out, "parent.cache.lastops"));
    }

    @Test
    void dropdownItemsOfAnotherDeveloperAreLocked() {
        // Clicks row 0, then row 1.
        Map<String, Object> out = run("ide_dropdownitemsedit", dropdown("[[{Id:'F1'}]]", "[{do:'rowClick',key:'entryentity',row:0},"
            + "{do:'rowClick',key:'entryentity',row:1}]"));
        // Only D1, the isvA item, is cached, with its original lock.
        assertEquals("{\"D1\":\"new,edit\"}", at(out, "view.cache.oriDropdownItems_cache"));
        assertEquals(false, at(out, "view.visible.listboxap"));
        // Row 0's key cell is disabled.
        assertEquals(false, at(out, "view.enable.fkey#0"));
        // In row 0, the lock option edit is disabled, while in row 1 the same option stays
        // enabled.
        assertEquals(Map.of("value", "edit", "caption", "修改锁定", "disable", true), at(out, "view.controls.entryentity.comboList.flock#0[1]"));
        assertEquals(false, at(out, "view.controls.entryentity.comboList.flock#1[1].disable"));
        // After row 1 is clicked, the cached flag says that row is not locked.
        assertEquals("false", at(out, "view.cache.currentRowIsLock"));
        // Both move buttons are disabled.
        assertEquals(false, at(out, "view.enable.btnup"));
        assertEquals(false, at(out, "view.enable.btndown"));
    }

    @Test
    void dropdownItemKeysMustBeNewAndUploadButtonsHaveNoOperation() {
        // Each case pairs a key written into row 0 with the first message OK should show.
        String[][] cases = {{"used", "第1行，标识已存在，请修改后再试。"}, {"btnsave", "第1行，标识在单据中已存在，请修改后再试。"},
            {"tabop", "第1行，标识在单据中已存在，请修改后再试。"}, {"my_item", "第2行，标识已存在，请修改后再试。"}};
        // The second context array holds bar items B2, with key used, and B1. The fifth holds the
        // button btnsave and a tab page whose operation key is tabop.
        String context = "[[{Id:'F1'}],[{Id:'B2',DropdownItems:[{Key:'used'}]},{Id:'B1',DropdownItems:[{Key:'a_item'}]}],[],[],"
            + "[{Id:'B9',Key:'btnsave'},{Id:'T1',Key:'tab',TabPageOperationItems:[{Key:'tabop'}]}]]";
        // used clashes with another bar item's key, btnsave and tabop clash with the form's own
        // keys, and my_item clashes with row 2, which the message names.
        for (String[] c : cases) {
            Map<String, Object> out = run("ide_dropdownitemsedit", dropdown(context, "[{do:'setValue',key:'fkey',row:0,value:'" + c[0]
                + "'},{do:'click',key:'btnok'}]"));
            assertEquals(c[1], at(out, "view.messages[0].text"), c[0]);
        }
        // Row 0 carries the operation key audit, so turning on upload for that row is refused at
        // OK.
        Map<String, Object> out = run("ide_dropdownitemsedit", dropdown(context, "[{do:'setValue',key:'uploadable',row:0,value:true},"
            + "{do:'click',key:'btnok'}]"));
        assertEquals("第1行，“上传文件按钮”开启时，“操作代码”无需填写，请修改后再试。", at(out, "view.messages[0].text"));
    }

    private static String itemClass(String actions) {
        // Field T1 belongs to isvA and is under lock; its type M1 belongs to isvA and M2 to isvB.
        // The second metadata gives bos_entityobject a modeltype combo with BaseFormModel.
        return "{parent:{},params:{itemId:'T1',metaType:'ItemClassTypeField',propertyName:'ItemTypes',context:[{Id:'E1'}],"
            + "value:[{Basedata:'bd_material',Caption:'Material',BaseEntityId:'M1'},{Basedata:'bd_customer',Caption:'Customer',BaseEntityId:'M2'}]},"
            + "seed:{settings:{isvList:['isvA'],extLockTypes:{'T1.ItemTypes':'lock'}},metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'E1',"
            + "Isv:'isvB',Items:[{_Type_:'BillEntity',Id:'E1',Key:'bd_x'},{_Type_:'ItemClassTypeField',Id:'T1',ParentId:'E1',Isv:'isvA',"
            + "ItemTypes:[{BaseEntityId:'M1',Isv:'isvA'},{BaseEntityId:'M2',Isv:'isvB'}]}]}},{entitymeta:{_Type_:'EntityMetadata',Id:'EO',"
            + "Items:[{_Type_:'BillEntity',Id:'EO',Key:'bos_entityobject'},{_Type_:'ComboField',Id:'f3',Key:'modeltype',ParentId:'EO',"
            + "Items:[{Value:'BaseFormModel'}]}]}}]},actions:" + actions + "}";
    }

    @Test
    void itemClassTypesArePickedAndReturned() {
        // Adds a row, picks M1 and is refused because it is already listed, then picks M3 and
        // presses OK.
        Map<String, Object> out = run("itemclasstypeeditplugin", itemClass("[{do:'itemClick',key:'advcontoolbarap',item:'btnnew',"
            + "operation:'newentry'},{do:'click',key:'fbasedata'},{do:'returnFromChild',form:'bos_listf7',data:{id:'M1',number:'bd_material',"
            + "name:'Material'}},{do:'click',key:'fbasedata'},{do:'returnFromChild',form:'bos_listf7',data:{id:'M3',number:'bd_supplier',"
            + "name:'Supplier'}},{do:'click',key:'btnok'}]"));
        assertEquals("多类别基础资料类型中已存在“Material”，请勿重复添加。", at(out, "view.messages[0].text"));
        // The list F7 opens with these params and the callback selectBasedata.
        assertEquals(Map.of("selectaction", "doOpenParent", "modeltype", "BaseFormModel"), at(out, "view.shownForms[0].params"));
        assertEquals("selectBasedata", at(out, "view.shownForms[0].callBack"));
        assertEquals("Material,Customer,Supplier", at(out, "view.returnData.alias"));
        // The new entry is tagged ItemClass and takes Basedata, Caption and BaseEntityId from the
        // pick's number, name and id.
        assertEquals(Map.of("_Type_", "ItemClass", "Basedata", "bd_supplier", "Caption", "Supplier", "BaseEntityId", "M3"),
            at(out, "view.returnData.value[2]"));
        // ItemClassType comes back as JSON text holding three entries.
        assertEquals(3, ((List<?>) com.alibaba.fastjson.JSON.parseArray(at(out, "view.returnData.ItemClassType"))).size());
    }

    @Test
    void itemClassTypesLockOtherDevelopersRowsAndNeedBaseData() {
        // Clicks row 0, clears the base data of row 1, and presses OK.
        Map<String, Object> out = run("itemclasstypeeditplugin", itemClass("[{do:'rowClick',key:'EntryEntity',row:0},"
            + "{do:'setValue',key:'fbasedata',row:1,value:''},{do:'click',key:'btnok'}]"));
        // Only M1, which belongs to isvA, is cached as locked.
        assertEquals("{\"M1\":\"lock\"}", at(out, "view.cache.oriFieldItemClassType_LockType_cache"));
        // Row 0's base data cell and the delete button are disabled.
        assertEquals(false, at(out, "view.enable.fbasedata#0"));
        assertEquals(false, at(out, "view.enable.btndel"));
        // Clearing the base data also clears that row's base entity id.
        assertNull(at(out, "view.model.EntryEntity[1].fbaseentityid"));
        assertEquals("请填写基础资料。", at(out, "view.messages[0].text"));
        // The refused OK returns nothing.
        assertFalse((Boolean) at(out, "view.returned"));
    }
}
