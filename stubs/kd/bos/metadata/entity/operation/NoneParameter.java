// Stand-in of the platform's parameter of an operation type without settings.
package kd.bos.metadata.entity.operation;

public class NoneParameter extends OperationParameter {
}
