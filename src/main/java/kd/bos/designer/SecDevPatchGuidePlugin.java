/*
 * Makes four label controls act as links: once registered, a click on any of them opens the same
 * URL, which is read from designer plugin properties each time a click happens.
 */
package kd.bos.designer;

import java.util.EventObject;

import kd.bos.config.DesignerPluginProperty;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SecDevPatchGuidePlugin extends AbstractFormPlugin {
	private static final String Label0 = "label_url0";
	private static final String Label1 = "label_url1";
	private static final String Label2 = "label_url2";
	private static final String Label3 = "label_url3";

	public void registerListener(EventObject e) {
	    super.addClickListeners(new String[] {Label0, Label1,Label2, Label3});
	}
  
    @Override
    public void click(EventObject evt){
      this.getView().openUrl(DesignerPluginProperty.get("kdcloud_url"));
    }
}
