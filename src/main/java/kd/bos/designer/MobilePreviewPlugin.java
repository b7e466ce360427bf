/*
 * Runs a mobile preview of a designed form or mobile list inside the designer. When the preview
 * form's data is created, it reads the target number and model type from its own custom parameters
 * and opens the matching form in the "fmobilepreview" iframe. It also sets a QR code and a link
 * label for the same target. createOpenUrl builds a mobile.html address from the client context
 * path plus query parameters, and it is used both for the QR code and when the open-url button is
 * clicked. afterBindData swaps the header image for languages other than Chinese.
 */
package kd.bos.designer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.MobileListShowParameter;

/**
 * 页面预览
 */
public class MobilePreviewPlugin extends AbstractFormPlugin implements ClickListener {


    /**
     * Custom-parameter keys read from the incoming show parameter. For bill forms they are
     * forwarded both to the shown form and into the preview URL query.
     */
    private static final String MOBILE_CONFIG_ID="mobileConfigId";

    private static final String BUSINESS_NUMBER="businessNumber";

    private static final String BUSINESS_PK_ID="businessPkId";


    @Override
    public void initialize() {
        // Registers this plugin as the button's click listener, so click below is invoked for
        // btnopenurl.
        Button btn = this.getControl("btnopenurl");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Only the open-url button is handled. The URL is rebuilt on each click from the current
        // custom params, and a blank result (no number, no model type or no client context path)
        // sends no openUrl
        // action.
        if("btnopenurl".equals(btn.getKey())) {
            String url = createOpenUrl();
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            if(StringUtils.isNotBlank(url)) {
                proxy.addAction("openUrl", url);
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {

        // Every language other than simplified or traditional Chinese gets the English image; both
        // Chinese languages keep the image the form already defines.
        if(!(RequestContext.get().getLang() == Lang.zh_CN)
            && !(RequestContext.get().getLang() == Lang.zh_TW)) {
            Image image = this.getControl("imageap");
            image.setUrl("/images/pc/other/designer_platform_en_blue_212_65.png");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        String number = (String)this.getView().getFormShowParameter().getCustomParams().get("number");
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        // Both number and modelType are required; without either, nothing is shown and the QR code
        // and link label stay unset.
        if(number == null || modelType == null) {
            return;
        }
        // Mobile list models open through a MobileListShowParameter keyed by the bill form id;
        // every other model type, including bill forms, goes through the generic branch below.
        if("MobileListModel".equals(modelType)) {
            MobileListShowParameter showParameter = new MobileListShowParameter();
            showParameter.setBillFormId(number);
            showParameter.getOpenStyle().setShowType(ShowType.IFrame);
            showParameter.getOpenStyle().setTargetKey("fmobilepreview");
            showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
            showParameter.setClientParam("preview", true);

            // When the cached mobile list config names its own list form, that form id is set on
            // the parameter; otherwise the parameter keeps its own default form id.
            FormConfig formConfig = FormMetadataCache.getMobListFormConfig(number);
            if (formConfig != null && StringUtils.isNotBlank(formConfig.getListFormId())) {
                showParameter.setFormId(formConfig.getListFormId());
            }

            // The test app id and display language are forwarded only when non-blank, so absent
            // values leave the parameter's defaults untouched.
            String testappid=(String)this.getView().getFormShowParameter().getCustomParam("testappid");
            if(StringUtils.isNotBlank(testappid)) {
                showParameter.setAppId(testappid);
            }
            String lang=(String)this.getView().getFormShowParameter().getCustomParam("formConfigShowLang");
            if(StringUtils.isNotBlank(lang)) {
                showParameter.setCustomParam("formConfigShowLang",lang);
            }

            this.getView().showForm(showParameter);

            // The URL depends only on custom params and the context path, not on the form just
            // shown, so calling it after showForm changes nothing.
            String url = this.createOpenUrl();
            if(StringUtils.isNotBlank(url)) {
                QRCode qrCode = this.getView().getControl("imgqrcode");
                qrCode.setUrl(url);
            }
            Label linkLabel = this.getView().getControl("labellink");
            linkLabel.setText(number);
        }else {
            // The generic branch starts from a params map holding formId, and adds each optional
            // key only when present, so missing keys are not forwarded as nulls.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("formId", number);

            FormShowParameter formShowParameter=this.getView().getFormShowParameter();
            Object mobileConfigId=formShowParameter.getCustomParam(MOBILE_CONFIG_ID);
            Object businessNumber=formShowParameter.getCustomParam(BUSINESS_NUMBER);
            Object businessPkId=formShowParameter.getCustomParam(BUSINESS_PK_ID);
            // The app id and the flags are captured here because formShowParameter is reassigned
            // below; from then on, the original parameter is reached only through
            // getView().getFormShowParameter().
            String bizAppId=formShowParameter.getAppId();
            Object hasRight=formShowParameter.getCustomParam("hasright");
            Object isIgnoreLicense=formShowParameter.getCustomParam("isIgnoreLicense");
            Object scene=formShowParameter.getCustomParam("scene");
            if(mobileConfigId!=null) {
                params.put(MOBILE_CONFIG_ID,mobileConfigId);
            }
            if(businessNumber!=null) {
                params.put(BUSINESS_NUMBER,businessNumber);
            }
            if(businessPkId!=null) {
                params.put(BUSINESS_PK_ID,businessPkId);
            }
            // A fresh show parameter is built from the collected map, then given the same iframe
            // target, parent form and preview client flag as the list branch.
            formShowParameter=FormShowParameter.createFormShowParameter(params);
            formShowParameter.getOpenStyle().setShowType(ShowType.IFrame);
            formShowParameter.getOpenStyle().setTargetKey("fmobilepreview");
            formShowParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
            formShowParameter.setClientParam("preview", true);

            if(StringUtils.isNotBlank(bizAppId)) {
                formShowParameter.setAppId(bizAppId);
            }

            if(StringUtils.isNotBlank(hasRight)) {
                formShowParameter.setHasRight((Boolean) hasRight);
            }

            if(StringUtils.isNotBlank(isIgnoreLicense)) {
                formShowParameter.setCustomParam("isIgnoreLicense", isIgnoreLicense);
            }

            if(StringUtils.isNotBlank(scene)) {
                formShowParameter.setCustomParam("scene", scene);
            }

            formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());

            // The status is copied only when the preview form has one, so the new parameter
            // otherwise keeps its own default.
            if(this.getView().getFormShowParameter().getStatus()!=null) {
                formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            }

            String lang=(String)this.getView().getFormShowParameter().getCustomParam("formConfigShowLang");
            if(StringUtils.isNotBlank(lang)) {
                formShowParameter.setCustomParam("formConfigShowLang",lang);
            }

            this.getView().showForm(formShowParameter);

            String url = this.createOpenUrl();
            if(StringUtils.isNotBlank(url)) {
                QRCode qrCode = this.getView().getControl("imgqrcode");
                qrCode.setUrl(url);
            }
            Label linkLabel = this.getView().getControl("labellink");
            linkLabel.setText(number);

        }

    }

    /**
     * Builds the preview address. For example, with context path P, modelType
     * "MobileBillFormModel", number "demo_bill" and mobileConfigId 12, the result is P +
     * "mobile.html?form=demo_bill&mobileConfigId=12".
     */
    private String createOpenUrl() {

        String number = (String)this.getView().getFormShowParameter().getCustomParams().get("number");
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        String baseUrl = this.getUrl();

        StringBuilder urlBuilder = new StringBuilder();
        if(baseUrl != null) {
            urlBuilder.append(baseUrl);
        }

        // mobileConfigId must be a Long or absent; any other type stored under that key makes this
        // cast throw ClassCastException.
        Long mobileConfig = (Long)this.getView().getFormShowParameter().getCustomParam(MOBILE_CONFIG_ID);
        Object businessNumber = this.getView().getFormShowParameter().getCustomParam(BUSINESS_NUMBER);
        Object businessPkId = this.getView().getFormShowParameter().getCustomParam(BUSINESS_PK_ID);

        // An empty string means "no URL"; both callers check isNotBlank before using the result.
        if(number == null || modelType == null || baseUrl == null) {
            return "";
        }

        urlBuilder.append("?form=");
        switch (modelType) {

            case "MobileListModel":
                // "bos_moblist" is used when no cached list config exists; a cached config's
                // non-blank list form id replaces it.
                String listFormId = "bos_moblist";
                FormConfig mobListFormConfig = FormMetadataCache.getMobListFormConfig(number);
                if (mobListFormConfig != null && StringUtils.isNotBlank(mobListFormConfig.getListFormId())) {
                    listFormId = mobListFormConfig.getListFormId();
                }
                urlBuilder.append(listFormId).append("&billFormId=").append(number).append("&type=mobilelist");
                break;

            case "MobileBillFormModel":
                urlBuilder.append(number);
                // mobileConfigId takes priority. The business number and primary key are appended
                // only when both are present, and never together with mobileConfigId.
                if(mobileConfig != null) {
                    urlBuilder.append("&mobileConfigId=").append(mobileConfig);
                }else if(businessNumber!=null && businessPkId!=null) {
                    urlBuilder.append("&businessNumber=").append(businessNumber).append("&businessPkId=").append(businessPkId);
                }
                break;

            // Other model types leave the query ending in "?form=" with no form value.
            default:

        }
        return urlBuilder.toString();
    }

    /**
     * Appends "mobile.html" directly to the client full context path. It returns null when there
     * is no path, which makes createOpenUrl return "".
     */
    private String getUrl() {
        String currentUrl = RequestContext.get().getClientFullContextPath();
        String url = null;
        if(currentUrl != null) {
            url = currentUrl + "mobile.html";
        }
        return url;
    }

}
