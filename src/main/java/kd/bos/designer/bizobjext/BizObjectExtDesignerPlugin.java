/*
 * Runs the designer form for light extensions, switching it by the "bizext" custom parameter
 * between test buttons and the normal save and preview buttons. When new data is created for an
 * extension form, test mode is started for the extension id. It is ended after data binding, so
 * test mode covers creating and binding the form's data. Clicking "testpreview" opens a modal
 * preview built from the page-cached designer type and preview language, or shows a tip when the
 * environment check fails.
 */
package kd.bos.designer.bizobjext;

import java.util.EventObject;

import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.extensible.BizObjExtPreviewService;

public class BizObjectExtDesignerPlugin extends AbstractFormPlugin {

	/**
	 * Page-cache keys whose values are passed to the preview as the designer type and the preview
	 * language.
	 */
	private static final String DESIGNER = "designer";
	private static final String PREVIEWLANG = "preview_lang";
	private static final Log LOG = LogFactory.getLog(BizObjectExtDesignerPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 绑定事件
		this.addClickListeners(new String[] { "testpreview" });
	}
	 
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		if (isBizObjExt()) {
			// Test mode starts with the extension id taken from the "id" custom parameter.
			BizObjExtPreviewService.startTestMode((String)this.getView().getFormShowParameter().getCustomParam("id"));
		}
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		if (isBizObjExt()) {
			// Extension forms show the test preview, test save and test deploy buttons and hide
			// save, preview and btnxml; all other forms get the reverse.
			this.getView().setVisible(Boolean.TRUE, new String[] { "testpreview", "testsave", "testdeploy" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "save", "preview" ,"btnxml"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "testpreview", "testsave", "testdeploy" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "save", "preview","btnxml" });
		}

		// Runs for every form, not only extension forms, so test mode never outlives binding.
		BizObjExtPreviewService.endTestMode();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Button btn = (Button) evt.getSource();
		if (btn.getKey().equals("testpreview")) {
			try {
				if(EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()){
						FormShowParameter testViewShowParameter = DesignerDataUtil.createTestViewShowParameter((String) this.getView().getFormShowParameter().getCustomParam("id"),
								(String)this.getView().getPageCache().get(DESIGNER),(String)this.getView().getPageCache().get(PREVIEWLANG));
						this.getView().showForm(testViewShowParameter);
				}else {
					this.getView().showErrorNotification(LightExtUtil.getTipsInLightExt());
				}
			} catch (Exception e) {
				// Failures while building or showing the preview are logged at error level and
				// shown to the user.
				LOG.error("light ext testPreview error : ", e);
				this.getView().showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}

	private boolean isBizObjExt() {
		// Comparing from the literal treats a missing parameter as false and avoids a null
		// dereference.
		return "true".equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
	}

}
