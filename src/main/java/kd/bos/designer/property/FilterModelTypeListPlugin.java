/*
 * Narrows a generic basedata list to a set of model types. The set comes from the comma-separated
 * modeltype custom parameter. Only while the entity type is built, and only when that parameter
 * yields nothing, it may also come from modeltype "=" or "in" filters already on the list's filter
 * parameter. billListGetEntityType cuts the modeltype combo down to those values, and setFilter
 * adds a modeltype "in" condition to the query. An empty set leaves both the entity type and the
 * query untouched.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * 通用基础资料界面插件，对通用基础资料进行过滤，按指定的modelType进行过滤。
 */
public class FilterModelTypeListPlugin extends AbstractListPlugin {
	
	/*
	 * 基础资料建模类型，固化的参数名
	 */
	private static final String CUSTPARAM_MODELTYPE = "modeltype";
	/**
	 * Property name on the entity and field name in queries; it has the same text as the custom
	 * parameter name but a different role.
	 */
	private static final String KEY_MODELTYPE = "modeltype";
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ListView listView = (ListView) e.getSource();
        listView.getListModel();
      
    }
	/*
	 * (non-Javadoc)
	 * @see kd.bos.list.plugin.AbstractListPlugin#billListGetEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs)
	 */
	@Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        super.billListGetEntityType(args);

        // true lets the set come from existing list filters when the custom parameter is absent.
        Set<String> modelTypes = getFilterModelTypes(true);
        if (modelTypes == null || modelTypes.isEmpty()) {
            return;
        }

        MainEntityType oldMainType = (MainEntityType) args.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            // The combo is narrowed on a clone, which is handed back through setNewEntityType; a
            // failed clone is rethrown as KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("", exp.getMessage()));
        }
        ComboProp comboProp = (ComboProp) newMainType.getProperty(KEY_MODELTYPE);

        //只保留指定类型的下拉项
        List<ValueMapItem> items = new ArrayList<>(modelTypes.size());
        // Items keep their original order, and a model type with no matching combo item adds
        // nothing.
        for (ValueMapItem item: comboProp.getComboItems()) {
        	if (modelTypes.contains(item.getValue())) {
        		items.add(item);
        	}
        }

        comboProp.setComboItems(items);
        args.setNewEntityType(newMainType);
    }

	/*
	 * (non-Javadoc)
	 * @see kd.bos.list.plugin.AbstractListPlugin#setFilter(kd.bos.form.events.SetFilterEvent)
	 */
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		
		// false means only the custom parameter can add the query condition; types found in
		// existing list filters are not used here.
		Set<String> modelTypes = getFilterModelTypes(false);
		if (modelTypes == null || modelTypes.isEmpty()) {
			return;
		}
		
		List<QFilter> filters = new ArrayList<QFilter>(1);
		// For example, a parameter of "a,b" yields the condition modeltype in (a, b).
		filters.add(new QFilter(KEY_MODELTYPE, "in", modelTypes));
		e.setCustomQFilters(filters); 
	}
	
	private Set<String> getFilterModelTypes(boolean includeFilter) {
		Set<String> modelTypes = null;
		try {
			modelTypes = new HashSet<String>(4);
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			
			//根据自定义参数进行获取
			String modelTypeParam = (String) showParameter.getCustomParam(CUSTPARAM_MODELTYPE);
			// For example, " a, b,,c" becomes {a, b, c}: blank parts are skipped and each part is
			// trimmed.
			if (StringUtils.isNotBlank(modelTypeParam)) {
				String[] modelTypeParts = StringUtils.split(modelTypeParam, ",");
				for (String modelType: modelTypeParts) {
					if (StringUtils.isNotBlank(modelType)) {
						modelTypes.add(modelType.trim());
					}
				}
			}
			
			//显示参数modeltype没有，则从qFilters中找
			if (modelTypes.isEmpty() && includeFilter && showParameter instanceof ListShowParameter) {
                // Reached only when the parameter gave nothing. Top-level filters on modeltype
                // with "=" or "in" contribute their values, and so do matching filters nested
                // under those same filters.
                ListShowParameter listShowParameter = (ListShowParameter) showParameter;

                if (listShowParameter.getListFilterParameter() == null
                        || listShowParameter.getListFilterParameter().getQFilters() == null
                        || listShowParameter.getListFilterParameter().getQFilters().isEmpty()) {
                    // With no list filters, the empty set is returned.
                    return modelTypes;
                }
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

                for (QFilter qFilter : qFilters) {
                    if (isModelTypeFilter(qFilter)) {
                        convertValueType(qFilter.getValue(), modelTypes);

                        for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
                            QFilter nestFilter = nest.getFilter();
                            if (isModelTypeFilter(nestFilter)) {
                                convertValueType(nestFilter.getValue(), modelTypes);
                            }
                        }
                    }
                }
            }
		} catch (RuntimeException exp) {
			// Any runtime failure while reading parameters or filters yields an empty set, which
			// makes both callers skip filtering.
			modelTypes = new HashSet<String>(0);
		}
		return modelTypes;
	}

	private boolean isModelTypeFilter(QFilter filter) {
		return StringUtils.equals(filter.getProperty(), KEY_MODELTYPE)
                && (StringUtils.equals(filter.getCP(), "=")
                    || StringUtils.equals(filter.getCP(), "in"));
	}

	/**
	 * A string value is trimmed and added; Object arrays, lists and sets contribute their
	 * non-blank string elements without trimming; null and other types add nothing.
	 */
	private void convertValueType(Object qfilterValue, Set<String> modelTypes) {

		if (qfilterValue == null) {
			return;
		}
		if (qfilterValue instanceof String) {
            String modelType = (String) qfilterValue;
            if (StringUtils.isNotBlank(modelType)) {
                modelTypes.add(modelType.trim());
            }
        }
        if (qfilterValue.getClass().isArray()) {
			Object[] values = (Object[]) qfilterValue;
			for (Object value : values) {
				if (value instanceof String) {
					String modelType = (String) value;
					if (StringUtils.isNotBlank(modelType)) {
						modelTypes.add(modelType);
					}
				}
			}
		} else if (qfilterValue instanceof List<?>) {
			List<?> values = (List<?>) qfilterValue;
			for (Object value : values) {
				if (value instanceof String) {
					String modelType = (String) value;
					if (StringUtils.isNotBlank(modelType)) {
						modelTypes.add(modelType);
					}
				}
			}
		} else if (qfilterValue instanceof Set<?>) {
			Set<?> values = (Set<?>) qfilterValue;
			for (Object value : values) {
				if (value instanceof String) {
					String modelType = (String) value;
					if (StringUtils.isNotBlank(modelType)) {
						modelTypes.add(modelType);
					}
				}
			}
		}
	}
}
