/*
 * Validates metadata submitted from the form designer and saves it through a MetadataWriter chosen
 * by model type. saveDesignMetadata converts the content map into metadata and stops at once if no
 * developer is registered. It then fills in developer ids and runs a chain of checks that record
 * ErrorInfo entries on the metadata or its entity metadata, before saving either the form alone or
 * the form with its entity. If any error is not level 1, the save is blocked; level-1 entries
 * become warnings, sorted by show type and merged into the result map after saving. The private
 * helpers set email length defaults, validate stepper, multi-category and flex fields, and detect
 * cycles among assistant-data parent links.
 */
package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesignerData {
	private static final Log log = LogFactory.getLog(DesignerData.class);
	private static String checkNumber;
	
	/**
	 * Designer page kinds, each with a short code; the constructor takes an int and narrows it
	 * back to short, and this class passes only MetaType.Form, to checkNumberConstraint.
	 */
	enum MetaType{
		Form((short)1),List((short)2),MobForm((short)3),MobList((short)4);
		
		private short nCode;
		
		private MetaType(int _nCode){
			this.nCode = (short)_nCode;
		}
		
		public short getValue(){
			return this.nCode;
		}
	}

	
	/**
	 * 更新设计metadata到store 
	 * @param content 设计元数据，含key为"formmeta"的map
	 * @param oldContent 原设计元数据，可为空
	 * @param isDraft 是否保存为草稿
	 * @return 保存结果
	 */
	protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent, boolean isDraft) {
		
		// The caller must supply a "formmeta" map whose "ModelType" string selects both the
		// converter used here and the writer used later.
		Map<String, Object> formMeta=(Map<String, Object>)content.get("formmeta");
		String modelType=(String)formMeta.get("ModelType");
		
	
		AbstractMetadata metadata = getMetadataConverter(modelType, content, true).convertTo(content);
		// Without oldContent the new metadata is its own baseline, so every old-versus-new check
		// below receives the same object twice.
		AbstractMetadata oldMetadata =metadata;
		if(oldContent !=null) {
			oldMetadata =convertTo(oldContent,modelType);
		}
		MetadataWriter writer = getMetadataWriter(modelType);
		Map<String, Object> result = null;

		// 全局告警信息
		List<String> warnInfo = new ArrayList<String>();
		List<String> warnShowMessage = new ArrayList<String>(10);

		// A blank current developer id ends the call before any conversion result is checked or
		// saved, returning success=false with a single error.
		String currentIsv = ISVService.getISVInfo().getId();
		if(StringUtils.isBlank(currentIsv)){
			result = new HashMap<String, Object>();
			result.put("success", false);
			List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
			ErrorInfo errInfo = new ErrorInfo();
			errInfo.setError(ResManager.loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。","DesignerData_105","bos-designer-plugin",new Object[0]),"DesignerData_1","bos-designer-plugin",new Object[0]));
			errors.add(errInfo);
			result.put("errors", errors);
			return result;
		}
		String metadataIsv = metadata.getIsv();
		// Only for this one hard-coded developer id is a blank metadata developer filled directly;
		// fixISVBlank then covers the general case.
		if("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)){
			metadata.setIsv(currentIsv);
		}
		fixISVBlank(metadata, currentIsv);
		// The signature is derived from the form key; forms whose dev type is "2" keep whatever
		// signature they already carry.
		if((metadata instanceof FormMetadata)&& !"2".equals(metadata.getDevType())){
			metadata.setIsvSign(ISVService.getIsvSign( ((FormMetadata)metadata).getKey()));
		}
		
		// checkIsv returns a non-null map only to reject the save; null means continue.
		result = this.checkIsv(content, metadata, currentIsv);
		if(result != null){
			return result;
		}
		
		
		// For forms, the number, URL and HTML checks each fail fast with the metadata's build
		// errors, before the extension-plugin check and the entity-level checks run.
		if(metadata instanceof FormMetadata) {
			if (!checkNumber((FormMetadata) metadata)) {
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}

			if (!checkUrl((FormMetadata) metadata)) {
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}

			if (!checkHtml((FormMetadata) metadata)) {
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}
			
			result = this.extPluginCheck(metadata, oldMetadata, modelType, warnInfo);
			if (result!=null) {
				return result;
			}
				
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			// The cast requires that, whenever the new content is a form, oldContent also converts
			// to a FormMetadata.
			EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
			if (entityMetadata != null) {
				entityMetadata.setIsvSign(metadata.getIsvSign());
				// Drafts skip the whole chain of consistency checks; only the build-error
				// evaluation after it still runs.
				if(!isDraft) {
					checkFormName((FormMetadata)metadata);
					checkEntityId(metadata);
					checkFieldKey(metadata);
					// For bills the list metadata is checked as well, against the same entity
					// metadata as the form.
					checkEmptyFieldId(metadata, entityMetadata, new ArrayList());
					FormAp rootAp = ((FormMetadata)metadata).getRootAp();
					if(rootAp instanceof BillFormAp) {
						FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
						checkEmptyFieldId(listMeta, entityMetadata, new ArrayList());
					}
					processAndCheckWideTableMapping(entityMetadata);
					checkExtIsChangeTemplate(entityMetadata, oldentityMetadata);
					checkBillType(entityMetadata);
					checkNameVersionControl(entityMetadata, (FormMetadata)metadata);
					checkFieldName(entityMetadata, modelType);
					checkForm(entityMetadata, oldentityMetadata, modelType);
					checkEncryptField(entityMetadata, oldentityMetadata);
					checkInShardingOrIndicesField(entityMetadata, oldentityMetadata, modelType);
					checkItemClassType(entityMetadata);
					checkGroupField(entityMetadata);
					checkAmountSummaryField(entityMetadata);
					checkRepeatFieldName(entityMetadata);
					checkParentEntryAp((FormMetadata)metadata, entityMetadata);
					checkNumberConstraint((FormMetadata)metadata, entityMetadata, ResManager.getLocaleString("表单", "MetaIsvCheck_0", "bos-designer-plugin"),MetaType.Form);
					
					// 校验固定值物理控制策略
					checkControlStrategyConstraint(entityMetadata);
					//校验时间范围开始字段名称和结束字段名为空
					checkDateRangeStartEndName(entityMetadata);
					checkTimeRangeStartEndName(entityMetadata);
					//校验时间范围开始和结束字段相同
					checkDateTimeRangeStartEndKey(entityMetadata);
					checkDateRangeTimeRangeKey(entityMetadata);
					
					//对余额模型进行校验
					if("BalanceModel".equals(modelType)){
						BalanceTbChecker checker=new BalanceTbChecker(entityMetadata);
						checker.checkMetadata();
					}
					//校验数据维度
					checkDataDimension(entityMetadata);
					checkExchangeRateGroupField((FormMetadata)metadata,entityMetadata);
					//校验表名及字段变更
					checkTableAndFieldChange(entityMetadata, oldentityMetadata, modelType);
					checkPkTypeChange(entityMetadata, oldentityMetadata, modelType);
					//校验App分录列表页签行数设置
					checkEntryPageRow((FormMetadata) metadata);
								
					//校验多类别基础资料、弹性域需要的业务属性
					checkEcomboProperties(entityMetadata);
					//校验上下级关系
					checkUpAndLowerAssistant(entityMetadata);
					//设置新增email控件的最大长度
					checkEmailFieldMaxLength(entityMetadata,oldentityMetadata);
				}
				
				// 基类校验
				if (!entityMetadata.getBuildErrors().isEmpty()) {
					// If every error is level 1 the save goes ahead; otherwise only the level-2
					// entries are returned. For example, levels [1,2,1] give allMatch false and a
					// result holding just the level-2 error.
					if (!entityMetadata.getBuildErrors().stream().allMatch(e -> e.getLevel() == 1)) {
						List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream().filter(e -> e.getLevel() == 2).collect(Collectors.toList());
						result = new HashMap<String, Object>();
						result.put("success", false);
						result.put("errors", errors);
						return result;
					}
					
					// Reached only when all errors are level 1: show type 1 feeds the appended
					// message text, show type 2 the separate showMessageType string, and other
					// show types are ignored.
					entityMetadata.getBuildErrors().stream().forEach(e->{
						if(e.getShowType() == 1){
							warnInfo.add(e.getError());
						}else if(e.getShowType() == 2){
							warnShowMessage.add(e.getError());
						}
					});
				}
			}
			//实体保存逻辑
			FormMetadata formMetadata  = (FormMetadata)metadata;
			if(!formMetadata.getId().equals(formMetadata.getEntityId())) {
				//借用实体的表单不保存实体
				result = writer.save(isDraft, metadata);
			}
			else {
				// When the form id equals its entity id the form owns the entity, so both go to
				// the writer in one save.
				result = writer.save(isDraft, metadata, entityMetadata);
			}
		} 
		//打印元数据
		else if(metadata instanceof PrintMetadata) {
			String key=(String)formMeta.get("Key");
			// Print metadata has its own key-uniqueness check, reported as a level-2 error on the
			// Key property.
			boolean isExistNumber=MetadataDao.checkNumber(key,metadata.getId());
			if(isExistNumber){
				ErrorInfo info=new ErrorInfo();
				info.setItemId(metadata.getId());
				info.setPropertyName("Key");
				info.setType("formmeta");
				info.setLevel(2);
				info.setError(ResManager.loadKDString("表单标识已存在。","DesignerData_4","bos-designer-plugin",new Object[0]));
				metadata.addError(info);
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}
			// A print template with no business app takes the app of the form it prints for, and
			// this form's relation-table row is updated to match before the save.
			if(StringUtils.isBlank(metadata.getBizappId())) { 
				//businessapp-pcpls-formrelation
				String entityId = ((PrintMetadata)metadata).getEntityId();
				DynamicObject appInfo = BizAppServiceHelp.getBizAppByFormID(entityId);
				String appId = (String) appInfo.getPkValue();
		    	metadata.setBizappId(appId);
				String formId = metadata.getId();
				String sql = String.format("update %s set  fbizappid = ? where fformid = ?", "t_meta_bizunitrelform");
				SqlParameter[] params = new SqlParameter[2];
				params[0] = new SqlParameter("fbizappid", Types.VARCHAR,appId);
				params[1] = new SqlParameter("fformid", Types.VARCHAR, formId);
				// The update joins the current transaction or starts one; KDException and
				// OrmException propagate unchanged, and any other exception is wrapped in a
				// KDException with the SQL error code and the original message.
				try (TXHandle h = TX.required()) {
		            DB.execute(DBRoute.meta, sql, params);
				} catch (Exception ex) {
		            if (ex instanceof KDException) {
		                throw (KDException) ex;
		            }
		            if (ex instanceof OrmException) {
		                throw (OrmException) ex;
		            }
		            throw new KDException(ex, BosErrorCode.sQL, String.format("Error:%s.", ex.getMessage()));	
				}
				
			}
			result = writer.save(isDraft, metadata);
		}
		else {
			result = writer.save(isDraft, metadata);
		}
		// Runs after the writer save on every path that reaches a save.
		clearSubRuntimeMeta(metadata);
		
		// 独立告警信息
		try{
			// Only level-1 entries in the writer's result become warnings; the catch only logs, so
			// a problem while reading them never fails a save that has already happened.
			List<ErrorInfo> saveError = (List<ErrorInfo>)result.get("errors");
			if(saveError != null){
				for(ErrorInfo errorInfo : saveError){
					if(errorInfo.getLevel() == 1){
						if(errorInfo.getShowType() == 1){
							warnInfo.add(errorInfo.getError());
						}else if(errorInfo.getShowType() == 2){
							warnShowMessage.add(errorInfo.getError());
						}
					}
				}
			}
		}catch(Exception ex){
			log.error("DesignerData.save err, msg: " + ex.getMessage(), ex);
		}
		
		// When there is any warning, the result gains the id and a warning flag; message becomes
		// the previous message followed by buildMessage(warnInfo), and show-type-2 texts are
		// joined with single spaces, e.g. ["a","b"] gives "a b".
		if(!warnInfo.isEmpty() || !warnShowMessage.isEmpty() ){
			result.put("id", metadata.getId());
			result.put("warning", true);
			result.put("message", result.get("message") + buildMessage(warnInfo));
			result.put("showMessageType", String.join(" ", warnShowMessage));
		}
		
		return result;
	}
	/**
	 * Keeps the form and its entity on one developer id: a blank id is filled from the current
	 * developer only if that developer has a standard rule, and a non-blank form id is always
	 * copied to the entity.
	 */
	private void fixISVBlank(AbstractMetadata metadata, String currentIsv) {
		if(StringUtils.isBlank(metadata.getIsv())){
            //开发商为空且当前开发商有标准规则时，补充为当前开发商
			if(ISVService.hasStandardRule(currentIsv)){
			    metadata.setIsv(currentIsv);
                if((metadata instanceof FormMetadata)){
					EntityMetadata entityMetadata = ((FormMetadata)metadata).getEntityMetadata();
					if(entityMetadata != null){
						entityMetadata.setIsv(currentIsv);
					}
        		}
            }
        }else {
			if((metadata instanceof FormMetadata)){
				EntityMetadata entityMetadata = ((FormMetadata)metadata).getEntityMetadata();
				if(entityMetadata != null){
					entityMetadata.setIsv(metadata.getIsv());
				}
			}
		}

    }
	/**
	 * 新增的email控件最大长度设置为254
	 * @param entityMetadata
	 * @param oldentityMetadata
	 */
	private void checkEmailFieldMaxLength(EntityMetadata entityMetadata,EntityMetadata oldentityMetadata ) {
		// When oldContent was absent, both arguments are the same object, so every email field
		// counts as old and none is changed.
		if(entityMetadata ==null ||oldentityMetadata==null) {
			return;
		}
		//过滤出所有email控件
		List<EmailField> old =new ArrayList<>(10);
		List<EmailField> cur =new ArrayList<>(10);
		List<EntityItem<?>> oldEntityItems=oldentityMetadata.getItems();
		oldEntityItems.forEach(i ->{
			if(i instanceof EmailField) {
				old.add((EmailField)i);
			}
		});
		List<EntityItem<?>> entityItems=entityMetadata.getItems();
		entityItems.forEach(i ->{
			if(i instanceof EmailField) {
				cur.add((EmailField)i);
				
			}
		});
		if(old.isEmpty()) {
			//原实体没有email控件
			cur.forEach(e -> e.setMaxLength(254));
			return;
		}
		// Fields are matched by id: with old ids {a} and current ids {a,b}, only b gets 254, so
		// lengths on existing fields are left alone.
		Set<String> oldIds=old.stream().map(AbstractElement::getId).collect(Collectors.toSet());
		//cur的newIds - oldIds ->新增字段;
		cur.stream().filter(e -> !oldIds.contains(e.getId())).forEach(e -> e.setMaxLength(254));

	}
	
	/**
	 * Adds a level-1 StepValue warning when the step value equals zero; compareTo is used, so 0.00
	 * counts too, and a null step passes. The field is named by its localized name, or by its key
	 * if it has no name.
	 */
	private void checkStepperField(StepperField stepperField,EntityMetadata entityMetadata) {
	    BigDecimal stepValue = stepperField.getStepValue();
	    BigDecimal zero = new BigDecimal(0);
	    if (stepValue != null){
	        if (stepValue.compareTo(zero) == 0){
	            String fieldName = stepperField.getName()==null ?stepperField.getKey():stepperField.getName().getLocaleValue();
	            String msg = String.format(ResManager.getKDString("DesignerData_138", "bos-designer-plugin", new Object[0]), fieldName);
	            addBuildError(1, "StepValue", msg, entityMetadata);
	        }
	    }
	}
	/**
	 * 
	 * 功能描述:多类别基础资料、弹性域需要的业务属性校验
	 * entityMetadata         表单元数据
	 * void    
	 */
	private void checkEcomboProperties(EntityMetadata entityMetadata) {
		// Each multi-category field must name an existing type field, and each flex field an
		// existing base-data field; a blank id, or one not found in the entity, adds a level-2
		// error that blocks the save.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		for (EntityItem<?> entity:entityList) {
			if (entity instanceof ItemClassField) {
				ItemClassField itemClassField = (ItemClassField)entity;
				
	        	String typeFieldId = itemClassField.getTypeFieldId();
	        	Field<?> field = entityMetadata.getFieldById(typeFieldId);
	        	if (StringUtils.isBlank(typeFieldId) || (field ==null)) {
	        		//校验基础资料类型不能为空		
	        		addBuildError(2, "TypeFieldId", String.format(ResManager.loadKDString("多类别基础资料【%s】关联的“基础资料类型”不能为空。","DesignerData_137","bos-metadata",new Object[0]), itemClassField.getName()), entityMetadata);
	        	}
				
			} else if (entity instanceof FlexField) {
				FlexField flexField = (FlexField)entity;
				String refBaseFieldId = flexField.getRefBaseFieldId();
	        	Field<?> field = entityMetadata.getFieldById(refBaseFieldId);
	        	if (StringUtils.isBlank(refBaseFieldId) || (field ==null)) {
	        		//校验关联的基础资料不能为空
	        		addBuildError(2, "RefBaseFieldId", String.format(ResManager.loadKDString("%s：关联的基础资料不能为空。","FlexField_2","bos-metadata",new Object[0]), flexField.getName()), entityMetadata);
	        	}
			}
		}
	}
	/**
	 * 校验上下级是否有循环、辅助资料类型控件关联引用的资料类型不同
	 * @param entityMetadata
	 */
	private void checkUpAndLowerAssistant(EntityMetadata entityMetadata) {
		// Maps each parent id to the ids of the assistant fields that name it, keeping insertion
		// order, and indexes every assistant field by id for name lookup; e.g. A and C both with
		// parent B give {B:[A,C]}.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		//记录上下级的关系
		Map<String,Set<String>> parentMap=new HashMap<>();
		//记录辅助资料的信息
		Map<String,AssistantField> fieldMap=new HashMap<>();
		for (EntityItem<?> entity:entityList) {
			if (entity instanceof AssistantField) {
				AssistantField field=(AssistantField)entity;
				fieldMap.put(field.getId(), field);
				String asstParentId=field.getAsstParentId();
				if(StringUtils.isNotBlank(asstParentId)) {
					//有上级
					Set<String> curIdSet=parentMap.get(asstParentId);
					if(curIdSet==null) {
						curIdSet=new LinkedHashSet<>();
					}
					curIdSet.add(field.getId());
					parentMap.put(asstParentId, curIdSet);
				}
			}
		}
		//校验上下级是否有循环
		checkUpperAndLowerHasCircle(parentMap,fieldMap,entityMetadata);
		//辅助资料类型控件关联引用的资料类型是否相同
		checkUpAndLowerAssistantType(parentMap, fieldMap, entityMetadata);	
	}
	
	/**
	 * 校验上级是否有循环
	 * @param parentMap  上级辅助资料设置中有上级的辅助资料上下级关系Map
	 */
	private void checkUpperAndLowerHasCircle(Map<String,Set<String>> parentMap,Map<String,AssistantField> fieldMap,EntityMetadata entityMetadata) {
		//记录一下已经存在的循环，存下循环路径，避免重复计算重复提示
		List<Deque<String>> circlePaths=new ArrayList<>();
		// Starts a depth-first search from each parent id that is not already on a recorded path;
		// skipping those stops one cycle from being reported once per member.
		for (Map.Entry<String, Set<String>> entry:parentMap.entrySet()) {
			String upperId=entry.getKey();
			boolean visited=false;
			for(Deque<String> path:circlePaths) {
				if(path.contains(upperId)) {
					visited=true;
					break;
				}
			}
			if(!visited) {
				//不再其他循环内部的路径，才需要进行判定，否则会引起重复计算
				Deque<String> path=new LinkedList<>();
				path.add(upperId);
				// Example: A has parent B and B has parent A, so the map is {B:[A], A:[B]}.
				// Starting at B, the path grows to [B,A], A's child B is already on the path, and
				// [B,A] is stored; the later entry A is skipped.
				findCircle(upperId, parentMap, path,circlePaths);
			}	
		}
		if(!circlePaths.isEmpty()) {
			//有循环
			StringBuilder errorMsg=new StringBuilder();
			for(Deque<String> circlePath:circlePaths) {
				StringBuilder builder=new StringBuilder();
				for(String assistantId:circlePath) {
					builder.append("-");
					builder.append(fieldMap.get(assistantId).getName());
				}
				//封闭循环
				builder.append("-").append(fieldMap.get(circlePath.getFirst()).getName());
				// Names are joined as "-x-y-x", and the first dash is removed here; continuing the
				// example, this gives "B-A-B". Cycles are then separated by commas, and the
				// leading comma is removed below.
				builder.deleteCharAt(0);
				errorMsg.append(",");
				errorMsg.append(builder);
			}
			if(errorMsg.length()>0) {
				errorMsg.deleteCharAt(0);
				addBuildError(2, "AssistantFieldId", String.format(ResManager.loadKDString("上下级关系不允许出现循环设置的情况，当前存在上下级关系%s。","DesignerData_136","bos-metadata",new Object[0]), errorMsg), entityMetadata);
				
			}
		}
	}
	/**
	 * 查找循环路径，可以用来重复查找循环
	 * @param curId     当前结点
	 * @param map       结点上下级关系
	 * @param path      上下级路径
	 * @param res       结果存放
	 */
	private void findCircle(String curId,Map<String,Set<String>> map,Deque<String> path,List<Deque<String>> res) {
		// Extends path with each child that is itself a parent and backtracks with removeLast;
		// when a child already on the path is met, a copy of the whole search path is stored and
		// the call returns, so a node records at most its first cycle. It is called only with keys
		// of map, so lowerSet is present.
		Set<String> lowerSet=map.get(curId);
		for(String lowerId:lowerSet) {
			if(path.contains(lowerId)) {
				//封闭循环
				//将循环的内容记录一下
				res.add(new LinkedList<String>(path));
				return;
			}
			if(map.containsKey(lowerId)) {
				path.addLast(lowerId);
				findCircle(lowerId, map, path, res);
				path.removeLast();
			}
		}
	}
	
}
