// Stand-in of the platform's base of default-value parameter editors: the host gives the stored parameter and asks
// for the edited one.
package kd.bos.metadata.entity.fielddefvalue;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractDefValueParamPlugIn extends AbstractFormPlugin {
    protected abstract void showParameter(String funcParameter);

    public abstract String returnParameter();
}
