// Stand-in of the platform's print engine: templates are the bos_printtpl rows of the business-data store
// {id, number, createorg}; a preview is a URL of this machine's print service; template saves are recorded
// (the output's services.printTemplateSaves).
package kd.bos.print;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class PrintTemplateService {
    /** The organization that created the template, 0 when it has none recorded. */
    public static long getCreateOrgId(String tplId) {
        DynamicObject tpl = tplId == null ? null : Host.data().load("bos_printtpl", tplId);
        Object org = tpl == null || !tpl.containsProperty("createorg") ? null : tpl.get("createorg");
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        return org == null || "".equals(org) ? 0L : Long.parseLong(String.valueOf(org));
    }

    /** The current organization of the request. */
    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The URL of a preview of the template (by number) printing the form, or "" when there is no such template. */
    public static String preview(String pageId, String formNumber, String printKey) {
        List<DynamicObject> tpls = Host.data().query("bos_printtpl", new QFilter("number", "=", printKey));
        if (printKey == null || tpls.isEmpty()) {
            return "";
        }
        return UrlService.getDomainContextUrl() + "print/preview?pageId=" + pageId + "&formId=" + formNumber + "&tplId="
            + tpls.get(0).getPkValue();
    }

    /** Records a save step ("before" or "after") of a template's design content. */
    public static void recordSave(String step, Map<String, Object> content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("step", step);
        m.put("id", content == null ? null : content.get("id"));
        Host.serviceList("printTemplateSaves").add(m);
    }
}
