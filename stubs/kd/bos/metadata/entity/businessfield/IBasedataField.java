// Stand-in of the platform's base-data field: the referenced entity, the properties it loads, its tree nodes.
package kd.bos.metadata.entity.businessfield;

import java.util.List;
import java.util.Map;

public interface IBasedataField {
    String getBaseEntityId();

    List<String> getRuntimeRefProps();

    List<Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level);
}
