// Stand-in of the platform's flow operation parameter: the flow reference id.
package kd.bos.metadata.entity.operation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

public class KFlowOpParameter extends OperationParameter {
    private String refId;

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Map<String, Object> createEntityOperateParameter(EntityMetadata entityMetadata) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("refId", refId);
        return map;
    }
}
