// Stand-in of the platform's list view, as list plug-ins see it: the list's model.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.IListView;

public interface ListView extends IListView {
    IDataModel getListModel();
}
