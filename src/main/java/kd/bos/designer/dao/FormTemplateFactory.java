/*
 * Maps a model type name to the form template that builds its default form metadata.
 * createTemplate only delegates to doCreateTemplate, which tests the name against a fixed list in
 * order. Each call returns a new template, and any unlisted name, such as FooModel, falls back to
 * the dynamic form template.
 */
package kd.bos.designer.dao;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormTemplateFactory {
	public static IFormTemplate createTemplate(String modelType) {
		return doCreateTemplate(modelType);
	}

	public static IFormTemplate doCreateTemplate(String modelType) {
		// modelType must not be null, because this first equals call on it would throw.
		if (modelType.equals("DynamicFormModel")) {
			return new DynamicFormTemplate(modelType);
		}
		if (modelType.equals("CardModel")) {
			return new CardTemplate(modelType);
		}
		if (modelType.equals("BillFormModel")) {
			return new BillFormTemplate(modelType);
		}
		if (modelType.equals("BaseFormModel")) {
			return new BaseFormTemplate(modelType);
		}
		if (modelType.equals("KMModel")) {
			return new KMTemplate(modelType);
		}
		if (modelType.equals("MobileBillFormModel")) {
			return new MobBillFormTemplate(modelType);
		}
		if (modelType.equals("MobileFormModel")) {
			return new MobileFormTemplate(modelType);
		}
		if (modelType.equals("CarEntryMenuModel")) {
			// CarEntryMenuModel shares the mobile form template.
			return new MobileFormTemplate(modelType);
		}
		if (modelType.equals("WidgetFormModel")) {
			return new WidgetFormTemplate(modelType);
		}
		if (modelType.equals("MobileListModel")) {
			return new MobListFormTemplate(modelType);
		}
		if (modelType.equals("QueryListModel")) {
			return new QueryListTemplate(modelType);
		}
		if (modelType.equals("PrintModel")) {
			return new PrintFormTemplate(modelType);
		}
		// The exact ParameterFormModel_public test must come before the prefix test below, or that
		// name would match the prefix and get the plain parameter template; any other name
		// starting with ParameterFormModel, such as ParameterFormModel_x, gets
		// ParameterFormTemplate.
		if (modelType.equals("ParameterFormModel_public")) {
			return new PublicParameterFormTemplate(modelType);
		}
		if (modelType.startsWith("ParameterFormModel")) {
			return new ParameterFormTemplate(modelType);
		}
		// MobUserGuideFormModel does not start with UserGuideFormModel, so these two prefix tests
		// never overlap.
		if (modelType.startsWith("UserGuideFormModel")) {
			return new UserGuideFormTemplate(modelType);
		}
		if (modelType.startsWith("MobUserGuideFormModel")) {
			return new MobUserGuideFormTemplate(modelType);
		}
		if (modelType.equals("ReportFormModel")) {
			return new ReportFormTemplate(modelType);
		}
		if (modelType.equals("BalanceModel")) {
			return new BalanceModelTemplate(modelType);
		}
		if (modelType.equals("LogBillFormModel")) {
			return new LogBillFormTemplate(modelType);
		}
		if (modelType.equals("ReportQueryListModel")) {
			return new ReportQueryListTemplate(modelType);
		}
		//宽表
		if("WideTableBillFormModel".equals(modelType)){
			return new WideBillFormTemplate(modelType);
		}
		if("WideTableBaseFormModel".equals(modelType)){
			return new WideBaseFormTemplate(modelType);
		}
		return new DynamicFormTemplate(modelType);
	}
}
