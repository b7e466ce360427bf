/*
 * Sends business extension cases to the data lake. upload loads the cases with the given keys (all
 * cases when none are given) through the binding entity, so each case comes with its bound
 * plug-ins, and hands them to the data-lake upload channel as one batch. It is fire-and-forget:
 * nothing is returned or shown, and a failure is only logged, so the save that started it is never
 * held up or undone. The root page id names the page that started the upload.
 */
package kd.bos.designer.bizextplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.datalake.DataLakeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UploadBizCaseToDataLake {
	private static final Log LOG = LogFactory.getLog(UploadBizCaseToDataLake.class);
	private static final String FORMID_BIZEXTCASE = "bos_bizextcase";
	private static final String FORMID_BIZEXTPLUG_BIND = "bos_bizextpluginbind";
	private static final String KEY_ENTRY = "entryentity";
	private static final String CASE_FIELDS = "id,number,name,interfacetype,interface,sample_tag,javasample_tag,tssample_tag";
	private static final String[] PLUGIN_FIELDS = { "pluginclass", "pluginremark", "plugintype", "pluginenable", "pluginisv" };

	private final String rootPageId;

	public UploadBizCaseToDataLake(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	/**
	 * Uploads the cases with these primary keys; null or an empty array uploads every case.
	 */
	public void upload(Object[] casePkIds) {
		try {
			QFilter[] filters = casePkIds == null || casePkIds.length == 0 ? new QFilter[0]
					: new QFilter[] { new QFilter("id", "in", casePkIds) };
			DynamicObject[] cases = BusinessDataServiceHelper.load(FORMID_BIZEXTPLUG_BIND,
					CASE_FIELDS + "," + KEY_ENTRY + "." + String.join("," + KEY_ENTRY + ".", PLUGIN_FIELDS), filters);
			List<Map<String, Object>> records = new ArrayList<>(cases.length);
			for (DynamicObject bizCase : cases) {
				records.add(toRecord(bizCase));
			}
			DataLakeService.upload(FORMID_BIZEXTCASE, rootPageId, records);
		} catch (RuntimeException e) {
			LOG.error("upload of business extension cases to the data lake failed, page " + rootPageId, e);
		}
	}

	/**
	 * One case as a record: its fields and a list of its bound plug-ins.
	 */
	private Map<String, Object> toRecord(DynamicObject bizCase) {
		Map<String, Object> record = new LinkedHashMap<>();
		for (String field : CASE_FIELDS.split(",")) {
			record.put(field, bizCase.containsProperty(field) ? bizCase.get(field) : null);
		}
		List<Map<String, Object>> plugins = new ArrayList<>();
		if (bizCase.containsProperty(KEY_ENTRY)) {
			for (DynamicObject row : bizCase.getDynamicObjectCollection(KEY_ENTRY)) {
				Map<String, Object> plugin = new LinkedHashMap<>();
				for (String field : PLUGIN_FIELDS) {
					plugin.put(field, row.containsProperty(field) ? row.get(field) : null);
				}
				plugins.add(plugin);
			}
		}
		record.put("plugins", plugins);
		return record;
	}
}
