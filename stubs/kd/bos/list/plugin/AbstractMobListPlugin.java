// Stand-in of the platform's mobile list plug-in base.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractMobListPlugin extends AbstractFormPlugin {
}
