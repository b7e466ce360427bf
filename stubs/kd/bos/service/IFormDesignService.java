// Stand-in of the platform's service a designer hands model-specific work to (print templates).
package kd.bos.service;

import java.util.Map;

public interface IFormDesignService {
    boolean isCanEditTpl(String tplId);

    String preview(String pageId, String formNumber, String printKey);

    void beforeSave(Map<String, Object> content);

    void afterSave(Map<String, Object> content);
}
