// Stand-in of the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();

    void openUrl(String url);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    OperationResult invokeOperation(String operationKey);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps);

    void showTipNotification(String msg, Integer delay, Boolean showCloseButton);

    void updateControlMetadata(String key, java.util.Map<String, Object> meta);

    void showErrMessage(String errorCode, String msg);

    void cacheFormShowParameter();

    void sendFormAction(IFormView view);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    IFormView getParentViewNoPlugin();

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
        ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNames, String customValue);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String name, int milliseconds);

    void showConfirm(String msg, MessageBoxOptions options);
}
