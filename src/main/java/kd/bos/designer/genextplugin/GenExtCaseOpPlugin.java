/*
 * Loads each entity's isv field and registers the developer-ownership validator. The field must be
 * prepared here so the validator can read it.
 */
package kd.bos.designer.genextplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class GenExtCaseOpPlugin extends AbstractOperationServicePlugIn {
	
	protected static final String ISV = "isv";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add(ISV);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new GenExtCaseIsvValidator());
	}
	
	
}
