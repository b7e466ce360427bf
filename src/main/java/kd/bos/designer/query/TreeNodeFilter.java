/*
 * Filters cloud and application tree nodes for the current user. It drops disabled clouds and
 * apps, limits apps to the user's admin app range when one applies, and drops clouds left with no
 * apps. The disabled id sets and the admin range are loaded once in the constructor, so an
 * instance reflects the state at construction time. When the system parameter turns filtering off,
 * both methods return new lists holding the same input nodes, unfiltered.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 过滤云和应用的类
 *
 */
class TreeNodeFilter {
    private Set<String> disabledAppIds;
    private Set<String> disabledCloudIds;
    private AdminAppResult adminAppResult;
    /**
     * The field initializer runs before the constructor body, so the constructor can already
     * decide whether to load any filter data.
     */
    private final boolean isNeedFilter = isUseNewAppInfo();

    TreeNodeFilter() {
        if (this.isNeedFilter) {
            disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            // These fields stay null when filtering is off; both filter methods return before
            // reading them in that case.
            adminAppResult = PermissionServiceHelper
                    .getAdminApps(Long.valueOf(RequestContext.get().getCurrUserId()));
        }

    }

    /**
     * 过滤云节点和应用节点
     */
    List<TreeNode> filterCloudTreeNode(List<TreeNode> clouds) {
        List<TreeNode> filterClouds = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(clouds)) {
            return filterClouds;
        }
        if (!this.isNeedFilter) {
            filterClouds.addAll(clouds);
            return filterClouds;
        }
        // 判断业务云是否被停用，超管可以看到所有业务云，有权限的普通用户能看到自己授权的业务云
        // 判断业务云下的,应用是否被停用，超管可以看到所有业务云，有权限的普通用户能看到自己授权的业务云
        for (TreeNode cloud : clouds) {
            String id = cloud.getId();

            if (CollectionUtils.isNotEmpty(disabledCloudIds) && disabledCloudIds.contains(id)) {
                continue;
            }
            // 云下应用是否过滤
            List<TreeNode> appTreeNode = filterAppTreeNode(cloud.getChildren());
            if (CollectionUtils.isEmpty(appTreeNode)) {
                // 若应用列表为空,则过滤云
                continue;
            }
            // 过滤后重新设置 业务云子节点
            cloud.setChildren(appTreeNode);

            filterClouds.add(cloud);

        }
        return filterClouds;
    }

    /**
     * 过滤应用节点
     */
    List<TreeNode> filterAppTreeNode(List<TreeNode> apps) {
        List<TreeNode> filterApps = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(apps)) {
            return filterApps;
        }
        if (!this.isNeedFilter) {
            filterApps.addAll(apps);
            return filterApps;
        }

        // 超管可以看到所有业务云，有权限的普通用户能看到自己授权的业务云
        Set<String> adminApps = (this.adminAppResult != null && this.adminAppResult.needAdminAppRange())
                ? new HashSet<>(adminAppResult.getAppIds())
                : null;
        for (TreeNode app : apps) {
            String id = app.getId();
            // 应用是否停用
            if ((CollectionUtils.isNotEmpty(disabledAppIds) && disabledAppIds.contains(id))) {
                continue;
            }

            // 是超管或者 应用在授权范围内
            if (adminApps == null || adminApps.contains(id)) {
                filterApps.add(app);
            }
        }
        return filterApps;
    }

    /**
     * 是否使用新的应用信息
     */
    private static boolean isUseNewAppInfo() {
        CustomParam customParam = new CustomParam();
        Map<String, String> customParameter = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // A missing key defaults to "true". Filtering is therefore on unless the value is set to
        // something other than true, with case ignored by parseBoolean.
        return Boolean.parseBoolean(customParameter.getOrDefault("SVC_IS_USE_NEW_APP_INFO", "true"));
    }


}
