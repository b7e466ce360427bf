/*
 * Runs a dialog that wraps a single filter grid and returns the edited filter condition to the
 * parent page as JSON. The parent passes an entity number, plus either a key into its own page
 * cache holding filter-column JSON or a build-option JSON. beforeBindData sets the grid's columns
 * first, and afterBindData then loads the initial condition, so the columns exist before the value
 * is applied. Without an entity number neither step configures the grid. OK serializes the grid's
 * current condition, returns it to the parent and closes.
 */
package kd.bos.designer.property.common;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class FilterConditionPlugin extends AbstractFormPlugin {
	
	private static final String KEY_FILTERGRID = "filtergrid";
	private static final String KEY_OK = "btnok";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		this.addClickListeners(new String[] {KEY_OK});
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityNumber = (String)showParameter.getCustomParam("filter_entitynumber");
		// Cached columns from the parent page win. Otherwise columns are built from entity
		// metadata, using the given option or a default one.
		if(StringUtils.isNotBlank(entityNumber)) {
			String optionStr = (String)showParameter.getCustomParam("filter_fieldoption");
			String filterColumnsStr = null;
			String cacheKey = (String)showParameter.getCustomParam("filter_fieldcolumns");
			if(StringUtils.isNotBlank(cacheKey)) {
				IFormView parentView = this.getView().getViewNoPlugin(showParameter.getParentPageId());
				filterColumnsStr = (parentView == null) ? null : (String)parentView.getPageCache().getBigObject(cacheKey);
			}
			if(StringUtils.isNotBlank(filterColumnsStr)) {
				// The JSON is read as a plain List, and each element is used as a column map.
				List<Map<String, Object>> filterColumns = (List<Map<String, Object>>)SerializationUtils.fromJsonString(filterColumnsStr, List.class);
				this.setFilterMetadata(entityNumber, filterColumns);
			}else {
				FilterFieldBuildOption option = StringUtils.isBlank(optionStr) ? new FilterFieldBuildOption() : 
					(FilterFieldBuildOption)SerializationUtils.fromJsonString(optionStr, FilterFieldBuildOption.class);
				this.setFilterMetadata(entityNumber, option);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityNumber = (String)showParameter.getCustomParam("filter_entitynumber");
		if(StringUtils.isNotBlank(entityNumber)) {
			String filterStr = (String)showParameter.getCustomParam("filter_condition_json");
			// A blank condition JSON loads an empty FilterCondition, so the grid always receives a
			// value.
			FilterCondition filterCondition = StringUtils.isBlank(filterStr) ? new FilterCondition() :
				(FilterCondition)SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
			this.setFilterCondition(filterCondition);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		// Only OK returns data, so closing the dialog any other way returns nothing to the parent.
		if(StringUtils.equals(source.getKey(), KEY_OK)) {
			FilterCondition filterCondition = this.getFilterContion();
			String filterJson = SerializationUtils.toJsonString(filterCondition);
			this.getView().returnDataToParent(filterJson);
			this.getView().close();
		}
	}
	
	
	/**
	 * Builds columns from the entity's metadata and the option, then delegates to the overload
	 * that applies them.
	 */
	private void setFilterMetadata(String entityNumber, FilterFieldBuildOption option){
    	MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
    	List<Map<String, Object>> filterColumns = FormTreeBuilder.buildFilterColumns(mainType, option);
    	setFilterMetadata(entityNumber, filterColumns);
    }
	
	private void setFilterMetadata(String entityNumber, List<Map<String, Object>> filterColumns) {
		FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
		filterGrid.setEntityNumber(entityNumber);
    	filterGrid.setFilterColumns(filterColumns);
	}

	private void setFilterCondition(FilterCondition filterCondition) {
		FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
		filterGrid.SetValue(filterCondition);
	}
	
	private FilterCondition getFilterContion() {
		FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
		// Reads the condition from the grid's current state, so it reflects the user's edits
		// rather than the initial value.
		return filterGrid.getFilterGridState().getFilterCondition();
	}

}
