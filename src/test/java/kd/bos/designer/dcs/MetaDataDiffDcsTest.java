/*
 * Drives the diff form in DCS mode, either opened from the app detail page's pull item or run
 * directly with parameters from diffParams. The tests check which buttons show, the confirm texts,
 * what is deployed locally or written to the repository entry, and the data returned to the
 * caller. The repository copy of the form is named Order 2, so it differs from the local form,
 * which is named Order.
 */
package kd.bos.designer.dcs;

import static example.Run.at;
import static example.Run.run;
import static kd.bos.designer.dcs.DcsSeeds.dcs;
import static kd.bos.designer.dcs.DcsSeeds.dym;
import static kd.bos.designer.dcs.DcsSeeds.entry;
import static kd.bos.designer.dcs.DcsSeeds.script;
import static kd.bos.designer.dcs.DcsSeeds.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The diff view in DCS mode: the DCS pull runs through it into a local deploy, and the designer's push. */
class MetaDataDiffDcsTest {
    /**
     * Version 2, so a successful push shows as version 3.
     */
    private static final String ORDER = "{metaType:'meta',number:'myapp_order',id:'f1',cloudNumber:'mycloud',appNumber:'myapp',version:2}";

    private static JSONObject repository() {
        return entry(seed(), ORDER, dym("f1", "myapp_order", "Order 2"));
    }

    @Test
    void thePullOfAPageDeploysTheRepositoryVersionThroughTheDiffView() {
        // Selects the form row, opens the diff through the pull item and clicks pull inside it.
        Map<String, Object> out = run("bos_cdp_appdetail", script(repository(), "params:{appid:'ap1'},actions:[{do:'rowClick',"
            + "key:'entryentity',row:0},{do:'itemClick',key:'toolbarap',item:'dcspull'},{do:'click',form:'bos_devp_metadatadiff',key:'pull'}]"));
        Map<String, Object> diff = at(out, "view.shownForms[0].view");
        // Only pull is visible, because the diff was opened for a pull.
        assertEquals(List.of(true, false, false, false), List.of(at(diff, "visible.pull"), at(diff, "visible.push"),
            at(diff, "visible.wizardap"), at(diff, "visible.buttonap")));
        assertEquals("Order 2", at(diff, "cache.name"));
        // The caller gets back the form's id and number and the app number.
        assertEquals(Map.of("success", true, "formId", "f1", "formNumber", "myapp_order", "appNumber", "myapp"),
            JSON.parseObject((String) at(diff, "returnData")));
        assertEquals("拉取成功", at(out, "view.messages[0].text"));
        // Form f1 is saved locally, and the row's diff flag clears once the pull has deployed.
        assertEquals(List.of("form:f1"), at(out, "savedMetadata"));
        assertEquals(false, at(out, "view.model.entryentity[0].dcsdiff"));
    }

    private static String diffParams(String extra) {
        // extra is spliced into the JSON text after a comma, so it must be one or more key:value
        // pairs.
        JSONObject p = JSON.parseObject("{mode:'dcs',itemId:'f1',formNumber:'myapp_order',appNumber:'myapp',cloudNumber:'mycloud',"
            + "secondConfirm:'true'," + extra + "}");
        // The latest dym names the form Order and the base dym names it Order 3.
        p.put("lastDym", "{\"formmeta\":{\"_Type_\":\"FormMetadata\",\"Id\":\"f1\",\"Key\":\"myapp_order\",\"Name\":\"Order\"}}");
        p.put("baseDym", "{\"formmeta\":{\"_Type_\":\"FormMetadata\",\"Id\":\"f1\",\"Key\":\"myapp_order\",\"Name\":\"Order 3\"}}");
        // Wraps the base dym as the single file myapp_order.dym.
        p.put("baseDymTotal", "[{\"fileName\":\"myapp_order.dym\",\"fileContent\":" + p.getString("baseDym") + "}]");
        return "params:" + p.toJSONString();
    }

    @Test
    void aSecondConfirmGuardsThePullAndAnotherDevelopersCheckOutRefusesIt() {
        // Cancelling the confirm closes the view and saves nothing.
        Map<String, Object> cancelled = run("bos_devp_metadatadiff", script(repository(), diffParams("operateBtn:'pull'")
            + ",actions:[{do:'click',key:'pull'},{do:'answerConfirm',result:'Cancel'}]"));
        assertEquals("确定将拉取仓库元数据覆盖数据中心？\r\n数据中心将被覆盖为当前仓库元数据版本", at(cancelled, "view.messages[0].text"));
        assertEquals(true, at(cancelled, "view.closed"));
        assertEquals(List.of(), at(cancelled, "savedMetadata"));
        JSONObject held = repository();
        // dev2 holds the check-out, so the Yes answer is refused with the holder's message and the
        // view stays open.
        dcs(held).getJSONArray("checkouts").add(JSON.parseObject("{metaType:'meta',number:'myapp_order',gitEmail:'dev2@x.com',dcsName:'Dev Two'}"));
        Map<String, Object> refused = run("bos_devp_metadatadiff", script(held, diffParams("operateBtn:'pull'")
            + ",actions:[{do:'click',key:'pull'},{do:'answerConfirm',result:'Yes'}]"));
        assertEquals("对象已被开发者Dev Two（dev2@x.com）签出。", at(refused, "view.messages[1].text"));
        assertEquals(false, at(refused, "view.closed"));
    }

    @Test
    void aPushChecksTheWholeRepositoryContentInAndReturnsTheResult() {
        JSONObject seed = repository();
        // The logged-in dev1 holds the check-out, so the push goes ahead after OK.
        dcs(seed).getJSONArray("checkouts").add(JSON.parseObject("{metaType:'meta',number:'myapp_order',gitEmail:'dev1@x.com',dcsName:'Dev One'}"));
        Map<String, Object> out = run("bos_devp_metadatadiff", script(seed, diffParams("operateBtn:'push',hideCancel:'true'")
            + ",actions:[{do:'click',key:'push'},{do:'answerConfirm',result:'OK'}]"));
        // Only push is visible, and hideCancel hides the button bar.
        assertEquals(List.of(false, true, false), List.of(at(out, "view.visible.pull"), at(out, "view.visible.push"),
            at(out, "view.visible.buttonap")));
        assertEquals("确定将当前数据中心版本推送至仓库吗？\r\n仓库元数据将被覆盖为当前数据中心版本", at(out, "view.messages[0].text"));
        assertEquals("OKCancel", at(out, "view.messages[0].options"));
        assertEquals(true, JSON.parseObject((String) at(out, "view.returnData")).get("success"));
        // The push rewrites the entry with the single dym from baseDymTotal and raises its version
        // from 2 to 3.
        assertEquals(3L, ((Number) at(out, "dcs.entries[0].version")).longValue());
        assertEquals(List.of("myapp_order.dym"), at(out, "dcs.entries[0].files"));
    }
}
