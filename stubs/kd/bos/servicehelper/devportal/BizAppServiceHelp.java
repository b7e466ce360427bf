// Stand-in of the platform's business app service: the apps (bos_devportal_bizapp rows) of clouds.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizAppsByCloudID(List<String> cloudIds) {
        DynamicObjectCollection apps = new DynamicObjectCollection(Host.data().type("bos_devportal_bizapp"), null);
        apps.addAll(Host.data().query("bos_devportal_bizapp", new QFilter("bizcloud", "in", cloudIds)));
        return apps;
    }

    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return getAllBizAppsByCloudID(Collections.singletonList(cloudId));
    }

    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectCollection apps = new DynamicObjectCollection(Host.data().type("bos_devportal_bizapp"), null);
        apps.addAll(Host.data().query("bos_devportal_bizapp"));
        return apps;
    }

    /** The runtime tree: clouds under a root, the apps of each cloud under it. */
    public static Object getRuntimeSubsysTree(Object a, Object b, Object c, String level) {
        TreeNode root = new TreeNode("", "0", "");
        for (DynamicObject cloud : BizCloudServiceHelp.getAllBizClouds()) {
            TreeNode cloudNode = new TreeNode("0", cloud.getString("id"), cloud.getString("name"));
            for (DynamicObject app : getAllBizApps()) {
                if (cloud.getString("id").equals(app.getString("bizcloud"))) {
                    cloudNode.addChild(new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name")));
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }

    /** The app of a form: the bos_devportal_bizapp row named by the form's saved BizappId. */
    public static DynamicObject getBizAppByFormID(String formId) {
        AbstractMetadata form = MetadataDao.readMeta(formId, MetaCategory.Form);
        return form == null || form.getBizappId() == null ? null : Host.data().load("bos_devportal_bizapp", form.getBizappId());
    }

    /** The number and parent app id (parentid) of an app: its bos_devportal_bizapp row, or null. */
    public static DynamicObject getParentIdAndNumberByAppId(String appId) {
        return appId == null ? null : Host.data().load("bos_devportal_bizapp", appId);
    }

    /** The app id of a form given by its number. */
    public static String getAppIdByFormNum(String formNumber) {
        String id = Host.meta().idByNumber(formNumber);
        return id == null ? null : MetadataDao.getAppIdByFormId(id);
    }

    /** The number of an app. */
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = appId == null ? null : Host.data().load("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }

    /** The id of an app given by its number. */
    public static String getAppIdByAppNumber(String number) {
        return kd.bos.metadata.devportal.AppReader.getAppIdByNumber(number);
    }
}
