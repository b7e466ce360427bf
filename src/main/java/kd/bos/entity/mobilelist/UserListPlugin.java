/*
 * Serves a mobile person picker that shows a start page and per-department pages of users, limited
 * to the allowed org and user range. On first show it records the initial department, then
 * cacheInitFilter gathers the allowed user ids and builds and caches the department tree. bindData
 * answers page requests with either the start page (root org, the viewer's main department, stored
 * frequent contacts) or a department page (child departments, its users, a breadcrumb). Each page
 * is built once and kept as JSON in the page cache, keyed by KEY_F7_INDEX_PAGE_DATA or the
 * department id. All user lookups share one private query path that keeps one row per user. Picks
 * from the search dropdown raise per-contact frequency counters in the user's form setting, and
 * the start page reads those counters back.
 */
package kd.bos.entity.mobilelist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.pojo.EntityBaseInfo;
import kd.bos.entity.pojo.MobEventType;
import kd.bos.entity.pojo.MobileUserF7PageTypeEnum;
import kd.bos.entity.pojo.OrganizationDTO;
import kd.bos.entity.pojo.UserDTO;
import kd.bos.entity.pojo.UserF7InitDTO;
import kd.bos.entity.pojo.UserF7PageConfig;
import kd.bos.entity.pojo.UserF7PageDTO;
import kd.bos.entity.pojo.UserF7PageEntity;
import kd.bos.entity.pojo.UserF7StartPageOrg;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.list.UserList;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description 人员F7
 */
public class UserListPlugin extends AbstractBaseMobListPlugin {

    /**
     * Key of the UserList control. getDataListKey returns the same key, so the listener
     * registration and the base class's data binding both target this control.
     */
    private static final String USER_LIST = "userlist";

    /**
     * F7首页数据
     */
    private static final String KEY_F7_INDEX_PAGE_DATA = "mobile_user_f7_index_data";

    /**
     * Outer key of the nested setting JSON path __useruistate__ → userList → frequentContacts;
     * getAndSetFavoriteSetting creates each missing level before reading or writing the contact
     * array.
     */
    private static final String KEY_SETTING_STATE = "__useruistate__";

    /**
     * Middle level of that path, holding the object whose frequentContacts entry stores the
     * contact array.
     */
    private static final String KEY_SETTING_USER = "userList";

    /**
     * Holds a JSON array string of {id, frequency} objects, which is parsed into UserDTO
     * instances.
     */
    private static final String KEY_SETTING_COMMONLY = "frequentContacts";

    /**
     * Per-contact selection count; a contact seen for the first time is written with 1, and each
     * later pick adds one.
     */
    private static final String KEY_COMMONLY_USER_FREQUENCY = "frequency";

    /**
     * Columns read for every user row. position and ispartjob are aliased so query can read them
     * by short name; because they come from the entry rows, one user can come back as several
     * rows.
     */
    private static final String USER_SELECT_FIELDS = "id,picturefield,entryentity.position position,entryentity.ispartjob ispartjob";

    /**
     * Page-cache key for the computed order-by string, so the list metadata is read at most once
     * per page unless the string is blank.
     */
    private static final String CACHE_ORDER_BY = "orderBy";

    /**
     * Department field of the user's entry rows, used both to limit users to allowed departments
     * and to select the users of one department.
     */
    private static final String ENTRYENTITY_DPT = "entryentity.dpt";

    /**
     * 无行政组织"所属部门"数据
     */
    private static final long NO_ORG_ID = -17L;

    /**
     * Display name of the synthetic department node that groups users with no entry row; it is
     * loaded through ResManager so it follows the session language.
     */
    private final String NO_ORG_NAME = ResManager.loadKDString("未分配部门", "UserListPlugin_0", "bos-designer-plugin");

    /**
     * 缓存过滤条件
     */
    private static final String CACHE_FILTER = "CACHE_FILTER_UserMobList";

    /**
     * 过滤条件
     */
    private QFilter cacheFilter;

    /**
     * The null check lets forms that lack the userlist control skip the listener instead of
     * failing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        UserList userList = (UserList) this.getView().getControl(USER_LIST);
        if (userList != null) {
            userList.addListSelectedListener(this);
        }
    }

    /**
     * 实体标识
     */
    @Override
    protected String getEntityNumber() {
        return "bos_user";
    }

    /**
     * 首次新建前端页面后
     */
    @Override
    public void afterCreateNewMobData(EventObject e) {
        // A blank initOrgId (null or empty) is sent as an empty string, so the client always gets
        // a string; this goes out once, with MobEventType.NONE.
        Object initOrgId = this.getView().getFormShowParameter().getCustomParam("initOrgId");
        UserF7InitDTO userF7InitDTO = new UserF7InitDTO();
        if (StringUtils.isBlank(initOrgId)) {
            userF7InitDTO.setInitOrgId("");
        } else {
            userF7InitDTO.setInitOrgId(String.valueOf(initOrgId));
        }
        this.updateControlStates(userF7InitDTO, MobEventType.NONE);
    }

    /**
     * 缓存初始化需要控制的单据id，返回单据id集合
     */
    @Override
    protected Set<Long> cacheInitFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customFilterParam = formShowParameter.getCustomParam("UserEditCustomFilter");
        // The caller's custom filter and the optional orgList department filter are both added
        // before cacheIdRange runs, so the computed id range reflects them.
        addFilter(MobileListPluginUtils.analysisCustomParam(customFilterParam));
        List<Object> paramOrgList = (List<Object>)this.getView().getFormShowParameter().getCustomParam("orgList");
        if (paramOrgList != null) {
            this.addFilter(new QFilter(ENTRYENTITY_DPT, "in",
                    convertType(paramOrgList)));
        }
        // Allowed user ids; the same range is later read back through getCacheIdRange by the home
        // page and getCommonFilter.
        Set<Long> userIds = cacheIdRange(true, ENTRYENTITY_DPT);
        int inMaxSize = HugeInConfig.inMaxSize();
        // When the range exceeds the in-list limit, the active filters are merged and serialized
        // under CACHE_FILTER, so getCommonFilter can later query by conditions rather than a huge
        // id list. Example: with a limit of 1000, 1500 ids store the filter, while 800 ids store
        // nothing. A blank string is stored when no filter exists, and getCacheFilter turns that
        // back into null.
        if (userIds.size() > inMaxSize) {
            List<QFilter> filters = this.getFilters();
            for (QFilter filter : filters) {
                cacheFilter = MobileListPluginUtils.addFilter(cacheFilter, filter);
            }
            String filterCache = "";
            if (cacheFilter != null) {
                filterCache = cacheFilter.toSerializedString();
            }
            this.getPageCache().put(CACHE_FILTER, filterCache);
        }
        // The tree is built from id 0 over the cached department range.
        OrgMobileTree orgTree = this.getOrgTree();
        TreeNode rootNode = orgTree.initialize(0L, this.getCacheOrgIdRange(),
                false);
        // If the range yields no root but users exist, the root becomes the synthetic
        // no-department node so those users stay reachable.
        if (StringUtils.isBlank(rootNode.getId()) && !userIds.isEmpty()) {
            rootNode.setId(Long.toString(NO_ORG_ID));
            rootNode.setText(NO_ORG_NAME);
        }
        // Caches the root only after the possible rewrite above, so later requests see the
        // synthetic root.
        orgTree.cacheRootNode();
        return userIds;
    }

    /**
     * Returns the field when set; otherwise it rebuilds from the page cache, because the field is
     * empty on a fresh plugin instance. A blank cache entry yields null.
     */
    private QFilter getCacheFilter() {
        if (cacheFilter != null) {
            return cacheFilter;
        }
        String cache = this.getPageCache().get(CACHE_FILTER);
        if (StringUtils.isBlank(cache)) {
            return null;
        }
        cacheFilter = QFilter.fromSerializedString(cache);
        return cacheFilter;
    }

    /**
     * 默认过滤掉的用户id
     */
    @Override
    protected List<Long> getExcludeIds() {
        // Fixed user ids that are always left out of the list; the capacity of 4 matches the
        // number of entries.
        List<Long> ids = new ArrayList<>(4);
        ids.add(1L);
        ids.add(2L);
        ids.add(3L);
        ids.add(10L);
        return ids;
    }

    /**
     * 绑定前端数据，参数为上次选中的部门id
     */
    @Override
    protected void bindData(Object param) {
        // A blank param opens the start page. Otherwise it must be a numeric department id, or
        // Long.parseLong throws NumberFormatException.
        UserF7PageDTO userF7PageDTO;
        if (StringUtils.isBlank(param)) {
            userF7PageDTO = this.getHomeData();
        } else {
            long orgId = Long.parseLong(param.toString());
            userF7PageDTO = this.getPageData(orgId);
        }
        // The event type follows the page type of the DTO actually returned, including one read
        // from cache, not the branch taken above.
        if (Objects.equals(MobileUserF7PageTypeEnum.START_PAGE.getType(), userF7PageDTO.getValue().getPageType())) {
            this.updateControlStates(userF7PageDTO, MobEventType.HOME);
        } else {
            this.updateControlStates(userF7PageDTO, MobEventType.PAGE);
        }
    }

    /**
     * 首页数据
     */
    private UserF7PageDTO getHomeData() {
        // The cached start page includes the config built on first use, so isMulti, mustInput and
        // selected are not re-read on later visits.
        String cache = this.getPageCache().get(KEY_F7_INDEX_PAGE_DATA);
        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, UserF7PageDTO.class);
        }
        UserF7PageDTO userF7PageDTO = new UserF7PageDTO();
        UserF7PageEntity userF7PageEntity = new UserF7PageEntity();
        /*
         * page_config
         */
        userF7PageEntity.setConfig(this.getUserF7Config());
        /*
         * 首页
         */
        List<Long> rangeIds = getCacheIdRange();
        userF7PageEntity.setPageType(MobileUserF7PageTypeEnum.START_PAGE.getType());
        userF7PageEntity.setStartPageOrg(this.getHomeOrgData(rangeIds));
        userF7PageEntity.setUsers(this.getHomeUserData(rangeIds));
        userF7PageDTO.setValue(userF7PageEntity);
        this.getPageCache().put(KEY_F7_INDEX_PAGE_DATA, SerializationUtils.toJsonString(userF7PageDTO));
        return userF7PageDTO;
    }

    /**
     * 非首页数据
     */
    private UserF7PageDTO getPageData(long orgId) {
        // Each department page is cached under its id string, e.g. "-17" for the no-department
        // page; the config inside is frozen the same way as on the start page.
        String cache = this.getPageCache().get(Long.toString(orgId));
        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, UserF7PageDTO.class);
        }
        UserF7PageDTO userF7PageDTO = new UserF7PageDTO();
        UserF7PageEntity userF7PageEntity = new UserF7PageEntity();
        /*
         * page_config
         */
        userF7PageEntity.setConfig(this.getUserF7Config());
        /*
         * 非首页
         */
        userF7PageEntity.setPageType(MobileUserF7PageTypeEnum.ORG_PAGE.getType());
        userF7PageEntity.setOrgs(this.getPageOrgData(orgId));
        userF7PageEntity.setUsers(this.getPageUserData(orgId));
        // Breadcrumb from the root to the selected department, used by the client to show and step
        // back through the path.
        userF7PageEntity.setOrgHierarchy(this.getOrgNavigation(orgId));
        userF7PageDTO.setValue(userF7PageEntity);
        this.getPageCache().put(Long.toString(orgId), SerializationUtils.toJsonString(userF7PageDTO));
        return userF7PageDTO;
    }

    /**
     * 非首页组织导航列表，返回有序结构用于前端显示回显。
     */
    private List<OrganizationDTO> getOrgNavigation(long orgId) {
        // The no-department node is synthetic, so its path is assembled by hand: the root (if it
        // has an id), then the node under it. When cacheInitFilter already made the root itself
        // the no-department node, only the root is listed. Otherwise the path comes from
        // queryParentNodeById. hc is true whenever the children list is non-null, even an empty
        // one, and hp is true when a parent id is present.
        OrgMobileTree orgTree = this.getOrgTree();
        List<TreeNode> treeNodeList;
        if (orgId == NO_ORG_ID) {
            treeNodeList = new ArrayList<>(2);
            TreeNode rootNode = orgTree.getRootNode();
            if (StringUtils.isNotBlank(rootNode.getId())) {
                treeNodeList.add(rootNode);
            }
            String noOrgId = Long.toString(NO_ORG_ID);
            if (!Objects.equals(rootNode.getId(), noOrgId)) {
                TreeNode noOrgNode = rootNode.getTreeNode(noOrgId);
                if (noOrgNode != null) {
                    treeNodeList.add(noOrgNode);
                }
            }
        } else {
            treeNodeList = orgTree.queryParentNodeById(String.valueOf(orgId));
        }
        List<OrganizationDTO> orderOrgList = new ArrayList<>(treeNodeList.size());
        for (TreeNode child : treeNodeList) {
            OrganizationDTO organizationDTO = new OrganizationDTO();
            organizationDTO.setId(child.getId());
            organizationDTO.setName(child.getText());
            organizationDTO.setHc(child.getChildren() != null);
            organizationDTO.setHp(StringUtils.isNotBlank(child.getParentid()));
            orderOrgList.add(organizationDTO);
        }
        return orderOrgList;
    }

    /**
     * 获取首页头
     */
    private UserF7StartPageOrg getHomeOrgData(List<Long> rangeIds) {
        // The root id is always set. With an empty user range the name becomes the "no selectable
        // users" text and dpt stays null. The viewer's main department is shown only if it is
        // non-zero and inside the cached department range; it is looked up in the loaded tree
        // first, then by queryOne.
        EntityBaseInfo rootOrgInfo = new EntityBaseInfo();
        EntityBaseInfo dptInfo = null;
        OrgMobileTree orgTree = this.getOrgTree();
        TreeNode rootNode = orgTree.getRootNode();
        rootOrgInfo.setId(rootNode.getId());
        if (rangeIds.isEmpty()) {
            rootOrgInfo.setName(ResManager.loadKDString("暂无可选人员", "UserListPlugin_1", "bos-designer-plugin"));
        } else {
            rootOrgInfo.setName(rootNode.getText());
            long mainOrgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
            if (mainOrgId != 0L
                    && getCacheOrgIdRange().contains(mainOrgId)) {
                TreeNode dptTreeNode = rootNode.getTreeNode(Long.toString(mainOrgId));
                if (dptTreeNode == null) {
                    dptTreeNode = orgTree.queryOne(mainOrgId);
                }
                if (dptTreeNode != null) {
                    dptInfo = new EntityBaseInfo();
                    dptInfo.setId(dptTreeNode.getId());
                    dptInfo.setName(dptTreeNode.getText());
                }
            }
        }
        UserF7StartPageOrg userF7StartPageOrg = new UserF7StartPageOrg();
        userF7StartPageOrg.setOrg(rootOrgInfo);
        userF7StartPageOrg.setDpt(dptInfo);
        return userF7StartPageOrg;
    }

    /**
     * 获取首页数据
     */
    private Collection<UserDTO> getHomeUserData(List<Long> rangeIds) {
        // Reads the stored contacts without changing them (null argument), keeps only non-blank
        // ids inside the user range, and queries those users. Ids are parsed with Long.valueOf, so
        // a non-numeric stored id throws. The result follows getOrderBy, not contact frequency,
        // and has no department name because isSearchEvent is false.
        if (rangeIds.isEmpty()) {
            return Collections.emptyList();
        }
        //取出常用联系人
        List<UserDTO> userDTOList = this.getAndSetFavoriteSetting(null);
        if (CollectionUtils.isEmpty(userDTOList)) {
            return Collections.emptyList();
        }
        //过滤出权限范围内的人员
        List<Long> userIds = new ArrayList<>(userDTOList.size());
        for (Iterator<UserDTO> iterator = userDTOList.iterator(); iterator.hasNext(); ) {
            UserDTO dto = iterator.next();
            String idStr = dto.getId();
            if (StringUtils.isBlank(idStr)) {
                continue;
            }
            Long id = Long.valueOf(idStr);
            if (rangeIds.contains(id)) {
                userIds.add(id);
            }
        }
        if (userIds.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", "in", userIds);
        return this.query(filter, false);
    }

    /**
     * 非首页返回指定部门下的下级部门数据
     */
    private List<OrganizationDTO> getPageOrgData(long orgId) {
        // The synthetic no-department node has no sub-departments.
        if (orgId == NO_ORG_ID) {
            return new ArrayList<>(0);
        }
        OrgMobileTree orgTree = this.getOrgTree();
        List<TreeNode> treeNodeList = orgTree.query(orgId, getCacheOrgIdRange());
        TreeNode rootNode = orgTree.getRootNode();
        String rootOrgId = rootNode.getId();
        // When the root itself is requested, the no-department node is attached under it once and
        // the root is re-cached. The root's children, including that node, are then returned
        // instead of the queried list.
        if (Objects.equals(rootOrgId, Long.toString(orgId))) {
            String noOrgId = Long.toString(NO_ORG_ID);
            TreeNode noOrgNode = rootNode.getTreeNode(noOrgId);
            if (noOrgNode == null) {
                noOrgNode = new TreeNode(rootOrgId, noOrgId, NO_ORG_NAME);
                rootNode.addChild(noOrgNode);
                orgTree.cacheRootNode();
            }
            treeNodeList = rootNode.getChildren();
        }
        List<OrganizationDTO> result = new ArrayList<>(treeNodeList.size());
        for (TreeNode treeNode : treeNodeList) {
            OrganizationDTO orgDTO = new OrganizationDTO();
            orgDTO.setId(treeNode.getId());
            orgDTO.setName(treeNode.getText());
            orgDTO.setLongNumber(treeNode.getLongNumber());
            orgDTO.setHc(treeNode.getChildren() != null);
            orgDTO.setHp(StringUtils.isNotBlank(treeNode.getParentid()));
            result.add(orgDTO);
        }
        return result;
    }

    /**
     * 非首页返回指定部门下的人员
     */
    private Collection<UserDTO> getPageUserData(long orgId) {
        // The no-department page selects users without entry rows. A normal department must lie in
        // the cached department range, or an empty list is returned without querying. Either way
        // the common filter is combined with AND.
        QFilter filter;
        if (orgId == NO_ORG_ID) {
            // 查询条件加上分录为空的条件
            filter = QFilter.isNull("entryentity");
        } else {
            // 是否在权限范围内
            if (!this.getCacheOrgIdRange().contains(orgId)) {
                return Collections.emptyList();
            }
            filter = new QFilter(ENTRYENTITY_DPT, "=", orgId);
        }
        filter = filter.and(this.getCommonFilter());
        return this.query(filter, false);
    }

    /**
     * 获取公共过滤条件
     * 人员数量超过in查询上限时使用缓存的过滤条件
     */
    @Override
    protected QFilter getCommonFilter() {
        // Tracing only records tags when the span is realtime; the decision below does not depend
        // on it. Above the in-list limit the filter serialized by cacheInitFilter replaces the
        // parent's common filter. Example: 1500 ids against a limit of 1000 return the cached
        // filter.
        try (EntityTraceSpan span = EntityTracer.create("AbstractBaseMobListPlugin", "UserListPlugin");) {
            List<Long> userIds = this.getCacheIdRange();
            int userCount = userIds.size();
            int inMaxSize = HugeInConfig.inMaxSize();
            if (span.isRealtime()) {
                span.addLocaleTag("userIds.size", userCount);
                span.addLocaleTag("HugeInConfig.inMaxSize", inMaxSize);
                span.addLocaleTag("Exceeding the limit", userCount > inMaxSize);
                cacheFilter = this.getCacheFilter();
                span.addLocaleTag("cacheFilter", cacheFilter == null ? null : cacheFilter.toSerializedString());
            }
            return userCount > inMaxSize ? this.getCacheFilter() : super.getCommonFilter();
        }
    }

    /**
     * 查询返回DTO数据
     */
    @Override
    protected Object query(QFilter filter) {
        // Search requests go through the path that adds the department name and the
        // department-range condition.
        return this.query(filter, true);
    }

    /**
     * 查询（isSearchEvent为true时为搜索事件，附加部门名称及组织范围过滤）
     */
    private Collection<UserDTO> query(QFilter filter, boolean isSearchEvent) {
        // Builds the column list: the name property, the fixed columns, and for searches one
        // orgName column picked by the display setting. subfullname falls through to fullname
        // after setting the flag, so both read the structure fullname, and both join the structure
        // table with view = 1. The extra search filter keeps rows in allowed departments or rows
        // with no entry at all. isSubFullName stays null for non-search calls, which leaves dpt
        // unset.
        StringJoiner selectFields = new StringJoiner(",");
        // name
        String nameProperty = this.getNameProperty();
        selectFields.add(nameProperty);
        // id,picturefield,entryentity.position position,entryentity.ispartjob ispartjob
        selectFields.add(USER_SELECT_FIELDS);
        QFilter otherFilter = null;
        Boolean isSubFullName = null;
        if (isSearchEvent) {
            isSubFullName = Boolean.FALSE;
            String orgNameDisplayPro = MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), getEntityNumber());
            boolean joinStructureTable = false;
            switch (orgNameDisplayPro) {
                case "simplename":
                    selectFields.add("entryentity.dpt.simplename orgName");
                    break;
                case "subfullname":
                    isSubFullName = Boolean.TRUE;
                case "fullname":
                    selectFields.add("entryentity.dpt.structure.fullname orgName");
                    joinStructureTable = true;
                    break;
                default:
                    selectFields.add("entryentity.dpt.name orgName");
                    break;
            }
            otherFilter = new QFilter(ENTRYENTITY_DPT, "in", this.getCacheOrgIdRange());
            if (joinStructureTable) {
                QFilter viewFilter = new QFilter("entryentity.dpt.structure.view", "=", 1L);
                otherFilter = otherFilter.and(viewFilter);
            }
            otherFilter = otherFilter.or(QFilter.isNull("entryentity"));
        }
        return this.query(new QFilter[]{filter, otherFilter}, selectFields.toString(),
                nameProperty, isSubFullName);
    }

    /**
     * 查询用户列表
     *
     * @param filters        查询条件
     * @param selectFields   查询字段
     * @param nameProperty   name
     * @param isSubFullName  部门简称是否为全名的末端
     */
    private Collection<UserDTO> query(QFilter[] filters, String selectFields, String nameProperty, Boolean isSubFullName) {
        /*
         * 按人员id去重，兼职记录在已存在该人员时跳过
         */
        DynamicObjectCollection userObjCol = QueryServiceHelper.query(this.getEntityNumber(), selectFields,
                filters, this.getOrderBy());
        // An empty result gives a new empty list rather than the query's collection.
        if (CollectionUtils.isEmpty(userObjCol)) {
            return new ArrayList<>(0);
        }
        // LinkedHashMap keyed by user id keeps the query's sort order while folding multiple entry
        // rows into one user.
        Map<String, UserDTO> userDTOMap = new LinkedHashMap<>(userObjCol.size());
        for (DynamicObject userObj : userObjCol) {
            // id
            String userId = userObj.getString("id");
            // ispartjob
            if (userObj.getBoolean("ispartjob")) {
                // 兼职
                if (userDTOMap.containsKey(userId)) {
                    // A part-time row is dropped only if the user was already added; a regular row
                    // always overwrites. Example: rows (u1 part-time A), (u1 regular B) end with
                    // B; rows (u1 regular B), (u1 part-time A) also end with B.
                    continue;
                }
            }
            UserDTO userDTO = new UserDTO();
            userDTO.setId(userObj.getString("id"));
            userDTO.setName(userObj.getString(nameProperty));
            userDTO.setHeadUrl(userObj.getString("picturefield"));
            if (isSubFullName != null) {
                userDTO.setDpt(this.getSubFullName(userObj.getString("orgName"), isSubFullName));
            }
            userDTO.setPosition(userObj.getString("position"));
            userDTO.setShow(true);

            userDTOMap.put(userId, userDTO);
        }
        return userDTOMap.values();
    }

    /**
     * QFilter 查询order by
     */
    @Override
    protected String getOrderBy() {
        // An order-by from the parent wins; only a blank one falls back to the list form's column
        // sorting.
        String orderBy = super.getOrderBy();
        if (StringUtils.isBlank(orderBy)) {
            orderBy = this.getListFormOrderBy();
        }
        return orderBy;
    }

    /**
     * 获取人员列表模型排序字段
     */
    private String getListFormOrderBy() {
        // Joins "fullFieldName sortType" for every list column whose order is not NotOrder, in
        // column order. Any exception falls back to "sortnumber,number" and is logged. Either
        // result is stored in the page cache, but a blank result is recomputed on the next call
        // because the cache check skips blank values.
        String orderBy = this.getPageCache().get(CACHE_ORDER_BY);
        if (StringUtils.isNotBlank(orderBy)) {
            return orderBy;
        }
        try {
            // 实体元数据
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
            // 人员列表模型
            BasedataFormAp rootAp = (BasedataFormAp) ((FormMetadata) MetadataDao.readRuntimeMeta("68bde9ca00000eac", MetaCategory.Form)).getRootAp();
            // 列表模型
            List<ControlAp<?>> items = rootAp.getListMeta().getItems();
            StringJoiner orderByFields = new StringJoiner(",");
            for (ControlAp item : items) {
                if (item instanceof ListColumnAp) {
                    ListColumnAp listColumnAp = (ListColumnAp) item;
                    String sortType = listColumnAp.getOrder();
                    // 忽略不排序字段
                    if (!Objects.equals(SortType.NotOrder.name(), sortType)) {
                        // 全字段名称 排序类型（number asc）
                        orderByFields.add(this.getFullFieldName(dataEntityType, listColumnAp.getListFieldId()) + " " + sortType);
                    }
                }
            }
            orderBy = orderByFields.toString();
        } catch (Exception e) {
            // 默认排序字段
            orderBy = "sortnumber,number";
            log.error("获取人员列表排序字段发生异常。", e);
        }
        this.getPageCache().put(CACHE_ORDER_BY, orderBy);
        return orderBy;
    }

    /**
     * 全字段名称（number或staff.name）
     */
    private String getFullFieldName(MainEntityType dataEntityType, String listFieldId) {
        // FilterField resolves the list field id against the entity type into the dotted path the
        // query expects.
        FilterField filterField = FilterField.create(dataEntityType, listFieldId);
        return filterField.getFullFieldName();
    }

    /**
     * 截取全称的最后两级
     *
     * @return String 部门名称
     */
    private String getSubFullName(String fullName, Boolean isSubFullName) {
        // Keeps the last two "_"-separated parts when there are at least three, e.g. "A_B_C_D"
        // becomes "C_D", while "A_B" stays as is. A false flag or a null name returns the input
        // unchanged. The Boolean is unboxed here, so callers pass it only when it is non-null.
        if (isSubFullName && fullName != null) {
            String[] names = fullName.split("_");
            if (names.length < 3) {
                return fullName;
            }
            return names[names.length - 2] + "_" + names[names.length - 1];
        }
        return fullName;
    }

    /**
     * 获取人员F7前端配置参数
     */
    private UserF7PageConfig getUserF7Config() {
        // The values are cast straight from the base config map; a missing key gives null for that
        // setting.
        Map<String, Object> config = getConfig();
        UserF7PageConfig userF7PageConfig = new UserF7PageConfig();
        userF7PageConfig.setIsMulti((Boolean) config.get("isMulti"));
        userF7PageConfig.setMustInput((Boolean) config.get("mustInput"));
        userF7PageConfig.setSelected((Collection) config.get("selected"));
        return userF7PageConfig;
    }

    /**
     * 搜索下拉多选关闭后转换结果对象返回
     *
     * @param selectedIds 选中数据
     */
    @Override
    protected Object convertSelected(List<Long> selectedIds) {
        // Selected ids are resolved through the non-search path, so the returned users carry no
        // department name.
        QFilter filter = new QFilter("id", "in", selectedIds);
        return this.query(filter, false);
    }

    /**
     * 搜索下拉框选择后触发
     *
     * @param selectedRows 选中数据
     */
    @Override
    protected void beforeDndSelectClosed(ListSelectedRowCollection selectedRows) {
        // Every dropdown selection counts toward the frequent-contacts ranking before the dropdown
        // closes.
        this.updateFavoriteSetting(selectedRows);
    }

    /**
     * 保存设置至用户设置（常用联系人）
     */
    private void updateFavoriteSetting(ListSelectedRowCollection selectedRows) {
        // Ids are taken from each row's primary key as strings. A fresh list is passed because
        // getAndSetFavoriteSetting removes entries from it.
        if (selectedRows.isEmpty()) {
            return;
        }
        List<String> selectedUserIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            selectedUserIds.add(selectedRow.getPrimaryKeyValue().toString());
        }
        this.getAndSetFavoriteSetting(selectedUserIds);
    }

    /**
     * 取保存设置中的常用联系人，并更新保存；{@code selectedUserIds}不为空更新保存，
     * 为空返回已设置的常用联系人
     */
    @SuppressWarnings("unchecked")
    private List<UserDTO> getAndSetFavoriteSetting(List<String> selectedUserIds) {
        // The setting is stored per current user under the form's setting key. Missing JSON levels
        // are created so the write below always has a place to land.
        long userId = RequestContext.get().getCurrUserId();
        String key = this.getSettingKey();
        String commonlyUserCache = UserConfigServiceHelper.getSetting(userId, key);

        JSONObject settingJson;
        if (StringUtils.isEmpty(commonlyUserCache)) {
            settingJson = new JSONObject();
        } else {
            settingJson = JSON.parseObject(commonlyUserCache);
        }
        JSONObject userUIStateJson = settingJson.getJSONObject(KEY_SETTING_STATE);
        if (null == userUIStateJson) {
            userUIStateJson = new JSONObject();
            settingJson.put(KEY_SETTING_STATE, userUIStateJson);
        }
        JSONObject userListJson = userUIStateJson.getJSONObject(KEY_SETTING_USER);
        if (null == userListJson) {
            userListJson = new JSONObject();
            userUIStateJson.put(KEY_SETTING_USER, userListJson);
        }
        String contacts = userListJson.getString(KEY_SETTING_COMMONLY);
        List<UserDTO> userDTOList = new ArrayList<>();
        if (StringUtils.isNotBlank(contacts)) {
            userDTOList = JSON.parseArray(contacts, UserDTO.class);
        }
        // With no selection the stored contacts are returned and nothing is written.
        if (selectedUserIds == null || selectedUserIds.isEmpty()) {
            return userDTOList;
        }
        List<Map<String, Object>> newSettingUsers = new ArrayList<>(userDTOList.size());
        // Each stored contact is kept; if it was selected it is removed from the selection and its
        // frequency rises by one. Whatever remains is new and is appended with frequency 1.
        // Example: stored [{5,2}] with selected ["5","9"] becomes [{5,3},{9,1}].
        for (UserDTO userDTO : userDTOList) {
            // 在已选中情况下，直接remove，这样addUserId中值只剩下新值
            if (selectedUserIds.remove(userDTO.getId())) {
                userDTO.setFrequency(userDTO.getFrequency() + 1);
            }
            Map<String, Object> commonlyMap = new HashMap<>(2);
            commonlyMap.put("id", userDTO.getId());
            commonlyMap.put(KEY_COMMONLY_USER_FREQUENCY, userDTO.getFrequency());
            newSettingUsers.add(commonlyMap);
        }
        for (String addUserId : selectedUserIds) {
            Map<String, Object> commonlyMap = new HashMap<>(2);
            commonlyMap.put("id", addUserId);
            commonlyMap.put(KEY_COMMONLY_USER_FREQUENCY, 1);
            newSettingUsers.add(commonlyMap);
        }
        // 常用联系人频率只增不减，不做清空操作
        userListJson.put(KEY_SETTING_COMMONLY, newSettingUsers);
        // The whole setting JSON, including unrelated keys, is written back. The returned list
        // holds the previously stored contacts with their raised counts, not the newly added ones.
        UserConfigServiceHelper.setSetting(userId, key, settingJson.toJSONString());
        return userDTOList;
    }

    /**
     * 获取SettingKey，有父表单时使用父表单的设置
     */
    private String getSettingKey() {
        // When opened from a parent form, contacts are shared under that form's ".FormSetting"
        // key; otherwise the view's own setting key is used.
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if (StringUtils.isNotBlank(parentFormId)) {
            return parentFormId + ".FormSetting";
        }
        return this.getView().getFormShowParameter().getSettingKey();
    }

    /**
     * 特殊动态单据加载数据
     */
    @Override
    protected String getDataListKey() {
        return USER_LIST;
    }

	@Override
	protected String getBizExtCaseNumber() {
		// Fully qualified class name returned to the base class as this list's business extension
		// case number.
		return "kd.bos.base.mobile.AbstractUserMobileExtendHandler";
	}

}
