/*
 * Template of audit-trail (log) bills; a log bill keeps a database route it already has: the bill form template.
 */
package kd.bos.designer.dao;

public class LogBillFormTemplate extends BillFormTemplate {
    public LogBillFormTemplate(String modelType) {
        super(modelType);
    }
}
