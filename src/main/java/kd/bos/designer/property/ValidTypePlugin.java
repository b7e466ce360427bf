/*
 * Lets the user pick one validation type: afterCreateNewData lists the types filtered by app,
 * entity and operation type. When the operation's type is form-validate, only types that apply to
 * forms are listed. OK or a double click on a row returns that row's RuleType and Name to the
 * parent and closes the view.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.validation.ValidationType;
import kd.bos.metadata.entity.validation.ValidationTypes;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

public class ValidTypePlugin extends AbstractFormPlugin implements RowClickEventListener {

	private final static String ENTRY_KEY = "EntryEntity";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { "btnok" });
		EntryGrid demo = (EntryGrid) this.getControl(ENTRY_KEY);
		demo.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		String appNumber = (String) this.getView().getFormShowParameter().getCustomParam("appnumber");
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String opType = (String) this.getView().getFormShowParameter().getCustomParam("optype");
		// The operation is passed as a JSON object whose "OperationType" gives the type id;
		// without it the id stays "".
		JSONObject op = (JSONObject) this.getView().getFormShowParameter().getCustomParam("op");
		String operationType = "";
		if(op != null)
			operationType = (String)op.get("OperationType");
		OperationType oType = this.loadOpType(operationType);
		// A null operation type is treated as not form-validate, so every filtered type is listed.
		boolean formValidate = oType == null ? false : oType.isFormValidate();
		ValidationTypes types = this.loadValidationTypes(appNumber, entityNumber , opType);
		// With no types the grid stays empty.
		if(types.getTypes().isEmpty())
			return;
		IDataModel model = this.getModel();
		if(!formValidate) {
			// All rows are created in one batch and then filled by index.
			model.batchCreateNewEntryRow(ENTRY_KEY, types.getTypes().size());
			int i = 0;
			for (ValidationType type : types.getTypes()) {
				model.setValue("FRuleType", type.getId(), i);
				model.setValue("FName", type.getName(), i);
				model.setValue("desc", type.getDesc(), i);
				i++;
			}
		}else {
			int row = 0;
			for (ValidationType type : types.getTypes()) {
				if(type.isApplyForm()) {
					// Rows are added one at a time, and the index counts only the listed types.
					// For example, with types A (applies), B (does not) and C (applies), the rows
					// are 0 = A and 1 = C.
					model.batchCreateNewEntryRow(ENTRY_KEY, 1);
					model.setValue("FRuleType", type.getId(), row);
					model.setValue("FName", type.getName(), row);
					model.setValue("desc", type.getDesc(), row);
					row++;
				}
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equalsIgnoreCase("btnok"))
			this.returnData();
	}

	/**
	 * Returns nothing and leaves the view open when no row has focus.
	 */
	private void returnData() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
		int rowKey = grid.getEntryState().getFocusRow();
		if (rowKey >= 0) {
			Map<String, Object> rule = new HashMap<String, Object>();
			IDataModel model = this.getModel();
			rule.put("RuleType", model.getValue("FRuleType", rowKey));
			rule.put("Name", model.getValue("FName", rowKey));
			this.getView().returnDataToParent(rule);
			this.getView().close();
		}
	}

	@Override
	public void entryRowClick(RowClickEvent event) {

	}

	public void entryRowDoubleClick(RowClickEvent evt) {
		// Only double clicks coming from the rule grid return a selection.
		if (ENTRY_KEY.equalsIgnoreCase(((Control) evt.getSource()).getKey()))
			this.returnData();
	}

	/**
	 * Looks up the operation type by id among the types of the current service app; the caller
	 * treats a null result as not form-validate.
	 */
	private OperationType loadOpType(String opTypeId) {
		PropertyEditHelper editHelper = new PropertyEditHelper();

		String serviceAppId = editHelper.getServiceAppId(this.getView());
		OperationTypes opTypes = DMElementTypeServiceHelper.loadOperationTypes(serviceAppId);
		return opTypes.get(opTypeId);
	}

	private ValidationTypes loadValidationTypes(String appNumber, String entityNumber, String opType) {
		PropertyEditHelper editHelper = new PropertyEditHelper();

		String serviceAppId = editHelper.getServiceAppId(this.getView());
		ValidationTypes validationTypes = DMElementTypeServiceHelper.loadValidationTypes(serviceAppId);
		// Narrows the service app's validation types to those matching the given app, entity and
		// operation type.
		return validationTypes.filter(appNumber, entityNumber, opType);
	}
}
