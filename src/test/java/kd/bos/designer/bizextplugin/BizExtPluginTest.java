/*
 * Exercises plug-in records bos_bizextplugin and their list bizextpluginlist, plus export and
 * import on both the plug-in list and the case list. Each test drives run scripts and reads the
 * results with at. PLUGINS seeds four records over two developers with enable values 1, blank, 0
 * and missing, so the list tests can see how each value is shown and filtered. pluginList merges
 * extra settings after currentIsv, and column pulls one field from every list row in order.
 * Exported files are read back from the run's tempFiles with fastjson and checked by row and
 * column.
 */
package kd.bos.designer.bizextplugin;

import static example.Run.at;
import static example.Run.run;
import static example.Run.exampleScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** Plug-in records and their lists, export and import. */
class BizExtPluginTest {
    /**
     * Records 41 and 42 belong to isv1, and 43 and 44 belong to isv2. Record 42 has enable set to
     * a single space, and 44 has neither enable nor classname.
     */
    static final String PLUGINS = "bos_bizextplugin:[{id:41,billno:'P041',isv:'isv1',enable:'1',classname:'isv1.A'},"
        + "{id:42,billno:'P042',isv:'isv1',enable:' ',classname:'isv1.B'},{id:43,billno:'P043',isv:'isv2',enable:'0'},"
        + "{id:44,billno:'P044',isv:'isv2'}]";

    /**
     * settings is spliced straight after currentIsv:'isv1', so callers pass it with a leading
     * comma, as in ',disableJavaPlugin:true', or as an empty string. actions goes raw into the
     * array.
     */
    static Map<String, Object> pluginList(String settings, String actions) {
        return run("bizextpluginlist", "{seed:{settings:{currentIsv:'isv1'" + settings + "},data:{" + PLUGINS + "}},actions:["
            + actions + "]}");
    }

    /**
     * The cast is unchecked because at returns the rows untyped. toList keeps row order, so the
     * expected lists compare position by position.
     */
    @SuppressWarnings("unchecked")
    static List<Object> column(Map<String, Object> out, String field) {
        return ((List<Map<String, Object>>) at(out, "view.list.rows")).stream().map(r -> r.get(field)).toList();
    }

    @Test
    void pluginRecordDefaultsItsTypeStampsItsVersionAndLogsEnableAndDisable() {
        // plugin-record.json saves a record with its remark and then runs enable and disable.
        // opLog[0] is the enable entry and opLog[1] the disable one, each joining bill number P041
        // with the result text, and the saved row ends with enable 0.
        Map<String, Object> out = run("bos_bizextplugin", exampleScript("plugin-record.json"));
        assertEquals("0", at(out, "view.model.plugintype"));
        assertEquals((Object) 1714557600000L, at(out, "view.model.version"));
        assertEquals("checks the amount", at(out, "saved.bos_bizextplugin[0].remark"));
        assertEquals("0", at(out, "saved.bos_bizextplugin[0].enable"));
        assertEquals("P041，启用成功", at(out, "services.opLog[0].opDesc"));
        assertEquals("启用", at(out, "services.opLog[0].opName"));
        assertEquals("disable", at(out, "services.opLog[1].opKey"));
        assertEquals("P041，禁用成功", at(out, "services.opLog[1].opDesc"));
        // A bare seed opens a new record, which takes its isv from currentIsv.
        Map<String, Object> created = run("bos_bizextplugin", "{seed:{settings:{currentIsv:'isv1'}}}");
        assertEquals("isv1", at(created, "view.model.isv"));
    }

    @Test
    void loadedPluginWithATypeStaysUnchanged() {
        // A loaded record with plugintype 2 keeps it. The enable here leaves no services entry at
        // all, so no log is written.
        Map<String, Object> out = run("bos_bizextplugin", "{pkId:41,seed:{data:{bos_bizextplugin:[{id:41,plugintype:'2'}]}},"
            + "actions:[{do:'operation',key:'enable'}]}");
        assertEquals("2", at(out, "view.model.plugintype"));
        assertNull(at(out, "services"));
    }

    @Test
    void pluginListShowsBlankEnableAsEnabledAndWidensTheEnableFilter() {
        // Two enable conditions are passed: = 1 and IN ['0']. Rows 41, 42 and 44 come back, all
        // shown as 1, so blank and missing enable count as enabled. The only remaining filter is =
        // 1, widened with is-null and blank alternatives.
        Map<String, Object> out = pluginList("", "{do:'listFilter',filters:[['enable','=','1'],['enable','IN',['0']]]}");
        assertEquals(List.of(41L, 42L, 44L), column(out, "id"));
        assertEquals(List.of("1", "1", "1"), column(out, "enable"));
        assertEquals(List.of("enable = 1 or (enable is null ) or (enable =  )"), at(out, "view.list.filters"));
        // A lone lowercase in filter on 0 keeps only record 43, so the widening applies to the
        // equals-1 case.
        Map<String, Object> in = pluginList("", "{do:'listFilter',filters:[['enable','in',['0']]]}");
        assertEquals(List.of(43L), column(in, "id"));
    }

    @Test
    void pluginListOperationsClearTheBindingCacheAndLogEveryBillNumber() {
        // plugin-list.json disables 41 and 42 together and then enables 44. Each operation clears
        // the bos_bizextpluginbind cache once and logs its bill numbers as one bracketed list.
        Map<String, Object> out = run("bizextpluginlist", exampleScript("plugin-list.json"));
        assertEquals(List.of("bos_bizextpluginbind", "bos_bizextpluginbind"), at(out, "services.entityCacheCleared"));
        assertEquals("[P041, P042]，禁用成功", at(out, "services.opLog[0].opDesc"));
        assertEquals("[P044]，启用成功", at(out, "services.opLog[1].opDesc"));
        assertEquals(List.of("0", "0", "0", "1"), column(out, "enable"));
    }

    @Test
    void newAndCopyAreRefusedWhileJavaPluginsAreDisabled() {
        // With disableJavaPlugin on, new is cancelled. After row 0 is selected, copy is cancelled
        // too, and messages[1] is the copy refusal. The refresh at the end reaches no service.
        Map<String, Object> out = pluginList(",disableJavaPlugin:true", "{do:'operation',key:'new'},{do:'selectListRows',rows:[0]},"
            + "{do:'operation',key:'copy'},{do:'operation',key:'refresh'}");
        assertEquals(true, at(out, "view.operations[0].cancelled"));
        assertEquals(true, at(out, "view.operations[1].cancelled"));
        assertEquals("BizExtPluginList_0", at(out, "view.messages[1].text"));
        assertNull(at(out, "services"));
        // Without the flag, new opens the record form carrying isv1.
        Map<String, Object> allowed = pluginList("", "{do:'operation',key:'new'}");
        assertEquals("isv1", at(allowed, "view.shownForms[0].view.model.isv"));
    }

    @Test
    void selectedCasesAreExportedToATempFileWithTheirLanguages() {
        // export-import.json first exports with no case selected, which shows the prompt, and then
        // exports a selection. The download URL goes to the client, and the temp file id is cached
        // with entity, app and a 7200-second ttl.
        Map<String, Object> out = run("bizextcaselist", exampleScript("export-import.json"));
        assertEquals("请选择需要导出的业务扩展场景。", at(out, "view.messages[0].text"));
        String url = "http://localhost:8080/app/tempfile/download.do?id=extc-1";
        assertEquals(List.of(url), at(out, "view.clientCalls[0].args"));
        assertEquals("导出成功。", at(out, "view.messages[1].text"));
        assertEquals("{\"entityNum\":\"bos_bizextcase\",\"appId\":\"bos\"}", at(out, "services.distributeCache.TempFileCheckId:extc-1"));
        assertEquals(7200, (int) at(out, "services.distributeCache.TempFileCheckId:extc-1#ttl"));
        // The exported file carries the case rows under rows, with columns such as FNumber and
        // FInterfaceType, and their translations under langRows with FName and FLocaleId.
        JSONObject file = JSON.parseObject(at(out, "services.tempFiles.extc-1"));
        assertEquals("C051", file.getJSONArray("rows").getJSONObject(0).getString("FNumber"));
        assertEquals("E", file.getJSONArray("rows").getJSONObject(1).getString("FInterfaceType"));
        assertEquals("Before save", file.getJSONArray("langRows").getJSONObject(0).getString("FName"));
        assertEquals("en_US", file.getJSONArray("langRows").getJSONObject(0).getString("FLocaleId"));
    }

    @Test
    void importedFileRestoresADeletedCaseAndPublishesAllCases() {
        // The same script then imports. The modal botp_importfile form opens with callback
        // btnimport, and afterwards the list holds 52 then 51, both published to the data lake
        // after the case cache is cleared.
        Map<String, Object> out = run("bizextcaselist", exampleScript("export-import.json"));
        assertEquals("botp_importfile", at(out, "view.shownForms[0].formId"));
        assertEquals("Modal", at(out, "view.shownForms[0].showType"));
        assertEquals("导入文件", at(out, "view.shownForms[0].caption"));
        assertEquals("btnimport", at(out, "view.shownForms[0].callBack"));
        assertEquals("导入成功。", at(out, "view.messages[2].text"));
        assertEquals("[52, 51]", column(out, "id").toString());
        // Imported row 51 keeps its TypeScript sample in tssample_tag as JSON.
        assertEquals("{\"text_ts\":\"class A {}\"}", at(out, "view.list.rows[1].tssample_tag"));
        assertEquals(List.of("bos_bizextcase"), at(out, "services.entityCacheCleared"));
        assertEquals("[52, 51]", at(out, "services.dataLake[0].ids").toString());
    }

    @Test
    void exportAndImportReportTheirErrors() {
        // Exporting with no plug-in selected only shows a message.
        Map<String, Object> none = pluginList("", "{do:'operation',key:'exportxml'}");
        assertEquals("请选择需要导出的业务扩展插件。", at(none, "view.messages[0].text"));
        // The child returns two URLs joined by a semicolon. The first names extp-1, the file this
        // run's export wrote. The second names no stored file, so import shows an error with that
        // URL and nothing is published.
        Map<String, Object> out = pluginList("", "{do:'selectListRows',rows:[0]},{do:'operation',key:'exportxml'},"
            + "{do:'operation',key:'importxml'},{do:'returnFromChild',form:'botp_importfile',"
            + "data:'http://localhost:8080/app/tempfile/download.do?id=extp-1;http://localhost/download.do?id=extc-9'}");
        JSONObject file = JSON.parseObject(at(out, "services.tempFiles.extp-1"));
        assertEquals("isv1.A", file.getJSONArray("rows").getJSONObject(0).getString("FClassName"));
        Map<String, Object> error = at(out, "view.messages[1]");
        assertEquals("error", error.get("type"));
        assertEquals("no file http://localhost/download.do?id=extc-9", error.get("text"));
        assertNull(at(out, "services.dataLake"));
    }
}
