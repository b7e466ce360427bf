// Stand-in of the platform's business-rule editor contract: the editor's view, its input and its output.
package kd.bos.metadata.entity.rule;

import kd.bos.form.IFormView;
import kd.bos.metadata.exception.CheckResultInfo;

public interface IBizRuleEditor {
    IFormView getView();

    /** The configuration the editor starts from: the custom param "value" its opener passed. */
    default Object getInputConfig() {
        return getView().getFormShowParameter().getCustomParam("value");
    }

    String getOutConfig();

    default boolean checkConfig() {
        return true;
    }

    /** Checks the configuration before the opener takes it: null or a success when it passes. */
    default CheckResultInfo checkConfigAndReturn() {
        return null;
    }
}
