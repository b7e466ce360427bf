// Stand-in of the platform's list plug-in base: a form plug-in that also hears the list's events.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin, kd.bos.list.events.ListRowClickListener {
}
