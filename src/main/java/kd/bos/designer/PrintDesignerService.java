/*
 * The print-template side of the form designer. FormDesignerPlugin creates it by name and asks it
 * whether a template may be edited, for a template's preview URL, and to take part in a template
 * save. The print work itself is the platform print engine's.
 */
package kd.bos.designer;

import java.util.Map;

import kd.bos.print.PrintTemplateService;
import kd.bos.service.IFormDesignService;

public class PrintDesignerService implements IFormDesignService {

    /**
     * A template may be edited only in the organization that created it; a template without a
     * recorded creating organization may be edited anywhere.
     */
    @Override
    public boolean isCanEditTpl(String tplId) {
        long createOrgId = PrintTemplateService.getCreateOrgId(tplId);
        return createOrgId == 0L || createOrgId == PrintTemplateService.getCurrentOrgId();
    }

    /**
     * The URL of a preview of the template printKey on the form formNumber, or blank when the
     * print engine cannot make one.
     */
    @Override
    public String preview(String pageId, String formNumber, String printKey) {
        try {
            return PrintTemplateService.preview(pageId, formNumber, printKey);
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Override
    public void beforeSave(Map<String, Object> content) {
        PrintTemplateService.recordSave("before", content);
    }

    @Override
    public void afterSave(Map<String, Object> content) {
        PrintTemplateService.recordSave("after", content);
    }
}
