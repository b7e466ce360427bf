// Stand-in of the platform's element that lies in an entity: the entity tree nodes it gives a list designer.
package kd.bos.metadata.entity;

import java.util.List;
import java.util.Map;

public interface IChildElement {
    List<Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level, boolean isIncludeEntry);
}
