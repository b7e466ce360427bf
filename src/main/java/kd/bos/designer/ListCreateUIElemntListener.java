/*
 * Turns an entity item dragged onto a list-form designer into one or more list controls.
 * createUIElemntByEntityItem rejects whole entities, billList items and query-list containers, and
 * asks FormMetadataUtil whether the item fits the target parent. It then builds the returned
 * control and an optional child control, configures them by type, and passes each through
 * createUIElement. createUIElement appends every [control map, container map] pair to the shared
 * result and, when the option allows, sends it to the FormDesigner. The model type, and so the
 * control classes produced, is the desktop card-view model unless setMobList(true) was called
 * first.
 */
package kd.bos.designer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.filter.CommonCheckBoxFilterColumnAp;
import kd.bos.metadata.filter.CommonCheckBoxGroupFilterColumnAp;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobSortColumnAp;
import kd.bos.metadata.list.DateListColumnAp;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.mservice.svc.picture.IPictureListColumnAp;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ListCreateUIElemntListener implements CreateUIElemntListener {

	/**
	 * Map key naming the control class, read from container maps and written into the generated
	 * scheme filter item.
	 */
	private final static String TYPE = "_Type_";
	private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * 合并列时用到的控件类别
	 */
	private final static String MERGE_LIST_COLUMN_AP = "MergeListColumnAp";

	/**
	 * 数据类型
	 */
	private final static String DATA_TYPE = "DataType";

	/**
	 * 要加密的属性名
	 */
	private final static String ENCRYPT = "Encrypt";

	/**
	 * 常规过滤控件类别
	 */
	private final static String COMMON_FILTER_AP_TYPE = "CommonFilterApType";

	private final static String ENTRY_ENTITY = "EntryEntity";
	
	/**
	 * 查询方案过滤控件类别
	 */
	private final static String SCHEME_FILTER_AP_TYPE = "SchemeFilterApType";

	private final static String SEQTYPE = "SeqType";

	private final static String BASEDATETYPE = "BaseDateType";

	private final static String FIELDTYPE = "FieldType";
	
	private final static String LOCK_KEY = "LockKey";
	
	/**
	 * 字段是否引用实体
	 */
	public final static String IS_ENTITY_REF_FIELD = "isEntityRefField";

	private static Set<String> exceptControls;
	static {
		exceptControls = new HashSet<>();
		exceptControls.add("CardFlexPanelAp");
		exceptControls.add("CardSelectorAp");
		exceptControls.add("LabelAp");
		exceptControls.add("ButtonAp");
		exceptControls.add("ImageAp");
		exceptControls.add("IconAp");
		exceptControls.add("VectorAp");
	}
	
	// 列姓名段控件
	private static final String[] nameSegControls = new String[] { "NameSegTextListColumnAp", "NameSegComboListColumnAp",
			"NameSegBaseDataListColumnAp" };
	
	/**
	 * Shared across every event this listener handles: created controls are appended to its data,
	 * and a rejection sets its success flag to false.
	 */
	private ListCreateUIElementResult result;

	private ListCreateUIElementOption option;

	private IFormView view;
	
	/**
	 * 是否是移动列表
	 */
	private boolean isMobList;

	/**
	 * Starts with a new result and default options, so tips are shown and actions are sent unless
	 * setOption changes that.
	 */
	public ListCreateUIElemntListener(IFormView view) {
		this.view = view;
		result = new ListCreateUIElementResult();
		option = new ListCreateUIElementOption();
	}
	
	protected void setMobList(boolean isMobList) {
		this.isMobList = isMobList;
	}

	public ListCreateUIElementResult getResult() {
		return result;
	}

	public void setResult(ListCreateUIElementResult result) {
		this.result = result;
	}

	public ListCreateUIElementOption getOption() {
		return option;
	}

	public void setOption(ListCreateUIElementOption option) {
		this.option = option;
	}
	
	@Override
	public void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
		
		Object type = e.getItem().get("Type");
		Object dataType = e.getItem().get("DataType");
		// 不允许把单据体控件拖到单据列表上
		if (type != null && (type.equals("billList") || type.equals("Entity"))) {
			result.setSuccess(false);
			return;
		}
			
		// 容器是查询列表时不创建控件
		if (e.getContainer().get(TYPE) != null
				&& "QueryListFormAp".equals(e.getContainer().get(TYPE).toString())) {
			result.setSuccess(false);
			return;
		}
		
		// The container map is rebuilt into a ControlAp under the current model type, so the
		// support check can inspect the real parent.
		ControlAp<?> parent = FormMetadataUtil
				.getControlAp(getFormModelType(), e.getContainer());
		Map<String, Object> supportResult = FormMetadataUtil.isSupportCreateListUIElement(
				e.getItem(), parent);
		// A refusal is only honoured when the support result carries a success key; the msg text
		// is shown only if showTips is on.
		if (supportResult != null && supportResult.containsKey("success")) {
			boolean success = (boolean) supportResult.get("success");
			if (!success) {
				String msg = (String) supportResult.get("msg");
				if (option.isShowTips()) {
					this.getView().showTipNotification(msg);
				}
				result.setSuccess(false);
				return;
			}
		}
		
		// newItem is the item as mapped to a control type by the support check. subNewItem is
		// present only when a child control must be placed with it, as for a checkbox group
		// filter.
		Map<String, Object> newItem = (Map<String, Object>) supportResult.get("newItem");
		Map<String, Object> subNewItem = (Map<String, Object>) supportResult.get("subNewItem");
		ControlAp<?> ctl = null, ctl2 = null;
		ctl = FormMetadataUtil.getControlAp(getFormModelType(), newItem);
		if(subNewItem != null){
			ctl2 = FormMetadataUtil.getControlAp(getFormModelType(), subNewItem);
		}
		// An item that maps to no control ends the handler without touching the result.
		if (ctl == null) {
			return;
		}

		// 整数最多显示到个位数
		if ("StepperField".equals(e.getItem().get("EntityItemType"))
				&& ctl instanceof DecimalListColumnAp) {
			((DecimalListColumnAp) ctl).setDisplayFormatString("#");
		}
		// Decimal and date columns take the item's DataType when it supplies one.
		if ((ctl instanceof DecimalListColumnAp || ctl instanceof DateListColumnAp)
				&& dataType != null) {
			((ListColumnAp) ctl).setDataType(dataType.toString());
		}

		// Every control gets a freshly generated id, is parented to the container's control and is
		// named after the item.
		ctl.setId(DBServiceHelper.genStringId());
		ctl.setParentId(parent.getId());
		ctl.setName(new LocaleString((String) e.getItem().get("Name")));
		if (ctl instanceof ListColumnAp) {
			ListColumnAp listColumnAp = (ListColumnAp) ctl;
			listColumnAp.setProperties(e.getItem());

			// 列排序和过滤 支持默认时，处理枚举值
			Object paramSupportDefaultFilter = DevportalCommonUtil.option("supportfilter");
			// The order/filter code is set only when the devportal option supportfilter is true
			// and both support flags come back; for example, supportOrder true with supportFilter
			// false gives 2.
			if (paramSupportDefaultFilter != null && (boolean) paramSupportDefaultFilter) {
				Map<String, Object> supportListColumnOrderAndFilter = FormMetadataUtil
						.isSupportListColumnOrderAndFilter(DomainModelType.getDomainModelType(getFormModelType()),
								listColumnAp.getClass().getSimpleName());
				Object supportOrderObj = supportListColumnOrderAndFilter.get("supportOrder");
				Object supportFilterObj = supportListColumnOrderAndFilter.get("supportFilter");
				if (supportOrderObj != null && supportFilterObj != null) {
					boolean supportOrder = (boolean) supportOrderObj;
					boolean supportFilter = (boolean) supportFilterObj;
					// 0: 排序和过滤，2: 仅排序，3: 仅过滤，1: 都不支持
					String columnOrderAndFilter = supportOrder ? (supportFilter ? "0"
							: "2")
							: (supportFilter ? "3"
									: "1");

					listColumnAp.setColumnOrderAndFilter(columnOrderAndFilter);
				}
			}

			// 数值列设置零值是否显示
			if (ctl instanceof DecimalListColumnAp) {
				DecimalListColumnAp decimalColumnAp = (DecimalListColumnAp) ctl;
				decimalColumnAp.setZeroShow((Boolean) e.getItem().get("ZeroShow"));
			}
			
			// 缩略图
			if(ctl instanceof IPictureListColumnAp) {
				IPictureListColumnAp picColAp = (IPictureListColumnAp) ctl;
				// ThumbnailsParam is passed through JSON so the raw item value becomes a typed
				// list of ThumbnailsParameter.
				String jsonString = SerializationUtils.toJsonString(e.getItem().get("ThumbnailsParam"));
				List<ThumbnailsParameter> parameters = SerializationUtils.fromJsonStringToList(jsonString,
						ThumbnailsParameter.class);
				picColAp.setThumbnailsParamList(parameters);
			}
			
		} else if (ctl instanceof FilterColumnAp) {
			FilterColumnAp filterColumnAp = (FilterColumnAp) ctl;

			/**
			 * 复选框分组过滤控件带有子控件时，需要同时放置分组和其下的复选框过滤条件
			 */
			if (ctl instanceof CommonCheckBoxGroupFilterColumnAp && ctl2 != null) {
				CommonCheckBoxGroupFilterColumnAp commonCheckBoxGroupFilterColumnAp = (CommonCheckBoxGroupFilterColumnAp) ctl;
				commonCheckBoxGroupFilterColumnAp.setProperties(e.getItem());

				// In the group case the child checkbox filter is the one that receives the item's
				// properties. It is parented to the group and is created later inside the group's
				// map.
				filterColumnAp = (CommonCheckBoxFilterColumnAp) ctl2;
				filterColumnAp.setParentId(commonCheckBoxGroupFilterColumnAp.getId());
				filterColumnAp.setId(DBServiceHelper.genStringId());
				filterColumnAp.setName(new LocaleString((String) e.getItem().get("Name")));
			} else if (ctl instanceof CommonCheckBoxFilterColumnAp) {
				filterColumnAp = (CommonCheckBoxFilterColumnAp) ctl;
			}
			
			filterColumnAp.setProperties(e.getItem());

			// 常规过滤要放一个查询方案
			if (ctl instanceof CommonFilterColumnAp && !(ctl instanceof MobCommonFilterColumnAp)
					&& !(ctl instanceof MobCommonDateFilterColumnAp)
					&& !(ctl instanceof MobCommonBaseDataFilterColumnAp)) {
				// The scheme filter column is sent before the main control, so its pair comes
				// first in the result. It is parented to schemefilterview, though it is sent with
				// the drop container.
				ControlAp<?> ctl3 = createToScheme(e.getItem());
				createUIElement((FormDesigner) e.getSource(), e.getContainer(), ctl3);
			}

			// Filters dropped on a mobile advanced filter panel are flagged as advanced fields.
			if (filterColumnAp instanceof CommonFilterColumnAp && parent instanceof MobAdvFilterPanelAp) {
				CommonFilterColumnAp columnAp = (CommonFilterColumnAp)ctl;
				columnAp.setAdvField(true);
			}
		} else if (ctl instanceof MobSortColumnAp) {
			MobSortColumnAp mobSortColumnAp = (MobSortColumnAp) ctl;
			mobSortColumnAp.setProperties(e.getItem());
		} else if(ctl instanceof MobAdvFilterPanelAp){
			// 高级过滤面板单例 ID 别名设置为  mobadvfilterpanel
			ctl.setId("mobadvfilterpanel");
		}else if (ctl instanceof MToolbarAp) {
			// The toolbar gets a fixed id and key rather than a generated id.
			ctl.setId("mtoolbarap");
			ctl.setKey("mtoolbarap");
		}
		// 创建控件
		Map<String, Object> controlItems = createUIElement((FormDesigner) e.getSource(), e.getContainer(), ctl);
		
		// The child is created with the first control's map as its container, so it lands inside
		// that control.
		if (ctl2 != null) {
			createUIElement((FormDesigner) e.getSource(), controlItems, ctl2);
		}
	}
	
	/**
	 * The model type decides which ControlAp classes FormMetadataUtil builds and how they are
	 * converted to maps.
	 */
	private String getFormModelType() {
		return isMobList ? "MobileListModel" : "BillListCardViewModel";
	}

	private IFormView getView() {
		return view;
	}
	
	/**
	 * 创建控件在设计器上
	 * 
	 * @param designer 设计器
	 * @param container 父容器
	 * @param ctl 控件
	 * @return 控件数据
	 */
	private Map<String, Object> createUIElement(FormDesigner designer, Map<String, Object> container, ControlAp<?> ctl) {
		// The pair is recorded even when sendAction is off, so the result lists every control
		// produced whether or not the designer was told.
		Map<String, Object> controlItems = FormMetadataUtil.controlApToMap(getFormModelType(), ctl);
		List<Map<String, Object>> list = Arrays.asList(controlItems, container);
		result.getData().add(list);
		if (option.isSendAction()) {
			designer.createUIElement(controlItems, container);
		}
		return controlItems;
	}

	@SuppressWarnings("unused")
	private String getCardColType(String colType) {
		return "Card" + colType;
	}

	/**
	 * Builds a scheme filter column from the control type given under SchemeFilterApType in the
	 * item and copies its properties from the same item; the cast assumes that type yields a
	 * SchemeFilterColumnAp.
	 */
	private ControlAp<?> createToScheme(Map<String, Object> item) {
		Map<String, Object> newItem = null;
		newItem = new HashMap<>(1);
		newItem.put(TYPE, item.get(SCHEME_FILTER_AP_TYPE));
		ControlAp<?> ctl = FormMetadataUtil.getControlAp(getFormModelType(), newItem);
		ctl.setId(DBServiceHelper.genStringId());
		ctl.setParentId("schemefilterview");
		ctl.setName(new LocaleString((String) item.get("Name")));
		SchemeFilterColumnAp schemeFilterColumnAp = (SchemeFilterColumnAp) ctl;
		schemeFilterColumnAp.setProperties(item);
		return ctl;
	}

}
