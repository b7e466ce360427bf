// Stand-in of the platform's mobile list control: its settings and what the page sends it are client state kept by the view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.pojo.MobEventType;
import kd.bos.form.control.Control;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;

public class MobileList extends Control {
    private final List<ListSelectedListener> selectedListeners = new ArrayList<>();

    public void addListSelectedListener(ListSelectedListener listener) {
        if (!selectedListeners.contains(listener)) {
            selectedListeners.add(listener);
        }
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) state().get("listShowParameter");
    }

    public void setListShowParameter(ListShowParameter listShowParameter) {
        state().put("listShowParameter", listShowParameter);
    }

    public String getBillFormId() {
        return (String) state().get("billFormId");
    }

    public void setBillFormId(String billFormId) {
        state().put("billFormId", billFormId);
    }

    public void setMulti(boolean multi) {
        state().put("multi", multi);
    }

    public void setPrimaryField(String field) {
        state().put("primaryField", field);
    }

    public void setSecondField(String field) {
        state().put("secondField", field);
    }

    public void setIconField(String field) {
        state().put("iconField", field);
    }

    public void setShowModal(boolean showModal) {
        state().put("showModal", showModal);
    }

    public void setShowSearch(boolean showSearch) {
        state().put("showSearch", showSearch);
    }

    public void setPageRow(int pageRow) {
        state().put("pageRow", pageRow);
    }

    public void setShowFrequent(boolean showFrequent) {
        state().put("showFrequent", showFrequent);
    }

    /** Data sent to the client's list (a page, the first show): kept in order under "sent" as {type, data}. */
    @SuppressWarnings("unchecked")
    public void setData(Object data, MobEventType type) {
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("type", type == null ? null : type.name());
        sent.put("data", json(data));
        ((List<Object>) state().computeIfAbsent("sent", k -> new ArrayList<>())).add(sent);
    }

    /** The rows of a search, shown in the search dropdown. */
    public void setSearchResult(Object data) {
        state().put("searchResult", json(data));
    }

    /** The rows picked in the search dropdown, shown as the selection. */
    public void setSelectedData(Object data) {
        state().put("selectedData", json(data));
    }

    private static Object json(Object data) {
        return JSON.parse(JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** The host's final selection: the listeners get the rows. */
    public void endSelect(ListSelectedRowCollection rows) {
        EndSelectEvent e = new EndSelectEvent(this, rows);
        for (ListSelectedListener l : new ArrayList<>(selectedListeners)) {
            l.endSelect(e);
        }
    }
}
