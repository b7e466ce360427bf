// Stand-in of the platform's unaudit parameter.
package kd.bos.metadata.entity.operation;

public class UnAuditParameter extends AuditParameter {
}
