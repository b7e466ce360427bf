/*
 * Static helpers for the light-extension designer, working on a BizObjExtMeta read by id. They
 * open the modal preview and publish-tip forms and publish the extension's form and entity
 * metadata. They also write its status row in t_meta_bizobj_ext. Publishing reads and saves the
 * metadata while BizObjExtPreviewService test mode is on, then marks the row published. Every
 * status write clears the bos_bizextmeta entity cache so later reads see the new row.
 * rollbackExtBillMetadataToBegin rebuilds a bill's design metadata from its parent without saving
 * it.
 */
package kd.bos.designer.bizobjext;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.extensible.BizObjExtPreviewService;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DesignerDataUtil {
	
	private static final Log LOG = LogFactory.getLog(DesignerDataUtil.class);

	/**
	 * Reads the extension record only to pass its model type on, and builds the test runtime
	 * metadata as a side effect before returning. showType is the designer type; for MobListMeta
	 * or MobMeta the preview title is hidden.
	 */
	public static FormShowParameter createTestViewShowParameter(String id,String showType,String previewLang) {
		BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(id, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);

		// build test meta
		BizObjExtPreviewService.buildTestRuntimeMeta(id);

		FormShowParameter formShowParameter = new FormShowParameter();

		formShowParameter.setFormId("bos_bizextpreview");
		formShowParameter.setCustomParam("designer", showType);
		formShowParameter.setCustomParam("id", id);
		formShowParameter.setCustomParam("modelType", bizObjExtMeta.getModelType());
		formShowParameter.setCustomParam("preview_lang", previewLang);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		if("MobListMeta".equals(showType) || "MobMeta".equals(showType)) {
			formShowParameter.setShowTitle(false);
		}

		return formShowParameter;
	}

	public static void createDeployShowParameter(AbstractFormPlugin formPlugin, String id, String callBackId) {

		BizObjExtMeta meta = (BizObjExtMeta) BusinessDataReader.read(id, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);
		// Status "3" is the value updatePublishStatus writes, so an already published change is
		// refused. "0" and "1" ask for the simulated test first, and any value other than "2" is
		// reported as unknown. Only "2" opens the publish tip.
		if (meta.getStatus().equals("3")) {
			formPlugin.getView().showErrorNotification(ResManager.loadKDString("本次修改已发布，无需再次发布。","DesignerDataUtil_0",
					"bos-designer-plugin", new Object[0]));
		} else if (meta.getStatus().equals("1") || meta.getStatus().equals("0")) {
			formPlugin.getView().showErrorNotification(ResManager.loadKDString("请先完成模拟测试，再执行发布。","DesignerDataUtil_1",
					"bos-designer-plugin", new Object[0]));
		} else if (!meta.getStatus().equals("2")) {
			formPlugin.getView().showErrorNotification(ResManager.loadKDString("轻扩展数据未知状态。","DesignerDataUtil_2",
					"bos-designer-plugin", new Object[0]));
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bos_bizobjext_publishtip");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The close callback returns the tip's closing to formPlugin under callBackId, so the
			// caller handles the user's answer.
			formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, callBackId));
			formPlugin.getView().showForm(formShowParameter);
		}
	}
	
	/**
	 * Saves the extension's form metadata, plus its entity metadata when the form id equals its
	 * entity id, and returns the writer's result map. The reads happen while test mode is on for
	 * this id.
	 */
	public static Map<String, Object> extDeploy(String id){

		BizObjExtPreviewService.startTestMode(id);
		Map<String, Object> result;
		try {
		
		BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(id, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);

		MetadataReader metadataReader = new MetadataReader();
		FormMetadata formMetadata = (FormMetadata) metadataReader.readMeta(id,
				OrmUtils.getDataEntityType(DesignFormMeta.class), true);
		MetadataWriter metadataWriter = new MetadataWriter(bizObjExtMeta.getModelType());
		if(formMetadata.getId().equals(formMetadata.getEntityId())) {
			EntityMetadata entityMetadata = (EntityMetadata) metadataReader.readMeta(id,
					OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
			result = metadataWriter.save(new AbstractMetadata[] { formMetadata, entityMetadata });
		}else {
			result = metadataWriter.save(new AbstractMetadata[] { formMetadata });
		}

		// Test mode ends before the status row is marked published, also when the save throws;
		// in that case the status update does not run.
		} finally {
			BizObjExtPreviewService.endTestMode();
		}
		
		//将轻扩展状态改为已发布
		updatePublishStatus(id);
		
		return result;

	}
	
	/**
	 * Sets status '3' and published flag '1', with the current time and user as modifier, then
	 * drops the cached entity.
	 */
	static void updatePublishStatus(String id) {
		String sql ="update t_meta_bizobj_ext set fstatus = '3',fispublished = '1', fmodifydate = ? ,fmodifier = ?   where fid = ? ";
		DB.execute(DBRoute.meta, sql, new Object[]{new Date(), RequestContext.get().getCurrUserId(),id});
		clearBizExtCache(id);
	}
	
	/**
	 * Same write as updatePublishStatus, but with the caller's status and without touching the
	 * published flag.
	 */
	static void updateStatus(String id,String status) {
		String sql ="update t_meta_bizobj_ext set fstatus =  ?  ,fmodifydate = ? ,fmodifier = ? where fid = ? ";
		DB.execute(DBRoute.meta, sql,new Object[]{status, new Date(), RequestContext.get().getCurrUserId(),id});
		clearBizExtCache(id);
	}
	
	/**
	 * Removes the filter-based cache entries for bos_bizextmeta and the entry keyed by this id.
	 */
	public static void clearBizExtCache(Object id) {
		
		IDataEntityType type = EntityMetadataCache.getDataEntityType("bos_bizextmeta");
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		cacheManager.removeByFilterDt();
		cacheManager.removeByPrimaryKey(new Object[] { id });
		
	}
	
	/**
	 * Resets a bill extension's form, and its entity if one exists, to the parent's content. The
	 * extension's own BillFormAp and BillEntity items are kept. Returns the result as design
	 * metadata without writing it.
	 */
	@SuppressWarnings("unchecked")
	public static List<AbstractDesignMeta> rollbackExtBillMetadataToBegin(String billId) {

		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(billId, MetaCategory.Form);
		FormMetadata parentFormMetadata = (FormMetadata) MetadataDao.readMeta(formMetadata.getParentId(),
				MetaCategory.Form);

		@SuppressWarnings("rawtypes")
		Predicate onlyFormIncludePItem = o -> !(o instanceof BillFormAp);
		@SuppressWarnings("rawtypes")
		Predicate pItemInForm = o -> (o instanceof BillFormAp);

		// Keeps only the extension's BillFormAp items and drops the parent's, then appends the
		// parent's other items. Example: extension [BillFormAp X, field A] and parent [BillFormAp
		// Y, field B] become [X, B].
		formMetadata.getItems().removeIf(onlyFormIncludePItem);
		parentFormMetadata.getItems().removeIf(pItemInForm);
		formMetadata.getItems().addAll(parentFormMetadata.getItems());

		// The same merge is applied again to the root item's children.
		formMetadata.getRootAp().getItems().removeIf(onlyFormIncludePItem);
		parentFormMetadata.getRootAp().getItems().removeIf(pItemInForm);
		formMetadata.getRootAp().getItems().addAll(parentFormMetadata.getRootAp().getItems());

		((BillFormAp) formMetadata.getRootAp()).setListMeta(((BillFormAp) parentFormMetadata.getRootAp()).getListMeta());
		((BillFormAp) formMetadata.getRootAp()).setMobMeta(((BillFormAp) parentFormMetadata.getRootAp()).getMobMeta());
		((BillFormAp) formMetadata.getRootAp())
				.setMobListMeta(((BillFormAp) parentFormMetadata.getRootAp()).getMobListMeta());
		
		// Above, the list, mobile and mobile list metadata were also copied from the parent root;
		// the modifier id is stored as a string.
		formMetadata.setModifyDate(new Date());
		formMetadata.setModifierId(String.valueOf(RequestContext.get().getCurrUserId()));

		MetadataWriter formWriter = new MetadataWriter(formMetadata.getModelType());

		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(billId, MetaCategory.Entity);
		// A bill with no entity metadata returns only the rebuilt form.
		if (entityMetadata == null) {
			return formWriter.convertToDesignMeta(new AbstractMetadata[] { formMetadata });
		}

		EntityMetadata parentEntityMetadata = (EntityMetadata) MetadataDao.readMeta(formMetadata.getParentId(),
				MetaCategory.Entity);

		@SuppressWarnings("rawtypes")
		Predicate onlyEntityIncludeBItem = (o) -> !(o instanceof BillEntity);
		@SuppressWarnings("rawtypes")
		Predicate bItemInEntity = (o) -> (o instanceof BillEntity);

		// Entity items merge the same way, keeping the extension's BillEntity items and taking
		// every other item from the parent.
		entityMetadata.getItems().removeIf(onlyEntityIncludeBItem);
		parentEntityMetadata.getItems().removeIf(bItemInEntity);
		entityMetadata.getItems().addAll(parentEntityMetadata.getItems());

		entityMetadata.getRootEntity().getItems().removeIf(onlyEntityIncludeBItem);
		parentEntityMetadata.getRootEntity().getItems().removeIf(bItemInEntity);
		entityMetadata.getRootEntity().getItems().addAll(parentEntityMetadata.getRootEntity().getItems());

		entityMetadata.setModifyDate(new Date());
		entityMetadata.setModifierId(String.valueOf(RequestContext.get().getCurrUserId()));

		return formWriter.convertToDesignMeta(new AbstractMetadata[] { formMetadata, entityMetadata });
	}
	
	/**
	 * 校验某个操作的权限
	 * @param appId 轻扩展所在的应用Id
	 * @param permItem 权限项Id
	 * @return 有权限时返回true
	 */
	public static boolean isLightExtOperationPermission(String appId, String permItem) {
		// Checks the permission item on bos_bizobjext for the current user in the given app, with
		// 0L as the second argument; only a result of exactly 1 counts as granted.
		long userId = RequestContext.get().getCurrUserId();
		int flag = PermissionServiceHelper.checkPermission(userId, 0L, appId, "bos_bizobjext", permItem);
		return flag == 1;
	}
}
