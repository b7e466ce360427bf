// Stand-in of the platform's data-lake upload channel: a small working replacement that keeps what it receives.
package kd.bos.datalake;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public class DataLakeService {
    private static final String RECEIVED = "dataLake";

    /** Takes a batch of records of one data set; source names the page that sent it. */
    public static void upload(String dataSet, String source, List<Map<String, Object>> records) {
        Map<String, Object> batch = new LinkedHashMap<>();
        batch.put("dataSet", dataSet);
        batch.put("source", source);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : records) {
            ids.add(r.get("id"));
        }
        batch.put("ids", ids);
        batch.put("time", kd.bos.servicehelper.TimeServiceHelper.now().getTime());
        batch.put("records", new ArrayList<>(records));
        Host.serviceList(RECEIVED).add(batch);
    }

    /** The batches received in this run, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> received() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Host.serviceList(RECEIVED)) {
            list.add((Map<String, Object>) o);
        }
        return list;
    }
}
