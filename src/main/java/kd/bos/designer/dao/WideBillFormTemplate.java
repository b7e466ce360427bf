/*
 * Template for wide-table bill forms: a bill form template that returns /BillForm.xml and
 * /WideTableBillEntity.xml as its form and entity resource paths.
 */
package kd.bos.designer.dao;

public class WideBillFormTemplate extends BillFormTemplate{

	private static final String FORM_RESOURCE = "/BillForm.xml";
	private static final String ENTITY_RESOURCE = "/WideTableBillEntity.xml";

	public WideBillFormTemplate(String modelType) {
		super(modelType);
	}
	@Override
	protected String getFormResource() {
		return FORM_RESOURCE;
	}

	@Override
	protected String getEntityResource() {
		return ENTITY_RESOURCE;
	}

}
