/*
 * Template for wide-table base forms that keeps the wide bill form resource but supplies
 * /WideTableBaseEntity.xml as its entity resource path.
 */
package kd.bos.designer.dao;

public class WideBaseFormTemplate extends WideBillFormTemplate{
	private static final String FORM_RESOURCE = "/BillForm.xml";
	private static final String ENTITY_RESOURCE = "/WideTableBaseEntity.xml";

	public WideBaseFormTemplate(String modelType) {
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
