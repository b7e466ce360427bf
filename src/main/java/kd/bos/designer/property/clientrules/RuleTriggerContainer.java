/*
 * Where a client rule is triggered: on a list, on a card, or on a bill list. Editors compare the
 * "triggerContainer" custom parameter with the constant names, and pass the constants themselves
 * as "fromTag".
 */
package kd.bos.designer.property.clientrules;

public enum RuleTriggerContainer {
    List, Card, BillList
}
