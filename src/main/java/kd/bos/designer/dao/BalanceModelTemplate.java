/*
 * Template of balance models, bill-like forms whose entity the balance table check runs on when saved: the bill form template.
 */
package kd.bos.designer.dao;

public class BalanceModelTemplate extends BillFormTemplate {
    public BalanceModelTemplate(String modelType) {
        super(modelType);
    }
}
