/*
 * Shows a card list of enabled fragment templates from bos_metafragtpl for one terminal (pc or
 * mob), filtered by category tab, search text and the current ISV. The form opens on the terminal
 * taken from the modelType parameter, then fills the list. Each change of terminal, tab or search,
 * each delete and each closed edit form sends control back through renderEntryData, which checks
 * permissions and calls fillData. Terminal, search text, enabled category ids and the permission
 * flags are kept in the page cache, so every refresh reuses the same filters. Edit opens a modal
 * form; delete asks for confirmation first and then runs in its own transaction.
 */
package kd.bos.designer.metafrag;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.ext.form.control.Listbox;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.metatemplate.MetaTemplateDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.userconfig.UserConfigWriter;

public class MetaFragManagePlugin extends AbstractFormPlugin
                              implements ListboxClickListener,
                                         TabSelectListener,
                                         SearchEnterListener,
                                         ClickListener,
                                         EntryGridBindDataListener {

    /**
     * Used only to log a failed delete before the exception is rethrown.
     */
    private static final Log log = LogFactory.getLog(MetaFragManagePlugin.class);


    public static final String BOS_METAFRAGTPL = "bos_metafragtpl";

    /*终端*/
    public static final String TERMINAL_PC_ID = "pc";

    public static final String TERMINAL_MOB_ID = "mob";

    /*终端控件*/
    public static final String TERMINAL_KEY = "terminal";

    /**
     * Page cache key for the terminal worked out from the designer's modelType; renderTerminal
     * reads it to pick the active list item.
     */
    public static final String FROMDESIGNER_TERMINAL = "fromDesignerTerminal";

    /*终端由PageCacheKey*/
    public static final String TERMINAL_PAGECACHE_KEY = "terminalPageCacheKey";

    /*搜索控件的pageCache*/
    public static final String SEARCH_TEXT_PAGECACHE_KEY = "searchTextPageCheKey";

    /**
     * Holds "true" or "false" as text, written by renderEntryData and read by entryGridBindData to
     * show or hide the card buttons.
     */
    public static final String HAS_DELETE_PERM_CACHEKEY = "hasDeletePermCacheKey";

    public static final String HAS_MODIFY_PERM_CACHEKEY = "hasModifyPermCacheKey";

    /*左侧的tab控件*/
    public static final String TAB_KEY = "tabap";

    /*模搭分录*/
    public static final String ENTRYENTITY = "entryentity";

    /*启用分类id*/
    public static final String ENABLE_CATEGORY_ID = "enableCateGoryId";

    /*id*/
    public static final String ID = "id";

    /*资源路径*/
    public static final String SRC = "src";

    /*模板名称*/
    public static final String NAME = "name";

    /*创建人*/
    public static final String CREATOR = "creator";

    /*创建时间*/
    public static final String CREATETIME = "createtime";

    /*搜索控件*/
    public static final String SEARCHAP = "searchap";

    /*编辑按钮*/
    public static final String EDIT = "edit";

    public static final String EDIT_CLOSECALLBACK = "editclosecallback";

    /*删除按钮*/
    public static final String DELETE = "delete";

    /*暂无数据*/
    public static final String NODATAFLEX = "nodataflex";

    /*没有权限*/
    public static final String NOPERMFLEX = "nopermflex";

    /**
     * Favorites are stored as user config keys made of this prefix and a template id; fillData
     * counts them and deleteMetaFrag removes them.
     */
    public static final String USERCONFIG_KEY_PREFIX = "metafragtpl_";

    public static final String DELETE_CONFIRM_CALLBACK = "deleteConfirmCallBack";

    public static final String DEFAULT_PICTURE_URL = "images/pc/other/metatpl_nosrc.png";

    /**
     * srctype value marking src as a path relative to the server; such paths get the domain
     * context URL put in front.
     */
    public static final String STATIC_SRCTYPE = "1";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void initialize(){
        // Registers this plugin to bind each card row, so entryGridBindData can set button
        // visibility.
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        if (cardEntry != null){
            cardEntry.addDataBindListener(this);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Each control is null-checked, so a form layout without one of these controls still
        // opens.
        super.registerListener(e);
        Listbox listbox = this.getControl(TERMINAL_KEY);
        if (listbox != null){
            listbox.addListboxClickListener(this);
        }
        Tab tab = this.getControl(TAB_KEY);
        if (tab != null){
            tab.addTabSelectListener(this);
        }
        Search search = this.getControl(SEARCHAP);
        if (search != null){
            search.addEnterListener(this);
        }

        Vector edit = this.getControl(EDIT);
        if (edit != null){
            edit.addClickListener(this);
        }

        Vector delete = this.getControl(DELETE);
        if (delete != null){
            delete.addClickListener(this);
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // A modelType that starts with "Mob" selects the mob terminal; a missing or other value
        // selects pc.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        String terminal = TERMINAL_PC_ID;
        if (modelType != null){
            terminal = modelType.startsWith("Mob") ? TERMINAL_MOB_ID : TERMINAL_PC_ID;
        }
        // Cached so that renderTerminal, which runs later in afterBindData, can mark the same
        // terminal as active.
        this.getPageCache().put(FROMDESIGNER_TERMINAL,terminal);
        // "all" means no category filter on the first load.
        this.renderEntryData(terminal,"all");
    }


    @Override
    public void afterBindData(EventObject e) {
        // The terminal list box and the category tabs are built after binding; the entry rows were
        // already filled in afterCreateNewData.
        this.renderTerminal();
        this.renderCategoryTab();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        // Nothing to do when no rows are bound, for example when the list is empty.
        if (rows == null || rows.isEmpty()){
            return;
        }

        // Reads the flags cached by the last renderEntryData; a missing value parses as false, so
        // the buttons stay hidden.
        boolean hasModifyPerm = Boolean.parseBoolean(this.getPageCache().get(HAS_MODIFY_PERM_CACHEKEY));
        boolean hasDeletePerm = Boolean.parseBoolean(this.getPageCache().get(HAS_DELETE_PERM_CACHEKEY));

        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        if (cardEntry != null){
            // Shows or hides the delete and edit child controls for all cards at once, with -1 as
            // the row argument, each one by its own permission flag.
            cardEntry.setChildVisible(hasDeletePerm, -1, new String[]{DELETE});
            cardEntry.setChildVisible(hasModifyPerm, -1, new String[]{EDIT});
        }
    }

    /**
     * Entry point for every refresh: checks both permissions, caches them for entryGridBindData
     * and either shows the no-permission panel or loads the data.
     */
    private void renderEntryData(String terminal,String categoryIdStr){
        // 查询删除权限
        boolean deletePerm = MetaTemplateDao.getInstance().hasMetaFragTplPermission("4715e1f1000000ac");

        // 查询修改权限
        boolean modifyPerm = MetaTemplateDao.getInstance().hasMetaFragTplPermission("4715a0df000000ac");

        // Stored as strings because the page cache holds text; entryGridBindData parses them back.
        this.getPageCache().put(HAS_MODIFY_PERM_CACHEKEY,String.valueOf(modifyPerm));
        this.getPageCache().put(HAS_DELETE_PERM_CACHEKEY,String.valueOf(deletePerm));

        // With neither permission the list is never queried; with at least one, fillData runs and
        // the cards show only the buttons that are allowed.
        if (!deletePerm && !modifyPerm){
            this.setControlVisible(Boolean.TRUE, NOPERMFLEX);
            this.setControlVisible(Boolean.FALSE,"entrydataflex");
        }else{
            this.setControlVisible(Boolean.FALSE, NOPERMFLEX);
            this.fillData(terminal,categoryIdStr);
        }
    }

    /**
     * Builds the query filters, loads matching templates in creation order and rebuilds the entry
     * rows from them. It then turns creator ids into names and adds favorite counts, and always
     * refreshes the entry control at the end.
     */
    private void fillData(String terminal, String categoryIdStr){
        // 查询数据
        // 查询启用的终端并且modelType 为 terminal
        List<QFilter> qFilters = new ArrayList<>(8);
        // Only enabled templates are listed.
        qFilters.add(new QFilter("enable", "=","1"));

        // A blank modeltype counts as mobile. For example, modeltype "MobileBill" or null goes to
        // mob, while "BaseForm" goes to pc; a template whose modeltype is " " never shows under
        // pc.
        if (TERMINAL_PC_ID.equals(terminal)){
            // Pc 端
            QFilter pcFilter = new QFilter("modeltype", "not like", "Mob%");
            pcFilter.and(new QFilter("modeltype", "is not null", ""));
            pcFilter.and(new QFilter("modeltype", "!=", " "));
            qFilters.add(pcFilter);
        }else{
            // 移动端
            QFilter mobFilter = new QFilter("modeltype", "like", "Mob%");
            mobFilter.or(new QFilter("modeltype","is null",""));
            mobFilter.or(new QFilter("modeltype","="," "));
            qFilters.add(mobFilter);
        }

        // 获取标签页数据 根据Id
        if (StringUtils.isNotBlank(categoryIdStr)
            && !"all".equals(categoryIdStr)) {
            // bos_metafragtplcat 的id
            long categoryId = Long.parseLong(categoryIdStr);
            qFilters.add(new QFilter("group","=",categoryId));
        }

        // 搜索框
        String searchText = this.getPageCache().get(SEARCH_TEXT_PAGECACHE_KEY);
        // Matches the text anywhere in the name, so searching "bill" wraps it as "%bill%".
        if (StringUtils.isNotBlank(searchText)) {
            String likeText = "%" + searchText + "%";
            QFilter searchFilter = new QFilter("name", "like", likeText);
            qFilters.add(searchFilter);
        }

        // 渲染isv
        // 获取当前isv id  kingdee || isv 唯一标识
        String currentIsv = ISVService.getISVInfo().getId();
        // Only templates of the current ISV are listed. When the current ISV id equals the literal
        // checked below, rows whose isv is blank or null also match.
        QFilter isvFilter = new QFilter("isv", "=", currentIsv);
        if ("kingdee".equals(currentIsv)) {
            isvFilter.or(new QFilter("isv", "=", " "));
            isvFilter.or(new QFilter("isv", "is null", ""));
        }
        qFilters.add(isvFilter);

        // 真实的数据 启用的数据
        DynamicObjectCollection fragments = QueryServiceHelper.query(BOS_METAFRAGTPL,
                "id,name,creator,createtime,modifier,modifytime,src,srctype,version,group.id",
                qFilters.toArray(new QFilter[0]),
                "createtime asc");
        // Old rows are removed before the new result is checked, so an empty result leaves an
        // empty list with the no-data panel.
        this.getModel().deleteEntryData(ENTRYENTITY);

        if (fragments == null || fragments.isEmpty()){
            this.setControlVisible(Boolean.TRUE, NODATAFLEX);
            // 无数据
        }else {
            this.setControlVisible(Boolean.FALSE, NODATAFLEX); // flexpanel中标签为【无数据】

            // 1. 移除掉分类禁用的数据
            this.removeDisableCategoryData(fragments);

            if (fragments.isEmpty()){
                this.setControlVisible(Boolean.TRUE, NODATAFLEX);
            }else{
                // 2. 渲染数据
                // 2.1 准备值 收集分录创建人id
                List<Long> userIds = new ArrayList<>(fragments.size());
                // 每行分录对应的创建人id（与分录行一一对应）
                List<Long> rowCreatorIds = new ArrayList<>(fragments.size());

                // 2.2 创建 并绑定数据到界面
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY,fragments.size());
                DynamicObjectCollection entryFragDatas = this.getModel()
                        .getEntryEntity(ENTRYENTITY);    // 分录实体
                // 渲染资源路径 获取当前服务所在的域名
                String domainContextUrl = UrlService.getDomainContextUrl();
                // Ensures one trailing slash, so a domain context D becomes D/ before paths are
                // appended.
                if (!domainContextUrl.endsWith("/")) {
                    domainContextUrl = domainContextUrl + "/";
                }

                for (int i = 0; i < entryFragDatas.size(); i++){
                    // fragments中相应的数据库数据（模板片段数据）   entryFragDatas中对应的数据（界面分录数据）
                    DynamicObject entryItemData = entryFragDatas.get(i);
                    DynamicObject dbData = fragments.get(i);

                    // id
                    String metaTplId = dbData.getString(ID);
                    entryItemData.set(ID,metaTplId);
                    // src
                    String src = dbData.getString(SRC);
                    String srctype = dbData.getString("srctype");
                    // 判断是否是老数据，如果是老数据则src是源图片
                    String version = dbData.getString("version");
                    // Picture path rule: a blank src gets the default picture under the domain. A
                    // blank version marks an old row, which is forced to the static type. For a
                    // static src, a leading slash is removed and the domain is put in front, so
                    // src "/img/a.png" with domain D/ becomes D/img/a.png. Other src types are
                    // kept as stored.
                    if (StringUtils.isBlank(src)){
                        // src为空，设置默认图片
                        src = domainContextUrl + DEFAULT_PICTURE_URL;
                    }else{
                        if (StringUtils.isBlank(version)) {
                            srctype = STATIC_SRCTYPE;
                        }

                        if ( STATIC_SRCTYPE.equals(srctype)) {
                            // 去掉首个/
                            if (src.startsWith("/")) {
                                src = src.substring(1);
                            }
                            src = domainContextUrl + src;
                        }
                    }
                    // 把src设置到分录中
                    entryItemData.set(SRC, src);
                    // name
                    entryItemData.set(NAME,dbData.getString(NAME));
                    // creator  数据库存储的是用户id，先收集用户id，再统一赋值用户名
                    long creator = dbData.getLong(CREATOR);
                    // A creator of 0 is not looked up, but 0 is still added to rowCreatorIds so
                    // that the list stays aligned with the entry rows. Its name lookup then misses
                    // and gets the fallback text.
                    if (creator !=0L) {
                        userIds.add(creator);
                    }
                    rowCreatorIds.add(creator);
                    // createtime
                    Date modifyTime = dbData.getDate(CREATETIME);
                    // A missing creation time is shown as the current time rather than left empty.
                    if (modifyTime == null) {
                        modifyTime = new Date();
                    }
                    entryItemData.set(CREATETIME, modifyTime);
                }

                // 2.3 将用户id渲染成用户名称
                // 使用缓存直接获取，提升效率
                QFilter[] filters = new QFilter[] { new QFilter("id", "in", userIds.toArray()) };
                Map<Object, DynamicObject> userObjects = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", filters);
                Map<String, String> userNameMap = new HashMap<>(userObjects.size());
                if (userObjects != null) {
                    userObjects.forEach((pk,userObj) -> userNameMap.put(String.valueOf(pk),userObj.getString("name")));
                }
                // 2.4 将分录数据设置创建人（名称） 被收藏个数
                // 收集收藏的数据
                String sql = "SELECT FKEY,COUNT(FKEY) count FROM T_BAS_USERCONFIG WHERE FKEY LIKE ? GROUP BY FKEY";
                // Counts the favorite rows for every key with the template prefix in one grouped
                // query, giving a map such as metafragtpl_123 -> 5.
                SqlParameter[] parameters = new SqlParameter[] {new SqlParameter(":FKEY", Types.VARCHAR, USERCONFIG_KEY_PREFIX + "%")};
                Map<String, Integer> collectedNums = DB.query(DBRoute.basedata, sql, parameters, (rs) -> {
                    // 将查询结果集转换成 收藏key -> 收藏个数 的 Map
                    Map<String,Integer> temp = new HashMap<>(8);
                    while (rs.next()){
                        String key = rs.getString("FKEY");
                        int collectNum = rs.getInt("count");
                        temp.put(key,collectNum);
                    }
                    return temp;
                });
                // Second pass over the same rows: index i in rowCreatorIds belongs to entry row i
                // because both were filled in one loop in the same order.
                for (int i = 0; i < entryFragDatas.size(); i++) {
                    DynamicObject entryItemData = entryFragDatas.get(i);
                    // 按id
                    String metaTplId = entryItemData.getString(ID);
                    // creator
                    Long userId = rowCreatorIds.get(i);
                    // 通过Map赋值creator(之前存的是用户id)
                    String userName = userNameMap.get(String.valueOf(userId));
                    // A creator missing from the user map, including id 0, shows a localized
                    // fallback text.
                    if (userName == null) {
                        userName = ResManager.getKDString("MetaFragManagePlugin_0", BOS_DESIGNER_PLUGIN);
                    }
                    entryItemData.set(CREATOR, userName);

                    String configKey = "metafragtpl_" + metaTplId;
                    Integer integer = collectedNums.get(configKey);
                    // Templates that no one has marked as a favorite show 0.
                    if (integer == null) {
                        integer = 0;
                    }
                    entryItemData.set("collectnum", integer);
                }

            }
        }
        // Always refreshes the entry control, so the view matches the model in both the empty and
        // the filled case.
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Removes, in place, every fragment whose group id is not in the enabled category set; an
     * empty set removes them all.
     */
    private void removeDisableCategoryData(DynamicObjectCollection fragments){
        Set<String> enableCategoryId = this.getEnableCategoryId();
        if (enableCategoryId.isEmpty()){
            fragments.clear();
            return;
        }
        Iterator<DynamicObject> it = fragments.iterator(); // fragments 是所有可以显示的模板数据
        while (it.hasNext()){
            DynamicObject fragment = it.next();
            // 菜单id 判断是否禁用
            long groupId = fragment.getLong("group.id"); //对应  group {id}
            // 不存在  直接 remove
            if ( !enableCategoryId.contains(String.valueOf(groupId))){
                it.remove();
            }
        }
    }

    /**
     * Loads enabled category ids once and keeps them as JSON in the page cache. Later calls read
     * the cached set, so a category enabled or disabled while the page is open is not seen until
     * the page is opened again.
     */
    private Set<String> getEnableCategoryId(){
        String enableCateGoryIdStr = this.getView()
                                         .getPageCache()
                                         .get(ENABLE_CATEGORY_ID);
        Set<String> enableCategoryId = null;
        if (enableCateGoryIdStr == null){
            enableCategoryId = new HashSet<>(8);
            DynamicObjectCollection categories = QueryServiceHelper.query("bos_metafragtplcat", "id",
                    new QFilter[]{new QFilter("enable", "=", "1")}, // 查询启用
                    "level,order");
            if (categories != null && !categories.isEmpty()){
                for (DynamicObject category : categories){
                    long id = category.getLong(ID);
                    enableCategoryId.add(String.valueOf(id));
                }
            }
            this.getView().getPageCache().put(ENABLE_CATEGORY_ID, SerializationUtils.toJsonString(enableCategoryId));
        }else{
            // Elements come back as the strings that were serialized, which matches the
            // String.valueOf comparison in removeDisableCategoryData.
            enableCategoryId = SerializationUtils.fromJsonString(enableCateGoryIdStr, Set.class);
        }
        return enableCategoryId;
    }

    /**
     * Adds one tab page per enabled category below level 1, in level and order sequence. The tab
     * key is the category id as a string, and tabSelected passes it on as the category filter.
     */
    private void renderCategoryTab(){
        // 静态元数据菜单数据   动态更新数据分录
        // 在元数据分类菜单中不显示 ‘所有’ 这个菜单
        QFilter levelFilter = new QFilter("level","!=",1);
        QFilter enableFilter = new QFilter("enable","=", "1");

        QFilter[] qFilters = {levelFilter,enableFilter};
        DynamicObjectCollection categories = QueryServiceHelper.query("bos_metafragtplcat", "id,name", qFilters,
                "level,order");
        // With no categories no tabs are added, and only the default tab remains.
        if (categories == null || categories.isEmpty()){
            return;
        }
        Tab tab = this.getView().getControl(TAB_KEY);  // 获取 Tab 控件
        List<Map<String, Object>> subTabs = new ArrayList<>();
        for (DynamicObject category : categories){
            long id = category.getLong(ID);
            String name = category.getString(NAME);
            Map<String,Object> subTab = new HashMap<>();
            subTab.put(ID, String.valueOf(id));
            subTab.put("text",new LocaleString(name));
            subTab.put("type","tabpage");
            subTabs.add(subTab);
        }
        tab.addControls(subTabs);
    }

    /**
     * Fills the terminal list box with pc and mob items. It activates the terminal from the
     * designer, or pc when none was cached, and records it as the current terminal.
     */
    private void renderTerminal(){
        ListboxItem pcItem = new ListboxItem();
        pcItem.setId(TERMINAL_PC_ID);
        pcItem.setContent(ResManager.getKDString("MetaFragManagePlugin_8",BOS_DESIGNER_PLUGIN));

        // 移动端
        ListboxItem mobItem = new ListboxItem();
        mobItem.setId(TERMINAL_MOB_ID);
        mobItem.setContent(ResManager.getKDString("MetaFragManagePlugin_1",BOS_DESIGNER_PLUGIN));

        List<ListboxItem> listboxItems = new ArrayList<>(2);
        listboxItems.add(pcItem);
        listboxItems.add(mobItem);

        Listbox terminalListBox = this.getView().getControl(TERMINAL_KEY);  // 设计器的终端下拉选选
        terminalListBox.addItems(listboxItems);

        String terminal = this.getPageCache().get(FROMDESIGNER_TERMINAL);
        if (StringUtils.isBlank(terminal)){
            terminal = TERMINAL_PC_ID;
        }
        terminalListBox.activeItem(terminal);
        this.getPageCache().put(TERMINAL_PAGECACHE_KEY, terminal);
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        String itemId = event.getItemId();
        // The new terminal is cached before the refresh, so later tab, search and callback
        // refreshes use it.
        this.getPageCache().put(TERMINAL_PAGECACHE_KEY, itemId);
        Tab tab = this.getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        // A blank current tab falls back to "all", which means no category filter.
        if (StringUtils.isBlank(currentTab)){
            currentTab = "all";
        }
        this.renderEntryData(itemId, currentTab);
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The tab key is a category id string from renderCategoryTab, or the key of the default
        // tab.
        String categoryId = evt.getTabKey();
        String terminal = this.getPageCache().get(TERMINAL_PAGECACHE_KEY);
        if (terminal == null){
            terminal = TERMINAL_PC_ID;
        }
        // 更新数据
        this.renderEntryData(terminal, categoryId);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText(); // 获取输入框里的值
        // An empty search text is stored as well, and fillData then skips the name filter, which
        // clears the search.
        this.getPageCache().put(SEARCH_TEXT_PAGECACHE_KEY,searchText);
        String terminal = this.getPageCache().get(TERMINAL_PAGECACHE_KEY);
        if (terminal == null){
            terminal = TERMINAL_PC_ID;
        }
        Tab tab = this.getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        if (currentTab == null){
            currentTab = "all";
        }
        this.renderEntryData(terminal, currentTab);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // 判断是否有编辑/删除权限
        if (source instanceof Vector){
            Vector vector = (Vector) source;
            String clickKey = vector.getKey();

            // Permissions are checked again at click time rather than trusting the hidden buttons;
            // a missing permission shows an error and nothing else happens.
            switch (clickKey) {
                case EDIT:
                    boolean hasModifyPerm = MetaTemplateDao.getInstance()
                            .hasMetaFragTplPermission("4715a0df000000ac");
                    if (hasModifyPerm) {
                        this.showEditMetaFragForm();
                    } else {
                        this.getView().showErrorNotification(ResManager.getKDString("MetaFragManagePlugin_5", BOS_DESIGNER_PLUGIN));
                    }
                    break;
                case DELETE:
                    boolean hasDeletePerm = MetaTemplateDao.getInstance()
                            .hasMetaFragTplPermission("4715e1f1000000ac");
                    if (hasDeletePerm) {
                        this.showDeleteConfirm();
                    } else {
                        this.getView().showErrorNotification(ResManager.getKDString("MetaFragManagePlugin_6", BOS_DESIGNER_PLUGIN));
                    }

                    break;
            }
        }
    }

    private void showDeleteConfirm(){
        this.getView()
            .showConfirm(ResManager.getKDString("MetaFragManagePlugin_4", BOS_DESIGNER_PLUGIN),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_CONFIRM_CALLBACK));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isBlank(actionId)) {
            return;
        }
        // 保存之后的关闭回调(编辑关闭的回调) 刷新数据
        if (actionId.equals(EDIT_CLOSECALLBACK)){
            String terminal = this.getPageCache().get(TERMINAL_PAGECACHE_KEY);
            if (terminal == null){
                terminal = TERMINAL_PC_ID;
            }

            Tab tab = this.getControl(TAB_KEY);
            String currentTab = tab.getCurrentTab();
            if (currentTab == null){
                currentTab = "all";
            }
            this.renderEntryData(terminal,currentTab);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 从事件中获取回调ID callBackId，如果是 DELETE_CONFIRM_CALLBACK 就执行删除方法
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (DELETE_CONFIRM_CALLBACK.equals(callBackId)){
            // 获取点击确定还是取消按钮
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Both OK and Yes count as confirmation; any other answer leaves the data as it is.
            if (MessageBoxResult.OK == result || MessageBoxResult.Yes == result){
                this.deleteMetaFrag();
            }
        }
    }

    /**
     * Deletes the template of the current card row together with its favorite entries and its
     * stored picture, then refreshes the list with the current filters.
     */
    private void deleteMetaFrag(){
        // 获取当前行模板id
        String metaTplId  = (String)this.getModel().getValue(ID, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY));

        // 根据模板id查询获取数据
        DynamicObject metaFragTpl = BusinessDataServiceHelper.loadSingle(metaTplId, BOS_METAFRAGTPL);

        // 获取图片src路径
        String src = "";
        // The picture path is read before the record is deleted, because afterwards it can no
        // longer be loaded; a missing record leaves it empty.
        if (metaFragTpl != null) {
            src = metaFragTpl.getString(SRC);
        }
        // 删除数据
        try (TXHandle th = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(BOS_METAFRAGTPL),
                        new Object[] { Long.parseLong(metaTplId) });
                // 删除 收藏 数据
                String key = String.format("metafragtpl_%s", metaTplId);
                UserConfigWriter writer = new UserConfigWriter();
                writer.deleteUserConfig(key);
            } catch (Exception e) {
                th.markRollback();
                log.error("delete meta comb error", e);
                throw e;
            }
            // 删除src对应的图片
            if (StringUtils.isNotBlank(src)) {
                FileServiceFactory.getImageFileService().delete(src);
            }
        }
        this.getView().showSuccessNotification(ResManager.getKDString("MetaFragManagePlugin_2", BOS_DESIGNER_PLUGIN));
        // 刷新数据
        String terminal = this.getPageCache().get(TERMINAL_PAGECACHE_KEY);
        if ( terminal == null) {
            terminal = TERMINAL_PC_ID;
        }
        Tab tab = this.getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        if ( currentTab == null) {
            currentTab = "all";
        }
        this.renderEntryData(terminal, currentTab);
    }

    /**
     * Opens the edit form modally for the current row's template, passing its id and a fromManage
     * flag; closing it calls closedCallBack, which refreshes the list.
     */
    private void showEditMetaFragForm(){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(BOS_METAFRAGTPL + "new");  //  bos_metafragtplnew
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this,EDIT_CLOSECALLBACK));
        String metaTplId = (String)this.getModel().getValue(ID, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY));
        // With no current row id an error is shown and the form is not opened.
        if (StringUtils.isBlank(metaTplId)){
            this.getView().showErrorNotification(ResManager.getKDString("MetaFragManagePlugin_3", BOS_DESIGNER_PLUGIN));
            return;
        }
        fsp.setCustomParam(BOS_METAFRAGTPL + "_datapkid", metaTplId);
        fsp.setCustomParam("fromManage","true");
        fsp.setCaption(ResManager.getKDString("MetaFragManagePlugin_7",BOS_DESIGNER_PLUGIN));
        this.getView().showForm(fsp);
    }

    /**
     * Shows or hides each listed control by updating its "vi" metadata: 63 when shown, 0 when
     * hidden.
     */
    private void setControlVisible(Boolean isShow,String ... key){
        Map<String,Object> visibleMeta  = new HashMap<String,Object>(1);
        int visible = isShow ? 63 : 0;
        visibleMeta.put("vi",visible);
        for (String visibleKey : key){
            this.getView().updateControlMetadata(visibleKey, visibleMeta);
        }
    }


}
