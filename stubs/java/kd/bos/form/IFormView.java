// Stand-in of the host platform's form view: what a plugin sees of its page and shows to the user.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> cls);

    String getEntityId();

    String getPageId();

    void showForm(FormShowParameter param);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void invokeOperation(String opKey);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void addClientCallBack(String name);

    void executeClientCommand(String command, Object... args);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);
}
