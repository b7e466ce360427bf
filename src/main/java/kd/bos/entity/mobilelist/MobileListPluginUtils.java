/*
 * Static helpers for mobile list plugins. One part resolves which property of an org object is
 * shown as its name, caching the result in the view's page cache per entity so later calls in the
 * same page skip the parameter lookup. The other part builds a combined QFilter from custom filter
 * parameters.
 */
package kd.bos.entity.mobilelist;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 移动列表插件工具类
 */
public class MobileListPluginUtils {

    /**
     * Used only to record failures while parsing list-form filter parameters.
     */
    private static final Log log = LogFactory.getLog(MobileListPluginUtils.class);

    /**
     * Serves as the cache-key prefix, as the custom parameter name and as the bill parameter name.
     */
    public static final String ORG_NAME_DISPLAY_PRO = "orgNameDisplayPro";

    private MobileListPluginUtils() {

    }

    /**
     * 获取组织在列表界面的名称显示
     */
    public static String getOrgDisplayName(IFormView view, String entityName,
        DynamicObject orgObj) {

        return getOrgDisplayName(getOrgNameDisplayPro(view, entityName), orgObj);

    }

    /**
     * 获取组织在列表界面的名称显示
     */
    public static String getOrgDisplayName(String orgNameDisplayPro, DynamicObject orgObj) {

        // orgObj must not be null; the value of the property named by orgNameDisplayPro is
        // returned.
        return orgObj.getString(orgNameDisplayPro);

    }

    /**
     * 获取显示名称参数-组织
     */
    public static String getOrgNameDisplayPro(IFormView view, String entityName) {
        // For entity name "e1", the cache key is "orgNameDisplayProe1", so each entity gets its
        // own cached value.
        String cacheKey = ORG_NAME_DISPLAY_PRO + entityName;
        String orgNameDisplayPro = view.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(orgNameDisplayPro)) {
            return orgNameDisplayPro;
        }

        // Lookup order is the form's custom parameter, then the bill parameter, then "name" when
        // both are blank or the bill parameter lookup throws.
        Object customParam = view.getFormShowParameter().getCustomParam(ORG_NAME_DISPLAY_PRO);
        if (StringUtils.isNotBlank(customParam)) {
            orgNameDisplayPro = customParam.toString();
        } else {
            try {
                Object billParameter = SystemParamServiceHelper.getBillParameter(entityName, ORG_NAME_DISPLAY_PRO);
                if (StringUtils.isBlank(billParameter)) {
                    orgNameDisplayPro = "name";
                } else {
                    orgNameDisplayPro = billParameter.toString();
                }
            } catch (Exception e) {
                orgNameDisplayPro = "name";
            }
        }
        // The fallback "name" is cached as well, so a failed lookup is not retried within the same
        // page.
        view.getPageCache().put(cacheKey, orgNameDisplayPro);
        return orgNameDisplayPro;
    }

    /**
     * Accepts either one serialized QFilter string or a list of JSON-serialized QFilters; list
     * entries are ANDed in order and blank ones skipped, so ["f1", "", "f2"] gives f1.and(f2).
     * Null, blank or other input types yield null. An exception while parsing the list is logged,
     * and the filters combined so far are returned.
     */
    public static QFilter analysisCustomParam(Object paramObject) {
        if (paramObject == null || StringUtils.isBlank(paramObject)) {
            return null;
        }
        QFilter otherQFilters = null;
        if (paramObject instanceof String) {
            otherQFilters = QFilter.fromSerializedString((String) paramObject);
        } else if (paramObject instanceof List) {
            try {
                List<Object> filterList = (List<Object>) paramObject;
                for (Object otherFilterJson : filterList) {
                    if (StringUtils.isBlank(otherFilterJson)) {
                        continue;
                    }
                    QFilter otherFilter =
                        (QFilter)SerializationUtils.fromJsonString(otherFilterJson.toString(), QFilter.class);
                    if (otherQFilters == null) {
                        otherQFilters = otherFilter;
                    } else {
                        otherQFilters = otherQFilters.and(otherFilter);
                    }
                }
            } catch (Exception e) {
                log.error("解析移动端过滤条件发生异常", e);
            }
        }

        return otherQFilters;
    }

    /**
     * Null-tolerant AND: returns otherFilter when filter is null, leaves filter unchanged when
     * otherFilter is null, and returns null when both are null.
     */
    public static QFilter addFilter(QFilter filter, QFilter otherFilter) {
        if (filter == null) {
            filter = otherFilter;
        } else if (null != otherFilter){
            filter = filter.and(otherFilter);
        }
        return filter;
    }

}
