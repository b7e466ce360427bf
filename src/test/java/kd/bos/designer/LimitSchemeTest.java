/*
 * Tests the report limit scheme form ("limitschemeplugin"): loading scheme 501, changing its query
 * and export scenes, and the filter placed on the entity picker. The picker's filter depends on
 * the tree root passed in params. All three tests share the SEED data, and each run is a single
 * call to run with inline actions.
 */
package kd.bos.designer;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The report limit scheme form. */
class LimitSchemeTest {
    /**
     * Four REPORT scenes; only RPT_SALES and RPT_STOCK carry settings. Scheme 501 points its
     * export at RPT_GONE, which is absent. app1ext is an extension of app1; app1, app1ext and app2
     * belong to cloud1, and app3 belongs to cloud2.
     */
    private static final String SEED = "seed:{data:{concurrent_scene:["
        + "{id:1,sceneCode:'REPORT_QUERY_LIMIT',sceneName:'Query',sceneType:'REPORT'},"
        + "{id:2,sceneCode:'REPORT_EXPORT_LIMIT',sceneName:'Export',sceneType:'REPORT'},"
        + "{id:3,sceneCode:'RPT_SALES',sceneName:'Sales',sceneType:'REPORT',range:'node',tenantIsolation:true,concurrency:8,"
        + "lockTimeout:30,singleUserLimit1:true,timeoutKillSQL:false},"
        + "{id:4,sceneCode:'RPT_STOCK',sceneName:'Stock',sceneType:'REPORT',range:'cluster',concurrency:2,lockTimeout:60,"
        + "timeoutKillSQL:true}],"
        + "limitschemeplugin:[{id:501,querylimit:'RPT_SALES',exportlimit:'RPT_GONE'}],"
        + "bos_devportal_bizcloud:[{id:'cloud1'}],bos_devportal_bizapp:["
        + "{id:'app1',bizcloud:{id:'cloud1'}},{id:'app1ext',masterid:'app1',bizcloud:{id:'cloud1'}},"
        + "{id:'app2',bizcloud:{id:'cloud1'}},{id:'app3',bizcloud:{id:'cloud2'}}]}}";

    @Test
    void loadedSchemeShowsItsScenesSettings() {
        // The query and export lists each offer two scenes, RPT_SALES and RPT_STOCK, captioned as
        // name(code). The two scenes without settings are not offered.
        Map<String, Object> out = run("limitschemeplugin", "{pkId:501," + SEED + "}");
        List<Map<String, Object>> items = at(out, "view.controls.querylimit.items");
        assertEquals(2, items.size());
        assertEquals("Sales(RPT_SALES)", items.get(0).get("caption"));
        assertEquals("RPT_STOCK", at(out, "view.controls.exportlimit.items[1].value"));
        assertEquals("node", at(out, "view.model.queryrange"));
        // tenantIsolation true is shown as the string "1". The missing export scene produces a
        // message and leaves the export fields empty.
        assertEquals("1", at(out, "view.model.querytenantisolation"));
        assertEquals((Object) 8, at(out, "view.model.queryconcurrency"));
        assertEquals((Object) 30, at(out, "view.model.querylocktimeout"));
        assertEquals(true, at(out, "view.model.querysingleuserlimit"));
        assertEquals("未找到报表导出限流方案RPT_GONE，请重新配置。", at(out, "view.messages[0].text"));
        assertEquals("", at(out, "view.model.exportrange"));
    }

    @Test
    void changingTheScenesFillsClearsOrRejects() {
        // Choose RPT_STOCK for export, clear the query scene, then choose an unknown export scene.
        Map<String, Object> out = run("limitschemeplugin", "{pkId:501," + SEED + ",actions:["
            + "{do:'setValue',key:'exportlimit',value:'RPT_STOCK'},{do:'setValue',key:'querylimit',value:''},"
            + "{do:'setValue',key:'exportlimit',value:'NOPE'}]}");
        assertEquals("cluster", at(out, "view.model.exportrange"));
        // RPT_STOCK has no tenantIsolation, so the field shows "0". Clearing querylimit sets the
        // query fields to null.
        assertEquals("0", at(out, "view.model.exporttenantisolation"));
        assertEquals(true, at(out, "view.model.exporttimeoutkillsql"));
        assertNull(at(out, "view.model.queryrange"));
        assertNull(at(out, "view.model.queryconcurrency"));
        // The unknown scene's message is second because loading RPT_GONE already added the first.
        assertEquals("未找到报表导出限流方案NOPE，请重新配置。", at(out, "view.messages[1].text"));
    }

    @Test
    void entityPickerIsLimitedToTheAppsOfTheTreeRoot() {
        // With an app as tree root, the lookup filter lists that app's extension and then the app
        // itself.
        Map<String, Object> app = run("limitschemeplugin", "{params:{treeRootNodeId:'app1'}," + SEED
            + ",actions:[{do:'f7Select',key:'entitynumber',sourceMethod:'setItemByNumber'}]}");
        assertEquals("bizappid in [app1ext, app1]", at(app, "view.controls.entitynumber.f7.filters[0]"));
        Map<String, Object> cloud = run("limitschemeplugin", "{params:{treeRootNodeId:'cloud1'}," + SEED
            + ",actions:[{do:'f7Select',key:'entitynumber',sourceMethod:'setItemByNumber'},"
            + "{do:'f7Select',key:'entitynumber',sourceMethod:'click'}]}");
        // With a cloud root, a click-opened picker receives the root as a parameter and gets no
        // filter.
        assertEquals("cloud1", at(cloud, "view.controls.entitynumber.f7.params.treeRootNodeId"));
        assertEquals(0, ((List<?>) at(cloud, "view.controls.entitynumber.f7.filters")).size());
        Map<String, Object> lookup = run("limitschemeplugin", "{params:{treeRootNodeId:'cloud1'}," + SEED
            + ",actions:[{do:'f7Select',key:'entitynumber',sourceMethod:'setItemByNumber'}]}");
        // A lookup by number under cloud1 filters to its three apps; app3 of cloud2 is left out.
        assertEquals("bizappid in [app1, app1ext, app2]", at(lookup, "view.controls.entitynumber.f7.filters[0]"));
        // Without a tree root, no filter is applied.
        Map<String, Object> none = run("limitschemeplugin", "{" + SEED
            + ",actions:[{do:'f7Select',key:'entitynumber',sourceMethod:'setItemByNumber'}]}");
        assertEquals(0, ((List<?>) at(none, "view.controls.entitynumber.f7.filters")).size());
    }
}
