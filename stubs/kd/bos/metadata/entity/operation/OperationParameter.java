// Stand-in of the platform's base of operation parameters.
package kd.bos.metadata.entity.operation;

public abstract class OperationParameter {
}
