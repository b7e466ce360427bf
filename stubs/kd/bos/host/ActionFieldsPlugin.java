// Stand-in of the platform's plug-in of the fields-or-controls settings page of a form-rule action (a form outside the
// repo binds a subclass of the repo's BaseTreeFormPlugin); it adds nothing to the base.
package kd.bos.host;

import kd.bos.designer.property.formruleactiontypes.BaseTreeFormPlugin;

public class ActionFieldsPlugin extends BaseTreeFormPlugin {
}
