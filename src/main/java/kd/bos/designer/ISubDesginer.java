/*
 * Functional contract returning data from a sub-designer: implementers supply the FormDesigner
 * overload, while the map-context overload returns null unless overridden.
 */
package kd.bos.designer;

import java.util.Map;

import kd.bos.form.control.FormDesigner;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@FunctionalInterface
public interface ISubDesginer {

	public Object getReturnData(FormDesigner formDesigner, Map<String,Object> shouParameter);
	
	public default Object getReturnData(Map<String,Object> mapContext, Map<String,Object> shouParameter) {
		return null;
	}
	

}
