/*
 * Drives a list of metadata operation log records. A toolbar item asks the user to confirm, and a
 * yes answer clears the log through the metadata log service, refreshes the list control and
 * records the clean-up as an operation log entry. The confirmation text is built from a system
 * property that gives the retention period in months, and every record opened from the list is
 * shown read-only.
 */
package kd.bos.designer.meta.log;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;

/**
 * 元数据操作日志列表插件
 */
public class MetaDataLogListPlugin extends AbstractListPlugin{
	
	private static final String CLEAN_LOG = "cleanlog";

	private static final String META_LOG = "meta_log";
	
	/**
	 * Logs the parse failure from getTips; the user only sees the short tip notification.
	 */
	private final Log log = LogFactory.getLog(MetaDataLogListPlugin.class);

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only the cleanlog item is handled here; every other toolbar item is left to the base
		// class.
		if (CLEAN_LOG.equals(key)) {
			// The callback id cleanlog routes the user's answer back to confirmCallBack below.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAN_LOG, this);
			String tips = getTips();
			// A null result means the retention property could not be parsed; the user has already
			// been notified, so no dialog opens.
			if (tips != null) {
				getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The callback id is compared case-insensitively, and answering No does nothing.
		if (StringUtils.equalsIgnoreCase(CLEAN_LOG, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// 清理日志
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			logService.cleanLog();
			// 刷新列表数据
			BillList billList = (BillList) this.getView().getControl("billlistap");
			// Refreshing after the clean-up keeps the list from showing rows that were just
			// removed.
			billList.refresh();
			// 操作日志
			writeLog();
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		 BillShowParameter parameter = e.getParameter();  
		 // Forces view status on every bill opened from this list, so log records cannot be
		 // edited.
		 parameter.setStatus(OperationStatus.VIEW);  
	}

	private void writeLog() {
		MultiLangEnumBridge opName = new MultiLangEnumBridge("清理日志", "MetaDataLogListPlugin_1", "bos-designer-plugin");
		MultiLangEnumBridge opDescription = new MultiLangEnumBridge("清理元数据操作日志",
				"MetaDataLogListPlugin_2", "bos-designer-plugin");
		// Records the clean-up under form meta_log with operation key cleanlog; each bridge pairs
		// default Chinese text with its resource key.
		AppUtils.addOpLog(META_LOG, CLEAN_LOG, null, "1", opName, opDescription);
	}
	
	private String getTips() {
		int logSaveMonth;
		String tips;
		try {
			// The default "-6" applies when the property is absent; a non-integer value such as
			// "6m" lands in the catch block.
			logSaveMonth = Integer.parseInt(System.getProperty("meta_log_save_month", "-6"));
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("参数配置有误，请确保配置的参数为整数。", "MetaDataLogListPlugin_4", "bos-designer-plugin"));
			log.error(e);
			return null;
		}
		// The sign is ignored, so "6" and "-6" both give the half-year wording, while "-3" or "3"
		// formats the month count as 3.
		if (Math.abs(logSaveMonth) == 6) {
			tips = ResManager.loadKDString("将保留最近半年的记录，确认清理？", "MetaDataLogListPlugin_0", "bos-designer-plugin");
		} else {
			tips = String.format(ResManager.loadKDString("将保留最近%s个月的记录，确认清理？", "MetaDataLogListPlugin_3", "bos-designer-plugin"), Math.abs(logSaveMonth));
		}
		return tips;
	}
	
}
