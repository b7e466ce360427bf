/*
 * Publishes a light extension: the designer content is saved as live metadata (without the
 * developer check of the normal save), and on success the extension's t_meta_bizobj_ext row is
 * marked published (status '3') and its cache cleared.
 */
package kd.bos.designer.bizobjext;

import java.util.Map;

import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.AbstractMetadata;

public class ExtDeployDesignerData extends DesignerData {

    @Override
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        Map<String, Object> result = super.save(content, oldContent);
        if (Boolean.TRUE.equals(result.get("success"))) {
            Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
            DesignerDataUtil.updatePublishStatus((String) formMeta.get("Id"));
        }
        return result;
    }

    @Override
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        return null;
    }
}
