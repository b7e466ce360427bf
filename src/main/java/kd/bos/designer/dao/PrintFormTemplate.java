/*
 * Template of print templates. Besides the common blank form and entity it gives the blank print
 * metadata, which is no form: a new id, the print model type and no items.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public class PrintFormTemplate extends AbstractFormTemplate {
    public PrintFormTemplate(String modelType) {
        super(modelType);
    }

    public PrintMetadata getPrintMetadata() {
        PrintMetadata print = new PrintMetadata();
        print.setId(DBServiceHelper.genStringId());
        print.setModelType(modelType);
        return print;
    }
}
