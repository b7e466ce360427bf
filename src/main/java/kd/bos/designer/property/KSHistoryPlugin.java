/*
 * Fills a list form's entry with the stored backup versions of one script, newest first. Records
 * matching the "scriptid" custom parameter are loaded from script_multiversion_data, one entry row
 * is created per record, the records are sorted by modifydate descending, and their fields are
 * copied row by row, with scriptcontext_tag shown as scriptcode.
 */
package kd.bos.designer.property;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KSHistoryPlugin extends AbstractListPlugin implements ClickListener {
	@Override
	public void initialize() {

	}

	@Override
	public void afterCreateNewData(EventObject e) {
	     String scriptnumber  =  (String) this.getView().getFormShowParameter().getCustomParam("scriptid");
		QFilter[] filters = { new QFilter("scriptid", "=", scriptnumber) };
        String selectProperties = "modifydate,isv,scriptversion,modifier,scriptcontext_tag";
        DynamicObject[] multiversionData = BusinessDataServiceHelper.load("script_multiversion_data", selectProperties, filters); //多版本备份表
        // The list is backed by the loaded array, so the sort below reorders that array in place.
        List<DynamicObject> dynamicObjects = Arrays.asList(multiversionData);
        final int size = dynamicObjects.size();
		// With no records no rows are created and the copy loop does nothing.
		if (size > 0) {
		
			this.getModel().batchCreateNewEntryRow("entryentity", size);
		}
		// Sorts by the modifydate Timestamp in reverse natural order, so the latest modification
		// lands in row 0.
		Comparator<DynamicObject> byModifyTimeDesc = Comparator.comparing(dynamicObject -> (Timestamp) dynamicObject.get("modifydate"), Comparator.reverseOrder());
		dynamicObjects.sort(byModifyTimeDesc);
		// Writes to rows 0..size-1, which relies on the entry being empty before the batch create.
		for (int i = 0; i < size; i++) {
			DynamicObject data = dynamicObjects.get(i);
			this.getModel().setValue("modifydate", data.get("modifydate"), i);
			this.getModel().setValue("scriptcode", data.get("scriptcontext_tag"), i);
			this.getModel().setValue("isv", data.get("isv"), i);
			this.getModel().setValue("scriptversion", data.get("scriptversion"), i);
			this.getModel().setValue("modifier", data.get("modifier"), i);
		}
	}
	
}
