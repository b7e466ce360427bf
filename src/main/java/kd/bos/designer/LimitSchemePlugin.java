/*
 * Bill form plug-in for picking report concurrency-limit scenes for querying and exporting, and
 * for showing each chosen scene's settings. beforeBindData fills the querylimit and exportlimit
 * combos from the REPORT scenes. afterLoadData and propertyChanged then pass the selected code to
 * setQueryLimit or setExportLimit, which copy that scene's range, tenant isolation, concurrency,
 * lock timeout, single-user limit and kill-SQL flag into the matching query* or export* fields.
 * registerListener hooks beforeF7Select on entitynumber, so its picker is limited to business apps
 * under the tree root node given in the form's custom parameters.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class LimitSchemePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Combo field holding the query scene code; its value selects what setQueryLimit copies into
     * the query* fields.
     */
    private static final String QUERY_LIMIT = "querylimit";
    private static final String EXPORT_LIMIT = "exportlimit";

    @Override
    public void registerListener(EventObject e) {
        // The listener is added only when the form contains an entitynumber control, since
        // getControl can yield null.
        BasedataEdit entity = this.getView().getControl("entitynumber");
        if (entity != null)
            entity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        ComboEdit queryLimit = this.getControl(QUERY_LIMIT);
        // Fetched once and shared by both combos, so the query and export lists always offer the
        // same choices.
        List<ConcurrentScene> scenes = ConcurrentSceneManager.getScenes(SceneType.REPORT);
        if (queryLimit != null) {
            List<ComboItem> items = new ArrayList<>(scenes.size());
            for (ConcurrentScene scene : scenes) {
                // The two scene codes tested here are left out of the choices. Every other scene
                // becomes an item labelled name(code) with the code as its value, so a scene named
                // Orders with code ORD appears as Orders(ORD).
                if (!StringUtils.equals(scene.getSceneCode(), "REPORT_QUERY_LIMIT")
                        && !StringUtils.equals(scene.getSceneCode(), "REPORT_EXPORT_LIMIT"))
                    items.add(new ComboItem(new LocaleString(String.format("%s(%s)", scene.getSceneName(), scene.getSceneCode())), scene.getSceneCode()));
            }
            queryLimit.setComboItems(items);
        }
        ComboEdit exportLimit = this.getControl(EXPORT_LIMIT);
        if (exportLimit != null) {
            List<ComboItem> items = new ArrayList<>(scenes.size());
            for (ConcurrentScene scene : scenes) {
                if (!StringUtils.equals(scene.getSceneCode(), "REPORT_QUERY_LIMIT")
                        && !StringUtils.equals(scene.getSceneCode(), "REPORT_EXPORT_LIMIT"))
                    items.add(new ComboItem(new LocaleString(String.format("%s(%s)", scene.getSceneName(), scene.getSceneCode())), scene.getSceneCode()));
            }
            exportLimit.setComboItems(items);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A stored scene code is re-expanded into the query* fields after load, so they show the
        // scene's current settings.
        Object queryLimitValue = this.getModel().getValue(QUERY_LIMIT);
        if (queryLimitValue != null)
            setQueryLimit(queryLimitValue.toString());
        Object exportLimitValue = this.getModel().getValue(EXPORT_LIMIT);
        if (exportLimitValue != null)
            setExportLimit(exportLimitValue.toString());
        // The setValue calls made while expanding the scenes would otherwise leave a freshly
        // loaded record marked as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set row is read. A null new value returns early, so only an empty
        // code reaches the clearing branches of setQueryLimit and setExportLimit.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null)
            return;
        if (StringUtils.equals(QUERY_LIMIT, e.getProperty().getName())) {
            setQueryLimit(newValue.toString());
        } else if (StringUtils.equals(EXPORT_LIMIT, e.getProperty().getName())) {
            setExportLimit(newValue.toString());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Without a treeRootNodeId custom parameter the picker is left unrestricted.
        Object nodeId = this.getView().getFormShowParameter().getCustomParam("treeRootNodeId");
        if (nodeId != null) {
            // A click-opened picker receives the root node id to use itself; for every other
            // source method this plug-in adds a bizappid filter instead.
            if (evt.getSourceMethod().equals("click")) {
                evt.getFormShowParameter().setCustomParam("treeRootNodeId", nodeId);
            } else {
                // The node id is treated as a business cloud when it exists in
                // bos_devportal_bizcloud, otherwise as a business app.
                boolean isCloud = ORM.create().exists("bos_devportal_bizcloud", nodeId);
                List<Object> appIds;
                if (isCloud) {
                    List<String> cloudIds = new ArrayList<>(2);
                    cloudIds.add(nodeId.toString());
                    DynamicObjectCollection allBizAppsByCloudID = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
                    appIds = new ArrayList<>(allBizAppsByCloudID.size());
                    for (DynamicObject dynamicObject : allBizAppsByCloudID) {
                        appIds.add(dynamicObject.getPkValue());
                    }
                } else {
                    appIds = geAllAppIdsByAppId(nodeId.toString());
                }
                if (appIds != null) {
                    QFilter qFilter = new QFilter("bizappid", "in", appIds);
                    evt.getCustomQFilters().add(qFilter);
                }
            }
        }
    }

    /**
     * Collects the given app id plus every app in the same cloud whose masterid equals it. For app
     * A in a cloud holding B with masterid A and D with masterid X, the result is [B, A]. The app
     * must load and have a bizcloud, since both are used directly.
     */
    private List<Object> geAllAppIdsByAppId(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp",
                "id, bizcloud");
        DynamicObject bizcloud = app.getDynamicObject("bizcloud");
        String cloudId = bizcloud.getString("id");
        DynamicObjectCollection appList = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        List<Object> appIds = new ArrayList<>(appList.size());
        for (DynamicObject obj : appList) {
            String bizAppId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            if (StringUtils.equals(appId, tMasterId)) {
                appIds.add(bizAppId);
            }
        }
        // The given app itself is always appended, last.
        appIds.add(appId);
        return appIds;
    }

    /**
     * Copies the named scene's limits into the query* fields, or clears them all for an empty
     * code. An unknown code shows an error notification and returns, leaving the fields as they
     * were.
     */
    private void setQueryLimit(String sceneCode) {
        if (StringUtils.isNotEmpty(sceneCode)) {
            ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
            if (scene == null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("未找到报表查询限流方案%s，请重新配置。", "LimitSchemePlugin_1", "bos-designer-plugin"), sceneCode));
                return;
            }
            this.getModel().setValue("queryrange", scene.getRange());
            // Tenant isolation is stored as the string 1 or 0, while the single-user and kill-SQL
            // flags are stored as booleans.
            this.getModel().setValue("querytenantisolation", scene.isTenantIsolation() ? "1" : "0");
            this.getModel().setValue("queryconcurrency", scene.getConcurrency());
            this.getModel().setValue("querylocktimeout", scene.getLockTimeout());
            this.getModel().setValue("querysingleuserlimit", scene.isSingleUserLimit1());
            this.getModel().setValue("querytimeoutkillsql", scene.isTimeoutKillSQL());
        } else {
            this.getModel().setValue("queryrange", null);
            this.getModel().setValue("querytenantisolation", null);
            this.getModel().setValue("queryconcurrency", null);
            this.getModel().setValue("querylocktimeout", null);
            this.getModel().setValue("querysingleuserlimit", null);
            this.getModel().setValue("querytimeoutkillsql", null);
        }
    }

    /**
     * Same steps as setQueryLimit, applied to the export* fields and with its own message key.
     */
    private void setExportLimit(String sceneCode) {
        if (StringUtils.isNotEmpty(sceneCode)) {
            ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
            if (scene == null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("未找到报表导出限流方案%s，请重新配置。", "LimitSchemePlugin_2", "bos-designer-plugin"), sceneCode));
                return;
            }
            this.getModel().setValue("exportrange", scene.getRange());
            this.getModel().setValue("exporttenantisolation", scene.isTenantIsolation() ? "1" : "0");
            this.getModel().setValue("exportconcurrency", scene.getConcurrency());
            this.getModel().setValue("exportlocktimeout", scene.getLockTimeout());
            this.getModel().setValue("exportsingleuserlimit", scene.isSingleUserLimit1());
            this.getModel().setValue("exporttimeoutkillsql", scene.isTimeoutKillSQL());
        } else {
            this.getModel().setValue("exportrange", null);
            this.getModel().setValue("exporttenantisolation", null);
            this.getModel().setValue("exportconcurrency", null);
            this.getModel().setValue("exportlocktimeout", null);
            this.getModel().setValue("exportsingleuserlimit", null);
            this.getModel().setValue("exporttimeoutkillsql", null);
        }
    }
}
