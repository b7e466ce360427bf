// Stand-in of the platform's balance-model checker: a balance entity needs its main table.
package kd.bos.metadata.balance.checker;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;

public class BalanceTbChecker {
    private final EntityMetadata entityMetadata;

    public BalanceTbChecker(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void checkMetadata() {
        if (entityMetadata.getRootEntity() != null && entityMetadata.getRootEntity().getTableName() == null) {
            ErrorInfo e = new ErrorInfo();
            e.setItemId(entityMetadata.getId());
            e.setPropertyName("TableName");
            e.setType("entity");
            e.setLevel(2);
            e.setError("balance table name is empty.");
            entityMetadata.addError(e);
        }
    }
}
