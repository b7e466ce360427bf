/*
 * Base of the mobile organization and person pickers. It turns the requests of the list control keyed by
 * getDataListKey() into hooks: the page's first creation (afterCreateNewMobData), a page (bindData), back
 * (backPressedData, then the id it gives is bound), a search (query, with a filter on the search text kept within
 * the cached range), the close of the search dropdown (beforeDndSelectClosed and convertSelected) and the final
 * selection, which goes back to the parent. Plug-in instances are built anew for each request, so the id range and
 * the organization range live in the page cache; they are computed once per page through cacheInitFilter.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.pojo.MobEventType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.MobileList;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端列表插件基类（组织、人员）
 */
public abstract class AbstractBaseMobListPlugin extends AbstractMobListPlugin implements ListSelectedListener {

    protected static final Log log = LogFactory.getLog(AbstractBaseMobListPlugin.class);

    /**
     * Client requests of the list control, raised as custom events on its key.
     */
    public static final String EVENT_BIND_DATA = "bindData";
    /**
     * The arguments of a back request go through backPressedData, and its result becomes the
     * parameter of bindData.
     */
    public static final String EVENT_BACK_PRESSED = "backPressed";
    /**
     * The arguments of a query request are the raw search text; search trims it and wraps it in %
     * signs.
     */
    public static final String EVENT_QUERY = "query";
    /**
     * The arguments of this request are a JSON array of the ids picked in the search dropdown, and
     * may be blank.
     */
    public static final String EVENT_DND_SELECT_CLOSED = "dndSelectClosed";

    /**
     * Page-cache keys of the cached id range and organization range (JSON arrays of ids).
     */
    private static final String CACHE_ID_RANGE = "mobListCacheIdRange";
    /**
     * cacheIdRange writes both entries; getCachedRange treats a missing entry as the signal to run
     * cacheInitFilter for the page.
     */
    private static final String CACHE_ORG_ID_RANGE = "mobListCacheOrgIdRange";

    /**
     * Administrative organization view.
     */
    private static final long ADMIN_ORG_VIEW_ID = 1L;

    /**
     * Filters gathered by cacheInitFilter for this request.
     */
    private final List<QFilter> filters = new ArrayList<>();

    /**
     * Built lazily by getOrgTree and held only by this instance, so it is rebuilt on each request
     * that uses it.
     */
    private OrgMobileTree orgTree;

    /**
     * 列表实体标识
     */
    protected abstract String getEntityNumber();

    /**
     * 数据列表控件标识
     */
    protected abstract String getDataListKey();

    /**
     * 绑定页面数据，参数为空时为首页
     */
    protected abstract void bindData(Object param);

    /**
     * 搜索
     */
    protected abstract Object query(QFilter filter);

    /**
     * 搜索下拉选中的数据转换为控件数据
     */
    protected abstract Object convertSelected(List<Long> selectedIds);

    /**
     * 初始化限定范围，返回范围内的id
     */
    protected abstract Set<Long> cacheInitFilter();

    /**
     * 首次新建移动端页面后
     */
    public void afterCreateNewMobData(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The base handling runs first, then the subclass hook.
        this.afterCreateNewMobData(e);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events raised on other controls are ignored; the key comparison ignores case.
        if (!StringUtils.equalsIgnoreCase(this.getDataListKey(), e.getKey())) {
            return;
        }
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (EVENT_BIND_DATA.equals(eventName)) {
            // The arguments are passed as they came; a blank value asks for the first page.
            this.bindData(eventArgs);
        } else if (EVENT_BACK_PRESSED.equals(eventName)) {
            // With the default backPressedData, which returns null, a back request rebinds the
            // first page.
            this.bindData(this.backPressedData(eventArgs));
        } else if (EVENT_QUERY.equals(eventName)) {
            this.search(eventArgs);
        } else if (EVENT_DND_SELECT_CLOSED.equals(eventName)) {
            this.dndSelectClosed(eventArgs);
        }
    }

    /**
     * 搜索：名称或编码包含搜索文本，且在缓存的范围内
     */
    private void search(String text) {
        // Example: " ab " becomes "%ab%"; null or blank text becomes "%%", which matches every
        // non-null name or number.
        String like = "%" + (text == null ? "" : text.trim()) + "%";
        QFilter filter = new QFilter(this.getNameProperty(), "like", like).or(new QFilter("number", "like", like));
        // The name-or-number match is ANDed with the cached id range, so results never leave the
        // range; on a page's first search this may run cacheInitFilter.
        filter = filter.and(this.getCommonFilter());
        this.getDataList().setSearchResult(this.query(filter));
    }

    /**
     * 搜索下拉关闭：参数为选中的id数组
     */
    private void dndSelectClosed(String selectedIdsJson) {
        // Blank arguments mean nothing was selected; JSON numbers and strings are both turned into
        // Long ids by convertType.
        List<Object> ids = StringUtils.isBlank(selectedIdsJson) ? new ArrayList<>()
                : SerializationUtils.fromJsonString(selectedIdsJson, List.class);
        List<Long> selectedIds = this.convertType(ids);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : selectedIds) {
            rows.add(new ListSelectedRow(id));
        }
        // The hook sees the selected rows before they are converted and sent to the list control.
        this.beforeDndSelectClosed(rows);
        this.getDataList().setSelectedData(this.convertSelected(selectedIds));
    }

    /**
     * 最终选择：返回父页面并关闭
     */
    @Override
    public void endSelect(EndSelectEvent event) {
        // The data goes to the parent before the view closes.
        this.getView().returnDataToParent(event.getData());
        this.getView().close();
    }

    /**
     * 返回上级，返回需要显示的id
     */
    protected Object backPressedData(Object param) {
        return null;
    }

    /**
     * 搜索下拉关闭前
     */
    protected void beforeDndSelectClosed(ListSelectedRowCollection selectedRows) {
    }

    /**
     * 默认排除的id
     */
    protected List<Long> getExcludeIds() {
        // An empty list excludes nothing; cacheIdRange tests each queried id against this list.
        return new ArrayList<>(0);
    }

    /**
     * 组织视图，默认行政组织
     */
    protected long getOrgViewId() {
        return ADMIN_ORG_VIEW_ID;
    }

    /**
     * 默认名称属性
     */
    protected String getDefaultNameProperty() {
        return "name";
    }

    /**
     * 业务扩展场景
     */
    protected String getBizExtCaseNumber() {
        return null;
    }

    /**
     * 名称属性：页面参数指定时使用参数，否则默认名称属性
     */
    protected String getNameProperty() {
        Object nameProperty = this.getView().getFormShowParameter().getCustomParam("nameProperty");
        // A missing or blank "nameProperty" parameter falls back to getDefaultNameProperty, which
        // is "name" unless overridden.
        return StringUtils.isBlank(nameProperty) ? this.getDefaultNameProperty() : nameProperty.toString();
    }

    /**
     * 排序，页面参数指定
     */
    protected String getOrderBy() {
        Object orderBy = this.getView().getFormShowParameter().getCustomParam("orderBy");
        // Null means the page parameters give no ordering.
        return StringUtils.isBlank(orderBy) ? null : orderBy.toString();
    }

    /**
     * 数据查询的公共过滤条件：缓存的id范围
     */
    protected QFilter getCommonFilter() {
        return new QFilter("id", "in", this.getCacheIdRange());
    }

    /**
     * 前端配置：是否多选、是否必录、已选数据
     */
    protected Map<String, Object> getConfig() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> config = new HashMap<>(4);
        // A missing parameter becomes the text "null" and parses to false; only the text "true",
        // in any case, gives true.
        config.put("isMulti", Boolean.parseBoolean(String.valueOf(customParams.get("isMulti"))));
        config.put("mustInput", Boolean.parseBoolean(String.valueOf(customParams.get("mustInput"))));
        Object selected = customParams.get("selected");
        // Any value that is not a Collection, null included, is sent as an empty list.
        config.put("selected", selected instanceof Collection ? selected : new ArrayList<>(0));
        return config;
    }

    protected void addFilter(QFilter filter) {
        // Null filters are skipped, so cacheIdRange never passes a null entry in its filter array.
        if (filter != null) {
            filters.add(filter);
        }
    }

    protected List<QFilter> getFilters() {
        // The live list is returned, so changes by the caller reach the next cacheIdRange query.
        return filters;
    }

    /**
     * 按过滤条件查询范围：id集合和组织集合放入缓存（cacheIds为false时只缓存组织）
     */
    protected Set<Long> cacheIdRange(boolean cacheIds, String orgField) {
        // Only id and the organization field are read, with every filter added for this request
        // and no ordering.
        DynamicObjectCollection rows = QueryServiceHelper.query(this.getEntityNumber(), "id," + orgField,
                filters.toArray(new QFilter[0]), null);
        List<Long> excludeIds = this.getExcludeIds();
        Set<Long> ids = new LinkedHashSet<>();
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            // An excluded row adds neither its id nor its organization.
            if (excludeIds.contains(id)) {
                continue;
            }
            ids.add(id);
            Object orgId = row.get(orgField);
            // Blank organizations are skipped; the sets drop duplicates and keep query order.
            // Example: rows (1, org 10), (2, org 10), (3, no org) give ids [1, 2, 3] and orgs
            // [10].
            if (StringUtils.isNotBlank(orgId)) {
                orgIds.add(Long.valueOf(orgId.toString()));
            }
        }
        // The organization range is always written; with cacheIds false the id-range entry is not
        // written, so getCacheIdRange finds no entry.
        this.getPageCache().put(CACHE_ORG_ID_RANGE, SerializationUtils.toJsonString(orgIds));
        if (cacheIds) {
            this.getPageCache().put(CACHE_ID_RANGE, SerializationUtils.toJsonString(ids));
        }
        // The ids are returned whether or not they were cached.
        return ids;
    }

    /**
     * 缓存的id范围
     */
    protected List<Long> getCacheIdRange() {
        return this.getCachedRange(CACHE_ID_RANGE);
    }

    /**
     * 缓存的组织范围
     */
    protected List<Long> getCacheOrgIdRange() {
        return this.getCachedRange(CACHE_ORG_ID_RANGE);
    }

    private List<Long> getCachedRange(String cacheKey) {
        String cache = this.getPageCache().get(cacheKey);
        // Only a missing entry triggers cacheInitFilter; a cached empty array "[]" is kept and not
        // recomputed.
        if (cache == null) {
            this.cacheInitFilter();
            cache = this.getPageCache().get(cacheKey);
        }
        // If cacheInitFilter wrote nothing under this key, the range is empty.
        return cache == null ? new ArrayList<>(0)
                : this.convertType(SerializationUtils.fromJsonString(cache, List.class));
    }

    /**
     * Each id goes through its text, so an Integer 12 or the string "12" both become 12L; a value
     * such as 12.0 throws NumberFormatException.
     */
    protected List<Long> convertType(List<Object> ids) {
        List<Long> longIds = new ArrayList<>(ids.size());
        for (Object id : ids) {
            longIds.add(Long.valueOf(String.valueOf(id)));
        }
        return longIds;
    }

    protected OrgMobileTree getOrgTree() {
        if (orgTree == null) {
            // Created once per instance, with the organization view from getOrgViewId.
            orgTree = new OrgMobileTree(this.getView(), this.getOrgViewId(),
                    MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), "bos_org"), "longnumber");
        }
        return orgTree;
    }

    /**
     * 发送数据到列表控件
     */
    protected void updateControlStates(Object data, MobEventType type) {
        this.getDataList().setData(data, type);
    }

    private MobileList getDataList() {
        // The list control is looked up by getDataListKey on every call, so it follows any
        // override of that key.
        return this.getView().getControl(this.getDataListKey());
    }
}
