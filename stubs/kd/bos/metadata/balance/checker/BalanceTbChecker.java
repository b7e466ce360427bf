// Stand-in of the platform's balance-model checker: the balance tables it checks are not kept by the stand-in, so it
// finds nothing to report.
package kd.bos.metadata.balance.checker;

import kd.bos.metadata.entity.EntityMetadata;

public class BalanceTbChecker {
    private final EntityMetadata entityMetadata;

    public BalanceTbChecker(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void checkMetadata() {
    }
}
