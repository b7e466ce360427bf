/*
 * Customizes the bill-list designer for query lists: new forms get a QueryListFormAp root and the
 * "QueryListModel" model type, the flag from isNewFilter is false, and toolbar items come from
 * QueryMetadataHelper. getContext loads designer metadata for the form id held in the page cache
 * and resolves the query entity to its edit entity through getEditEntityId. It then returns the
 * edit entity's items, with the query's Operations and PermissionItems copied onto the first one.
 * getPermissionItemsContext builds a two-level list from the query's own metadata: a base-info
 * row, then the operations when present. Both methods need the page cache "id" entry before they
 * are called.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.query.QueryMetadataHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.QueryListFormAp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class QueryListDesigner extends BillListCDWDesignerPlugin {
  
	 private static final String ENTIRY_META = "entitymeta";
  
	  private static final String ITEMS = "Items";
	  
	  private static final String OPERATIONS = "Operations";
  
	  @Override
	  protected String getDesignerKey() {
	    return "formdesigner";
	  }
	
	  protected ListFormAp createListFormAp(){
			return new QueryListFormAp();
		}
	  
	  @Override
	  protected boolean isNewFilter() {
		  return false;
	  }
	  
	  	@Override
		public FormMetadata createBlankFormMetadata(String name,String entityId){
			FormMetadata form = super.createBlankFormMetadata(name,entityId);
			// The model type is set after the parent builds the form, so it replaces any model
			// type the parent assigned.
			form.setModelType("QueryListModel");
			return form;
		}
	  
    @Override
	public List<Map<String, Object>> getContext() {
		  
	      String queryFormId = this.getPageCache().get("id");
	      Map<String, Object> queryDesingerMatadataMap = MetadataDao.loadDesignerMetadata(queryFormId);
	      Map<String, Object> formmetaMap = (Map)queryDesingerMatadataMap.get("formmeta");
	      String editEntityId = this.getEditEntityId(formmetaMap);
	      Map<String, Object> editEntityDesingerMatadataMap = MetadataDao.loadDesignerMetadata(editEntityId);
	      // Only index 0 of Items is read, so the root entity item must come first; an empty list
	      // makes get(0) throw.
	      List<Map<String, Object>> queryDesingerParamList = (List)((HashMap)queryDesingerMatadataMap.get("entitymeta")).get("Items");
	      
	      List<?> operationsList = (List)((Map)queryDesingerParamList.get(0)).get("Operations");
	      List<?> permissionItemsList = (List)((Map)queryDesingerParamList.get(0)).get("PermissionItems");
	      List<Map<String, Object>> queryParamList = (List)((HashMap)editEntityDesingerMatadataMap.get("entitymeta")).get("Items");
	      // The edit entity's first item map is changed in place and returned, so the caller gets
	      // edit-entity data carrying the query's operations and permission items.
	      queryParamList.get(0).put("Operations", operationsList);
	      HashMap<String, Object> metadataItemMap = (HashMap)((Map)queryParamList.get(0));
	      metadataItemMap.put("PermissionItems", permissionItemsList);
	      return queryParamList;
	  }
    
    private String getEditEntityId(Map<String, Object> formmetaMap) {
  	  
	  // Trace: the form's EntityId is mapped to its master id, looked up in the cache as a
	  // QueryEntityType, its edit entity number read, and that number turned back into an entity
	  // metadata id; the cast fails if the entity is not a query entity.
	  String queryEntityId = (String)formmetaMap.get("EntityId");
      String masterId = MetadataDao.getMasterId(queryEntityId);
      QueryEntityType dataEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityTypeById(masterId);
      String editEntityNum = dataEntityType.getEditEntityName();
      MetadataReader metadataReader = new MetadataReader();
      return metadataReader.loadIdByNumber(editEntityNum, MetaCategory.Entity);
    }
    
    public List<List<Map<String, Object>>> getPermissionItemsContext() {
  	  
	      String queryFormId = this.getPageCache().get("id");
	      Map<String, Object> designerMetaMap = MetadataDao.loadDesignerMetadata(queryFormId);
	      List<List<Map<String, Object>>> permissionList = new ArrayList<List<Map<String, Object>>>();
	      List<Map<String, Object>> paramList = (List)((HashMap)designerMetaMap.get("entitymeta")).get("Items");
	      HashMap<String, Object> metadataItemMap = (HashMap)((Map)paramList.get(0));
	      List<Map<String, Object>> baseInfoList = new ArrayList<Map<String, Object>>();
	      Map<String, Object> baseInfoMap = new HashMap<String, Object>();
	      // The row holds the form id plus the key, name and type of the root entity item; the
	      // type is written under the "_TYPE_" key.
	      baseInfoMap.put("Id", queryFormId);
	      baseInfoMap.put("Key", metadataItemMap.get("Key"));
	      baseInfoMap.put("Name", metadataItemMap.get("Name"));
	      baseInfoMap.put("_TYPE_", (String)metadataItemMap.get("_Type_"));
	      baseInfoList.add(baseInfoMap);
	      permissionList.add(baseInfoList);
	      List<Map<String, Object>> operationsList = (List)metadataItemMap.get("Operations");
	      // Without operations the result has one element, the base-info row; otherwise it has
	      // two.
	      if (operationsList != null) {
	        permissionList.add(operationsList);
	        }
	      return permissionList;
	  }
    
    @Override
    protected void createToolbarItems(FormMetadata formMetadata, String parentId){
		// Items are appended, so any items already on the form stay in place.
		formMetadata.getItems().addAll(QueryMetadataHelper.createBarItems(parentId));
	}
}
