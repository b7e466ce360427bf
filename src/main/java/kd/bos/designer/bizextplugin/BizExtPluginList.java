/*
 * List plugin for business extension plugins that treats a blank enable value as enabled, both on
 * display and in queries. New and copy are blocked when Java plugins are disabled. Save, delete,
 * enable, disable and status-convert operations drop cached data of the plugin-bind entity. A
 * custom list data provider shows blank enable values as "1". The filter hook widens an enable =
 * "1" condition so that rows with null or space values also match.
 */
package kd.bos.designer.bizextplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * @Description 业务扩展插件bos_bizextplugin对应清单界面插件
 */
public class BizExtPluginList extends AbstractListPlugin {

    private static final String ENTITY_BIZEXT_PLUGIN_BIND = "bos_bizextpluginbind";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Operation types, read from FormOperate.getType and not the operate key, after which cached
     * bos_bizextpluginbind data is discarded so readers load fresh binding data.
     */
    private static final Set<String> CLEAR_CACHE_OPTYPES = new HashSet<String>();

    static {
        CLEAR_CACHE_OPTYPES.add("save");
        CLEAR_CACHE_OPTYPES.add("delete");
        CLEAR_CACHE_OPTYPES.add("enable");
        CLEAR_CACHE_OPTYPES.add("disable");
        CLEAR_CACHE_OPTYPES.add("statusconvert");
    }

    /**
     * 增加禁用Java插件校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the new and copy operate keys are checked; every other operation passes through.
        // When Java plugins are disabled, the operation is cancelled and a resource tip is shown
        // instead.
        Object source = args.getSource();
        if (source instanceof FormOperate
                && ("new".equals(((FormOperate) source).getOperateKey())
                || "copy".equals(((FormOperate) source).getOperateKey()))) {
            boolean disableJavaPlugin = DesignerUtils.isDisableJavaPlugin();
            if (disableJavaPlugin) {
               args.setCancel(true);
               this.getView().showTipNotification(ResManager.getKDString("BizExtPluginList_0", "bos-designer-plugin"));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // A cache manager is built for the bind entity type, and removeByDt is called on it for
        // the whole type rather than for the changed rows.
        if (CLEAR_CACHE_OPTYPES.contains(op.getType())) {
            MainEntityType mainType =
                    EntityMetadataCache.getDataEntityType(ENTITY_BIZEXT_PLUGIN_BIND);
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(mainType);
            cacheManager.removeByDt();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list page load goes through BizExtPluginListProvider, so the blank-enable rule
        // applies to each page fetched.
        args.setListDataProvider(new BizExtPluginListProvider());
    }

    /**
     * Wraps the default provider and post-processes each fetched page of rows before the list
     * shows it.
     */
    static class BizExtPluginListProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int count) {
            DynamicObjectCollection rows = super.getData(start, count);
            String key = "enable";
            // The fill runs only when the row type has an enable property; otherwise rows come
            // back unchanged. A row with a blank or null enable value is shown as "1".
            if (rows.getDynamicObjectType().getProperties().containsKey(key)) {
                for (DynamicObject row : rows) {
                    String enable = row.getString(key);
                    if (StringUtils.isBlank(enable)) {
                        row.set(key, "1");
                    }
                }
            }
            return rows;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            // For example, a filter enable = "1" becomes enable = "1" OR enable is null OR enable
            // = " ", matching the rows the provider displays as enabled.
            if ("enable".equals(qFilter.getProperty()) && "=".equals(qFilter.getCP())
                    && "1".equals(qFilter.getValue())) {
                qFilter.or(new QFilter("enable", "is null", "")).or(new QFilter("enable", "=", " "));
            }
            // Any IN condition on enable is removed entirely, so a multi-value enable filter never
            // narrows the list. The iterator's remove is used so the list can change during the
            // loop.
            if ("enable".equals(qFilter.getProperty()) && "IN".equals(qFilter.getCP())) {
                iterator.remove();
            }
        }
    }

}
