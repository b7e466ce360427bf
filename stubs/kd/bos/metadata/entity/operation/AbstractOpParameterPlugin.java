// Stand-in of the platform's base of operation-parameter form plug-ins: the form checks its values and gives the
// parameter they make.
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpParameterPlugin<T extends OperationParameter> extends AbstractFormPlugin {
    /** Whether the values make a parameter; what is wrong goes into the builder. */
    public abstract boolean check(StringBuilder message);

    public abstract T get();
}
