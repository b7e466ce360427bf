/*
 * Runs the dynamic plug-in binding list, from a stored script or an inline one. It checks that the
 * list is filtered to rows with an object type number and how deletes come out for each ISV.
 */
package kd.bos.designer.dynplugin;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The dynamic plug-in binding list: rows with an object type, and deletes guarded by the owning ISV. */
class DynPluginBindListTest {
    @Test
    void onlyOwnBindingsAreDeletedOrConverted() throws Exception {
        // Four operations run in turn. The first is cancelled because the data no longer exists,
        // and the second because it includes another developer's plug-in. The third succeeds and
        // leaves binding 73 saved. The fourth deletes 71, so only row 72 is left.
        Map<String, Object> out = run("dynpluginbindlist", exampleScript("dynplugin-list.json"));
        assertEquals(List.of("objecttype.number is not null"), at(out, "view.list.filters"));
        assertEquals(true, at(out, "view.operations[0].cancelled"));
        assertEquals("数据不存在，请刷新后重试。", at(out, "view.messages[0].text"));
        assertEquals(true, at(out, "view.operations[1].cancelled"));
        assertEquals("包含非当前开发商插件，不能删除。", at(out, "view.messages[1].text"));
        assertEquals(true, at(out, "view.operations[2].success"));
        assertEquals(73L, (long) at(out, "saved.bos_dynpluginbind[1].id"));
        assertEquals(List.of(71L), at(out, "view.operations[3].successPkIds"));
        assertEquals(1, ((List<?>) at(out, "view.list.rows")).size());
        assertEquals(72L, (long) at(out, "view.list.rows[0].id"));
    }

    @Test
    void withoutACurrentDeveloperEveryRowMayBeDeleted() {
        // The seed sets no current ISV, so the isv2 row is deleted and the list empties.
        Map<String, Object> out = run("dynpluginbindlist", "{seed:{data:{bos_dynpluginbind:[{id:72,isv:'isv2',"
            + "objecttype:{id:'o2',number:'pur_order'}}]}},actions:[{do:'selectListRows',rows:[0]},{do:'operation',key:'delete'}]}");
        assertEquals(true, at(out, "view.operations[0].success"));
        assertEquals(0, ((List<?>) at(out, "view.list.rows")).size());
    }
}
