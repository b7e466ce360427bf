// Stand-in of the platform's bill reference field: its tree nodes.
package kd.bos.metadata.entity.businessfield;

import java.util.List;
import java.util.Map;

public interface IRefBillField {
    List<Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level);
}
