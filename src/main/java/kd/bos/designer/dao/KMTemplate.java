/*
 * Template of KMModel forms, which the designer treats as PC-only bills: the bill form template.
 */
package kd.bos.designer.dao;

public class KMTemplate extends BillFormTemplate {
    public KMTemplate(String modelType) {
        super(modelType);
    }
}
