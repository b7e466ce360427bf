// Stand-in of the platform's form rule types.
package kd.bos.metadata.kflow.enums;

public enum RuleType {
    FormRule, KFlowRule
}
