/*
 * Gives a property-editor page access to the designer page that opened it and to the arguments of
 * the property event being edited. On the designer side, cachePropEventParam stores the event's
 * model type, item id, property name, value, context and typed context slices as JSON in the
 * designer page cache, and clearPropEventParamCache removes them. On the editor side, an instance
 * reads them back through getItemId, getItem, getEntityMeta, getFormMeta and getParamValue. Each
 * instance keeps the located designer view and the parsed argument map after first use, so it
 * keeps seeing the cache as it was when first read. The static helpers resolve domain-model
 * property definitions and bind maps to model objects.
 */
package kd.bos.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.BOSRuntime;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.form.FormMetadata;

public class PropertyEditHelper {
	
	/**
	 * Designer page-cache key holding the serialized event arguments. The entitymeta and formmeta
	 * entries exist in that map only when cachePropEventParam stored a context slice under that
	 * type name from the property's extenddata.
	 */
	private static final String PARAM_PROPEVENTARGS="PropEventArgs";
	private static final String PARAM_ENTITYMETA="entitymeta";
	private static final String PARAM_FORMMETA="formmeta";
	/**
	 * Loaded once per instance by loadPropEventParamCache and never refreshed. designView is
	 * likewise kept once found, even if a later call passes a different editor view.
	 */
	private Map<String,Object> propEventArgs;
	private IFormView designView;

	/**
	 * Looks for designerPageId on the editor's own show parameter first, then on each ancestor
	 * page. A found view is cached; a null result is not, so the next call searches again.
	 */
	public IFormView getDesignFormView(IFormView propEditView) {
		if(propEditView==null) {
			return null;
		}
		if(designView==null) {
			String designPageId=(String)propEditView.getFormShowParameter().getCustomParam("designerPageId");
			String parentPageId=propEditView.getFormShowParameter().getParentPageId();
			// walk up the parent pages until one carries the designer page id
			while(StringUtils.isBlank(designPageId) && StringUtils.isNotBlank(parentPageId)) {
				IFormView parentView=propEditView.getViewNoPlugin(parentPageId);
				// A parent page that cannot be resolved ends the climb, leaving designView null
				// unless an id was already found.
				if(parentView==null) {
					break;
				}
				designPageId=(String)parentView.getFormShowParameter().getCustomParam("designerPageId");
				parentPageId=parentView.getFormShowParameter().getParentPageId();
			}
			if(StringUtils.isNotBlank(designPageId)) {
				designView=propEditView.getViewNoPlugin(designPageId);
			}
		}
		return designView;
	}
	
	/**
	 * Reads the model type id from the designer page cache, the same entry cachePropEventParam
	 * records with each event.
	 */
	public String getModelType(IFormView propEditView) {
		IFormView designView=getDesignFormView(propEditView);
		if(designView==null) {
			return null;
		}
		IPageCache pageCache=designView.getService(IPageCache.class);
		return (String) pageCache.get("modelType");
	}
	
	public String getBizAppId(IFormView propEditView) {
		IFormView designView=getDesignFormView(propEditView);
		if(designView==null) {
			return null;
		}
		return (String) designView.getFormShowParameter().getCustomParam("bizappid");
	}
	
	/**
	 * Resolution order: a bizapp id in the form metadata returns that app's number. Otherwise, a
	 * blank designer bizappid returns "bos", an unknown master app returns "bos", the "basedata"
	 * app returns its own number, and an app in the BOS cloud returns "bos". Any other app returns
	 * its number. Each exit records its value under the "return" trace tag.
	 */
	public String getServiceAppId(IFormView propEditView) {
		try(EntityTraceSpan tracer=EntityTracer.create("PropertyEditHelper","getServiceAppId",EntityTraceHint.getHintDisLinkAPM())){
			List<Map<String,Object>> formMetaMap=getFormMeta(propEditView);
			if(formMetaMap!=null) {
				FormMetadata formMeta = FormMetadataUtil.getFormMetadata(formMetaMap);
		    	formMeta.createIndex();
		    	if(StringUtils.isNotBlank(formMeta.getBizappId())) {
		    		//有集成关系
		    		String appNumber=formMeta.getBizappNumber();
		    		tracer.addLocaleTag("formMeta.getBizappId", formMeta.getBizappId());
		    		tracer.addLocaleTag("return", appNumber);
		    		return appNumber;
		    	}
			}
			String appBOS="bos";
			String bizAppId=getBizAppId(propEditView);
			tracer.addLocaleTag("bizAppId", bizAppId);
			if(StringUtils.isBlank(bizAppId)) {
				tracer.addLocaleTag("return", appBOS);
				return appBOS;
			}
			AppInfo appInfo= MetadataDao.getMasterAppInfo(bizAppId);
			if(appInfo==null) {
				tracer.addLocaleTag("appInfo", appInfo);
				tracer.addLocaleTag("return", appBOS);
				return appBOS;
			}
			tracer.addLocaleTag("appInfo.number", appInfo.getNumber());
			if("basedata".equals(appInfo.getNumber())) {
				tracer.addLocaleTag("return", appInfo.getNumber());
				return appInfo.getNumber();
			}
			if(BOSRuntime.isBOSCloud(appInfo.getCloudId())) {
				tracer.addLocaleTag("return", appBOS);
				return appBOS;
			}
			tracer.addLocaleTag("return", appInfo.getNumber());
			return appInfo.getNumber();
		}
	}
	
	public String getSubDesignerName(IFormView propEditView) {
		IFormView designView=getDesignFormView(propEditView);
		if(designView==null) {
			return null;
		}
		IPageCache pageCache=designView.getService(IPageCache.class);
		// The designer name stored in the designer page cache tells the sub-designers apart: blank
		// means the form designer, and "ListMeta", "MobMeta" and "MobListMeta" mean the others.
		return pageCache.get("designer");
	}
	
	/**
	 * Also returns true when no designer view is found, because getSubDesignerName then returns
	 * null.
	 */
	public boolean isFormDesigner(IFormView propEditView) {
		String designerName=getSubDesignerName(propEditView);
		return StringUtils.isBlank(designerName);
	}
	
	public boolean isListDesigner(IFormView propEditView) {
		String designerName=getSubDesignerName(propEditView);
		return StringUtils.equals(designerName, "ListMeta");
	}
	
	public boolean isMobDesigner(IFormView propEditView) {
		String designerName=getSubDesignerName(propEditView);
		return StringUtils.equals(designerName, "MobMeta");
	}
	
	public boolean isMobListDesigner(IFormView propEditView) {
		String designerName=getSubDesignerName(propEditView);
		return StringUtils.equals(designerName, "MobListMeta");
	}
	
	public String getItemId(IFormView propEditView) {
		return (String) loadPropEventParamCache(propEditView).get("itemId");
	}
	
	/**
	 * Takes the first element of the stored "item" list, and returns null when the list is absent
	 * or empty. cachePropEventParam writes no "item" key itself, so the list is present only when
	 * extenddata declares a slice of that type.
	 */
	public Map<String,Object> getItem(IFormView propEditView) {
		List<Map<String,Object>> items= (List<Map<String,Object>>) loadPropEventParamCache(propEditView).get("item");
		if(items!=null && !items.isEmpty()) {
			return items.get(0);
		}
		return null;
	}
	
	public List<Map<String,Object>> getEntityMeta(IFormView propEditView){
	    // List designers read entity metadata from the designer page's "listContext" JSON rather
	    // than from the event arguments. A designer view exists here, because the designer name
	    // was found through it.
	    if(isListDesigner(propEditView) || isMobListDesigner(propEditView)) {
	    	IFormView designView=getDesignFormView(propEditView);
	    	IPageCache pageCache=designView.getService(IPageCache.class);
	    	return SerializationUtils.fromJsonStringToList((String)pageCache.get("listContext"), Map.class);
	    }
		return (List<Map<String, Object>>) loadPropEventParamCache(propEditView).get(PARAM_ENTITYMETA);
	}
	
	public List<Map<String,Object>> getFormMeta(IFormView propEditView){
		return (List<Map<String, Object>>) loadPropEventParamCache(propEditView).get(PARAM_FORMMETA);
	}
	
	public Object getParamValue(IFormView propEditView,String paramName) {
		return loadPropEventParamCache(propEditView).get(paramName);
	}
	
	/**
	 * When the event carries no item, the item is taken from the context slices: Features uses the
	 * second slice, Operations the first and Rules the last, each at index 0. The element type is
	 * then looked up by the item's "_Type_". The result is the property whose name matches the
	 * event's, or null.
	 */
	public static Property getPropertyFromEvent(IFormView designFormView,PropertyEvent e) {
		IPageCache pageCache=designFormView.getService(IPageCache.class);
		String modelTypeId=pageCache.get("modelType");
		Map<String,Object> propItem=(Map<String, Object>) e.getParam().get("item");
		List<List<Map<String,Object>>> context= (List<List<Map<String,Object>>>) e.getParam().get("context");
		if(propItem==null) {
			if(StringUtils.equals(e.getPropertName(), "Features")) {
				propItem=context.get(1).get(0);
			}else if(StringUtils.equals(e.getPropertName(), "Operations")) {
				propItem=context.get(0).get(0);
			}else if(StringUtils.equals(e.getPropertName(), "Rules")) {
				propItem=context.get(context.size()-1).get(0);
			}
		}
		Property property=null;
		if(propItem!=null) {
			DomainModelType modelType=DomainModelType.getDomainModelType(modelTypeId);
			String elementTypeId=(String) propItem.get("_Type_");
			ElementType elementType=modelType.getElementType(elementTypeId);
			for(Property prop:elementType.getProperties()) {
				if(StringUtils.equals(prop.getPropertyName(), e.getPropertName())) {
					property=prop;
					break;
				}
			}
		}
		return property;
	}
	
	/**
	 * Resolves the event's item the same way getPropertyFromEvent does, then maps the property's
	 * extenddata types onto context slices. For example, extenddata
	 * [{type:"formmeta"},{},{type:"entitymeta"}] with two context slices stores formmeta =
	 * context[0] and entitymeta = context[1]. The index advances only for entries that carry a
	 * type, and mapping stops once the context runs out.
	 */
	public static void cachePropEventParam(IFormView designFormView,PropertyEvent e) {
		IPageCache pageCache=designFormView.getService(IPageCache.class);
		String modelTypeId=pageCache.get("modelType");
		Map<String,Object> propItem=(Map<String, Object>) e.getParam().get("item");
		List<List<Map<String,Object>>> context= (List<List<Map<String,Object>>>) e.getParam().get("context");
		Object value=e.getParam().get("value");
		Map<String, Object> form=(Map<String, Object>) e.getParam().get("form");
		if(propItem==null) {
			if(StringUtils.equals(e.getPropertName(), "Features")) {
				propItem=context.get(1).get(0);
			}else if(StringUtils.equals(e.getPropertName(), "Operations")) {
				propItem=context.get(0).get(0);
			}else if(StringUtils.equals(e.getPropertName(), "Rules")) {
				propItem=context.get(context.size()-1).get(0);
			}
		}
		Map<String,Object> propEventArgs=new HashMap<String, Object>();
		propEventArgs.put("modelType", modelTypeId);
		propEventArgs.put("metaType", e.getMetaType());
		propEventArgs.put("itemId", e.getItemId());
		propEventArgs.put("propertyName", e.getPropertName());
		// The whole "form" map from the event is stored under the formId key as is.
		propEventArgs.put("formId", form);
		propEventArgs.put("value", value);
		propEventArgs.put("context", context);
		
		if(propItem!=null) {
			DomainModelType modelType=DomainModelType.getDomainModelType(modelTypeId);
			String elementTypeId=(String) propItem.get("_Type_");
			ElementType elementType=modelType.getElementType(elementTypeId);
			Property property=null;
			for(Property prop:elementType.getProperties()) {
				if(StringUtils.equals(prop.getPropertyName(), e.getPropertName())) {
					property=prop;
					break;
				}
			}
			if(property!=null) {
				Object extendData=property.getEditor().get("extenddata");
				if(extendData instanceof List) {
					List<Object> list=(List<Object>)extendData;
					int i=0;
					for(Object extitem:list) {
						if(extitem instanceof Map) {
							String type=(String) ((Map<String, Object>)extitem).get("type");
							if(StringUtils.isNotBlank(type) && context.size()>i) {
								propEventArgs.put(type, context.get(i));
								i++;
							}
						}
					}
				}else if(extendData instanceof Map && context.size()>0) {
					Map<String, Object> map=(Map<String, Object>) extendData;
					String type=(String) map.get("type");
					if(StringUtils.isNotBlank(type)) {
						propEventArgs.put(type, context.get(0));
					}
				}
			}
		}
		
		// Replaces any earlier event's arguments in the page cache. Editor helpers that already
		// loaded their map keep the old copy.
		pageCache.put(PARAM_PROPEVENTARGS, SerializationUtils.toJsonString(propEventArgs));
	}
	
	public static void clearPropEventParamCache(IFormView designFormView) {
		IPageCache pageCache=designFormView.getService(IPageCache.class);
		pageCache.remove(PARAM_PROPEVENTARGS);
	}
	
	/**
	 * Returns an empty map without keeping it when no designer view is found, so a later call
	 * tries again. A blank cache entry yields an empty map that is kept for the instance's
	 * lifetime. This relies on getDesignFormView having set the designView field.
	 */
	private Map<String, Object> loadPropEventParamCache(IFormView propEditView) {
		if(propEventArgs!=null) {
			return propEventArgs;
		}
		if(getDesignFormView(propEditView)==null) {
			return new HashMap<String,Object>();
		}
		IPageCache pageCache=designView.getService(IPageCache.class);
		String cacheValue=pageCache.get(PARAM_PROPEVENTARGS);
		if(StringUtils.isBlank(cacheValue)) {
			propEventArgs=new HashMap<String, Object>();
		}else {
			propEventArgs=SerializationUtils.fromJsonString(cacheValue, HashMap.class);
		}
		return propEventArgs;
	}
	
	/**
	 * Builds a binder for the model type, then returns what the DcJsonSerializer yields for item
	 * deserialized onto baseObject.
	 */
	public static Object deserializeFromMap(String modelTypeId,Map<String, Object> item,Object baseObject) {
		final DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelTypeId,false));
        final DcJsonSerializer serializer = new DcJsonSerializer(binder);
        return serializer.deserializeFromMap(item, baseObject);
	}
}
