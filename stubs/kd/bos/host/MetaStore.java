// The stand-in host's metadata store: design maps of forms and entities in memory, by id and by number.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class MetaStore {
    private final Map<String, Map<String, Object>> forms = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> entities = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> runtimeForms = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> runtimeEntities = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> testRuntime = new LinkedHashMap<>();
    private final List<String> saved = new ArrayList<>();
    /** The metadata version of each form: how often its design was saved. */
    private final Map<String, Long> versions = new LinkedHashMap<>();

    /** Stores a design: {formmeta, entitymeta} (either may be absent), or one metadata map with its _Type_. */
    @SuppressWarnings("unchecked")
    public void put(Map<String, Object> design) {
        if (design.containsKey("formmeta") || design.containsKey("entitymeta")) {
            if (design.get("formmeta") != null) {
                putForm((Map<String, Object>) design.get("formmeta"));
            }
            if (design.get("entitymeta") != null) {
                putEntity((Map<String, Object>) design.get("entitymeta"));
            }
        } else if ("EntityMetadata".equals(design.get(BeanMaps.TYPE))) {
            putEntity(design);
        } else {
            putForm(design);
        }
    }

    public void putForm(Map<String, Object> formmeta) {
        String id = String.valueOf(formmeta.get("Id"));
        forms.put(id, copy(formmeta));
        versions.merge(id, 1L, Long::sum);
        saved.add("form:" + id);
        mirrorFormRow(formmeta);
    }

    /** The form's row in bos_formmeta, the business view of the form store: id, number, name, parent, path, app. */
    private void mirrorFormRow(Map<String, Object> formmeta) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(formmeta.get("Id")));
        row.put("number", formmeta.get("Key"));
        row.put("name", formmeta.get("Name") == null ? null : formmeta.get("Name").toString());
        row.put("parentid", formmeta.get("ParentId"));
        row.put("inheritpath", formmeta.get("InheritPath"));
        row.put("modeltype", formmeta.get("ModelType"));
        row.put("bizappid", formmeta.get("BizappId"));
        row.put("masterid", formmeta.get("MasterId"));
        Host.data().seed("bos_formmeta", java.util.Collections.singletonList(row));
    }

    /** Stores a design given by a run as saved and deployed before the run starts. */
    public void seed(Map<String, Object> design) {
        int before = saved.size();
        put(design);
        while (saved.size() > before) {
            String s = saved.remove(saved.size() - 1);
            deploy(s.substring(s.indexOf(':') + 1));
        }
    }

    /** Deploys the saved design of a page (form and entity of that id) as its runtime metadata. */
    public void deploy(String id) {
        if (forms.containsKey(id)) {
            runtimeForms.put(id, copy(forms.get(id)));
        }
        if (entities.containsKey(id)) {
            runtimeEntities.put(id, copy(entities.get(id)));
        }
    }

    /** The metadata version of a form (0 when it has none). */
    public long version(String id) {
        return id == null ? 0L : versions.getOrDefault(id, 0L);
    }

    public Map<String, Object> getRuntimeForm(String id) {
        Map<String, Object> m = id == null ? null : runtimeForms.get(id);
        return m == null ? null : copy(m);
    }

    public Map<String, Object> getRuntimeEntity(String id) {
        Map<String, Object> m = id == null ? null : runtimeEntities.get(id);
        return m == null ? null : copy(m);
    }

    /** Whether a form has this name in some language. */
    @SuppressWarnings("unchecked")
    public boolean hasName(String name) {
        for (Map<String, Object> m : forms.values()) {
            Object n = m.get("Name");
            if (name != null && (name.equals(n) || n instanceof Map && ((Map<String, Object>) n).containsValue(name))) {
                return true;
            }
        }
        return false;
    }

    public void putEntity(Map<String, Object> entitymeta) {
        String id = String.valueOf(entitymeta.get("Id"));
        entities.put(id, copy(entitymeta));
        saved.add("entity:" + id);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> map) {
        return (Map<String, Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), Map.class);
    }

    public Map<String, Object> getForm(String id) {
        Map<String, Object> m = id == null ? null : forms.get(id);
        return m == null ? null : copy(m);
    }

    public Map<String, Object> getEntity(String id) {
        Map<String, Object> m = id == null ? null : entities.get(id);
        return m == null ? null : copy(m);
    }

    public boolean hasForm(String id) {
        return id != null && forms.containsKey(id);
    }

    /** The number of a form or entity: the form's Key, else the root entity's Key. */
    @SuppressWarnings("unchecked")
    public String numberOf(String id) {
        Map<String, Object> m = forms.get(id);
        if (m == null) {
            m = entities.get(id);
        }
        if (m == null) {
            return null;
        }
        if (m.get("Key") != null) {
            return m.get("Key").toString();
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) m.get("Items");
        return items == null || items.isEmpty() ? null : (String) items.get(0).get("Key");
    }

    public String idByNumber(String number) {
        for (String id : forms.keySet()) {
            if (number != null && number.equals(numberOf(id))) {
                return id;
            }
        }
        for (String id : entities.keySet()) {
            if (number != null && number.equals(numberOf(id))) {
                return id;
            }
        }
        return null;
    }

    /** The master id of a form: its MasterId when it has one, else its own id. */
    public String masterId(String id) {
        Map<String, Object> m = forms.get(id);
        if (m == null) {
            m = entities.get(id);
        }
        Object master = m == null ? null : m.get("MasterId");
        return master == null || master.toString().isEmpty() ? id : master.toString();
    }

    public List<String> formIds() {
        return new ArrayList<>(forms.keySet());
    }

    public List<String> saved() {
        return saved;
    }

    /** The test runtime of a light extension, built from its staged design; it leaves the live runtime alone. */
    public void putTestRuntime(String id, Map<String, Object> formmeta, Map<String, Object> entitymeta) {
        Map<String, Object> design = new LinkedHashMap<>();
        design.put("formmeta", formmeta);
        design.put("entitymeta", entitymeta);
        testRuntime.put(id, copy(design));
        saved.add("testruntime:" + id);
    }

    public Map<String, Object> getTestRuntime(String id) {
        Map<String, Object> m = id == null ? null : testRuntime.get(id);
        return m == null ? null : copy(m);
    }
}
