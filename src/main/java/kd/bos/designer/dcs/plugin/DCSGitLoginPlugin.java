/*
 * Handles the confirm button of a login dialog. It reads the account, password and save flag from
 * the form model, stops with a tip if either credential is blank, trims both values, and passes
 * them to DCSApiHandleUtil.loginDcsByGit. Only a successful login returns a map to the parent,
 * holding the trimmed account and success true, and closes the dialog; any failure keeps the
 * dialog open.
 */
package kd.bos.designer.dcs.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.result.CustomApiResult;

public class DCSGitLoginPlugin extends AbstractFormPlugin {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String ACCOUNT = "account";
    private static final String PASSWORD = "password";
    private static final String IS_SAVE = "issave";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered here, so click handles just that key.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        // The key is lowercased first, so a control key in any letter case still matches "btnok".
        String key = source.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            this.btnOk();
        }
    }

    private void btnOk() {
        String account = (String)this.getModel().getValue(ACCOUNT);
        String passWord = (String)this.getModel().getValue(PASSWORD);
        Boolean isSave = (Boolean)this.getModel().getValue(IS_SAVE);
        // checkBlank has already shown the tip, so returning leaves the dialog open for
        // correction.
        if (checkBlank(account, passWord)) {
            return;
        }
        // Trimming comes after the blank check, so a value such as "  a  " passes the check and
        // becomes "a".
        if (StringUtils.isNotBlank(account)) {
            account = account.trim();
        }
        if (StringUtils.isNotBlank(passWord)) {
            passWord = passWord.trim();
        }
        if (this.login(account, passWord, isSave)){
            Map<String, Object> msg = new HashMap<>();
            msg.put("account", account);
            msg.put("success", Boolean.TRUE);
            this.getView().returnDataToParent(msg);
            this.getView().close();
        }

    }
    private boolean login(String account, String passWord, Boolean isSave) {
           
            CustomApiResult result = DCSApiHandleUtil.loginDcsByGit(account, passWord,isSave);
            // A null result gets a generic localized message, while a false status shows the
            // message the result carries.
            if (result == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("登录异常", "DCSGitLoginPlugin_2",
                        BOS_DESIGNER_PLUGIN, new Object[0]));
                return false;
            }
            if (!result.isStatus()) {
                this.getView().showErrorNotification(result.getMessage());
                return false;
            }
        
        return true;
    }
    /**
     * The account is checked first, so when both values are blank only the account tip appears.
     */
    private boolean checkBlank(String userName, String passWord) {
            if (StringUtils.isBlank(userName)) {
                this.getView().showTipNotification(ResManager.loadKDString("GitLab账号不能为空。", "DCSGitLoginPlugin_0",
                        BOS_DESIGNER_PLUGIN, new Object[0]));
                return true;
            }
            if (StringUtils.isBlank(passWord)) {
                this.getView().showTipNotification(ResManager.loadKDString("密码不能为空。", "DCSGitLoginPlugin_1",
                        BOS_DESIGNER_PLUGIN, new Object[0]));
                return true;
            }
       
        return false;
    }
}
