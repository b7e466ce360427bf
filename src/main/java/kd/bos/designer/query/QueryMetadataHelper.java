/*
 * Builds the toolbar items of a new query list: a refresh and a close item, each bound to the
 * list operation of the same key and placed in the toolbar whose id the caller gives.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.servicehelper.DBServiceHelper;

public class QueryMetadataHelper {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private QueryMetadataHelper() {
    }

    /**
     * New bar items under the toolbar toolbarParentId, each with its own id, key, name and
     * operation key.
     */
    public static Collection<ControlAp<?>> createBarItems(String toolbarParentId) {
        List<ControlAp<?>> items = new ArrayList<>(2);
        items.add(createBarItem(toolbarParentId, "tblrefresh", "refresh",
                ResManager.loadKDString("刷新", "QueryMetadataHelper_0", BOS_DESIGNER_PLUGIN)));
        items.add(createBarItem(toolbarParentId, "tblclose", "close",
                ResManager.loadKDString("退出", "QueryMetadataHelper_1", BOS_DESIGNER_PLUGIN)));
        return items;
    }

    private static BarItemAp createBarItem(String parentId, String key, String operationKey, String name) {
        BarItemAp item = new BarItemAp();
        item.setId(DBServiceHelper.genStringId());
        item.setKey(key);
        item.setName(new LocaleString(name));
        item.setOperationKey(operationKey);
        item.setParentId(parentId);
        return item;
    }
}
