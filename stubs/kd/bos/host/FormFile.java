// The stand-in host's form file: src/main/resources/forms/<formId>.json gives the form's plug-ins and controls.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class FormFile {
    private final String id;
    private final JSONObject json;
    private final Map<String, JSONObject> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Entry key of each entry field, by field key. */
    private final Map<String, String> entryOfField = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private FormFile(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        if (json.getJSONArray("controls") != null) {
            for (Object o : json.getJSONArray("controls")) {
                JSONObject c = (JSONObject) o;
                controls.put(c.getString("key"), c);
                if (c.getJSONArray("fields") != null) {
                    for (Object f : c.getJSONArray("fields")) {
                        JSONObject fc = (JSONObject) f;
                        controls.put(fc.getString("key"), fc);
                        entryOfField.put(fc.getString("key"), c.getString("key"));
                    }
                }
            }
        }
    }

    public static boolean exists(String formId) {
        return formId != null && FormFile.class.getResource("/forms/" + formId + ".json") != null;
    }

    public static FormFile load(String formId) {
        try (InputStream in = FormFile.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form file forms/" + formId + ".json");
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new FormFile(formId, (JSONObject) JSON.parse(text, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form with no file: a bare page that holds the values a run gives it. */
    public static FormFile bare(String formId) {
        return bare(formId, null);
    }

    /** A bare page with the given controls (no plug-ins). */
    public static FormFile bare(String formId, com.alibaba.fastjson.JSONArray controls) {
        JSONObject json = new JSONObject(true);
        json.put("controls", controls == null ? new com.alibaba.fastjson.JSONArray() : controls);
        return new FormFile(formId, json);
    }

    /** A form defined inline (a parent page a run describes). */
    public static FormFile of(String formId, JSONObject json) {
        return new FormFile(formId, json);
    }

    public String getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    public List<String> getPlugins() {
        List<String> list = new ArrayList<>();
        if (json.getJSONArray("plugins") != null) {
            for (Object o : json.getJSONArray("plugins")) {
                list.add(o.toString());
            }
        }
        return list;
    }

    public JSONObject getControl(String key) {
        return key == null ? null : controls.get(key);
    }

    /** Entries that a new form starts with blank rows in: the grid's "rows" (number of rows), by entry key. */
    public Map<String, Integer> getDefaultRows() {
        Map<String, Integer> rows = new java.util.LinkedHashMap<>();
        if (json.getJSONArray("controls") != null) {
            for (Object o : json.getJSONArray("controls")) {
                JSONObject c = (JSONObject) o;
                if (c.getJSONArray("fields") != null && c.getIntValue("rows") > 0) {
                    rows.put(c.getString("key"), c.getIntValue("rows"));
                }
            }
        }
        return rows;
    }

    /** The key of the form's first entry grid, which the entry operations act on. */
    public String firstEntry() {
        if (json.getJSONArray("controls") != null) {
            for (Object o : json.getJSONArray("controls")) {
                if (((JSONObject) o).getJSONArray("fields") != null) {
                    return ((JSONObject) o).getString("key");
                }
            }
        }
        return null;
    }

    public String getEntryOfField(String fieldKey) {
        return entryOfField.get(fieldKey);
    }

    /** The operation with this key ({key, type, entry, set, plugins}), or null. */
    public JSONObject getOperation(String key) {
        if (json.getJSONArray("operations") != null) {
            for (Object o : json.getJSONArray("operations")) {
                if (((JSONObject) o).getString("key").equalsIgnoreCase(key)) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    /** The operation service plug-ins of an operation: the form's own ("opPlugins") and the operation's ("plugins"). */
    public List<String> getOpPlugins(JSONObject operation) {
        List<String> list = new ArrayList<>();
        for (Object o : json.getJSONArray("opPlugins") == null ? new com.alibaba.fastjson.JSONArray() : json.getJSONArray("opPlugins")) {
            list.add(o.toString());
        }
        if (operation != null && operation.getJSONArray("plugins") != null) {
            for (Object o : operation.getJSONArray("plugins")) {
                list.add(o.toString());
            }
        }
        return list;
    }

    /** The bill form a list form shows ("billFormId"), or null for a form that is not a list. */
    public String getBillFormId() {
        return json.getString("billFormId");
    }

    /** The field that holds the bill number: "billNo", else billno or number when the form has them. */
    public String getBillNoField() {
        if (json.getString("billNo") != null) {
            return json.getString("billNo");
        }
        return controls.containsKey("billno") ? "billno" : controls.containsKey("number") ? "number" : null;
    }

    /** Header field key by column alias: a control's "column", else "F" + its key; FID is the id. */
    public Map<String, String> getColumns() {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.put("FID", "id");
        for (Object o : json.getJSONArray("controls") == null ? new com.alibaba.fastjson.JSONArray() : json.getJSONArray("controls")) {
            JSONObject c = (JSONObject) o;
            if (c.getJSONArray("fields") == null && property(c) != null) {
                map.put(c.getString("column") != null ? c.getString("column") : "F" + c.getString("key"), c.getString("key"));
            }
        }
        return map;
    }

    // ----- the index of entities and their tables over all form files -----

    private static Map<String, String> tableOfEntity;
    private static Map<String, String> formOfEntity;

    private static synchronized void index() {
        if (tableOfEntity != null) {
            return;
        }
        tableOfEntity = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        formOfEntity = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Every forms folder on the class path (the tests' own forms beside the main ones).
        List<java.io.File> files = new ArrayList<>();
        try {
            for (java.net.URL dir : java.util.Collections.list(FormFile.class.getClassLoader().getResources("forms"))) {
                java.io.File[] listed = new java.io.File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                files.addAll(listed == null ? List.of() : java.util.Arrays.asList(listed));
            }
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            return;
        }
        files.sort(java.util.Comparator.comparing(java.io.File::getName));
        for (java.io.File f : files) {
            String id = f.getName().substring(0, f.getName().length() - 5);
            FormFile file = load(id);
            if (file.getBillFormId() != null) {
                continue;
            }
            String entity = file.json.getString("entity") != null ? file.json.getString("entity") : id;
            if (!formOfEntity.containsKey(entity) || id.equalsIgnoreCase(entity)) {
                formOfEntity.put(entity, id);
            }
            if (file.json.getString("table") != null) {
                tableOfEntity.put(entity, file.json.getString("table"));
            }
        }
    }

    /** The table that holds an entity's rows: the one its form file names, else the entity number itself. */
    public static String tableOf(String entity) {
        index();
        String table = entity == null ? null : tableOfEntity.get(entity);
        return table == null ? entity : table;
    }

    /** The entities whose rows a table holds. */
    public static List<String> entitiesOfTable(String table) {
        index();
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> e : tableOfEntity.entrySet()) {
            if (e.getValue().equalsIgnoreCase(table)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /** The form file of an entity (the form with the entity's number as id first), or null. */
    public static FormFile ofEntity(String entity) {
        index();
        String id = entity == null ? null : formOfEntity.get(entity);
        return id == null ? null : load(id);
    }

    /** The model's type: a property per field control, an entry per grid with fields. */
    public MainEntityType buildEntityType() {
        String name = json.getString("entity") != null ? json.getString("entity") : id;
        MainEntityType type = json.getBooleanValue("bill") ? new kd.bos.entity.BillEntityType(name) : new MainEntityType(name);
        type.registerSimpleProperty("id", Object.class, null);
        if (json.getJSONArray("controls") != null) {
            for (Object o : json.getJSONArray("controls")) {
                JSONObject c = (JSONObject) o;
                if (c.getJSONArray("fields") != null) {
                    EntryType row = new EntryType(c.getString("key"));
                    row.registerSimpleProperty("id", Object.class, null);
                    row.registerSimpleProperty("seq", Integer.class, 0);
                    for (Object f : c.getJSONArray("fields")) {
                        DynamicProperty p = property((JSONObject) f);
                        if (p != null) {
                            row.registerProperty(p);
                        }
                    }
                    type.registerProperty(new EntryProp(c.getString("key"), row));
                } else {
                    DynamicProperty p = property(c);
                    if (p != null) {
                        type.registerProperty(p);
                    }
                }
            }
        }
        return type;
    }

    /** The model property of a control, or null for a control that holds no value. */
    static DynamicProperty property(JSONObject c) {
        String kind = c.getString("field");
        if (kind == null) {
            kind = defaultKind(c.getString("type"));
        }
        if (kind == null) {
            return null;
        }
        String key = c.getString("key");
        DynamicProperty p;
        switch (kind) {
            case "boolean":
                p = new BooleanProp();
                break;
            case "decimal":
                p = new DecimalProp();
                break;
            case "integer":
                p = new IntegerProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "date":
                p = new DateTimeProp();
                break;
            case "basedata":
                p = new BasedataProp(key, c.getString("baseEntity"));
                break;
            case "mainorg":
                p = new kd.bos.entity.property.MainOrgProp(key, c.getString("baseEntity"));
                break;
            case "object":
                p = new FieldProp(key, Object.class, null);
                break;
            case "locale":
                // a multi-language value (ILocaleString): text or a {language: text} map becomes a LocaleString
                p = new FieldProp(key, kd.bos.dataentity.entity.ILocaleString.class, null) {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Object convert(Object value) {
                        return value == null || value instanceof kd.bos.dataentity.entity.ILocaleString ? value
                            : value instanceof Map ? kd.bos.dataentity.entity.LocaleString.fromMap((Map<String, ?>) value)
                            : new kd.bos.dataentity.entity.LocaleString(value.toString());
                    }
                };
                break;
            default:
                p = "ComboEdit".equals(c.getString("type")) || "MulComboEdit".equals(c.getString("type")) ? comboProp(c) : new TextProp();
        }
        p.setName(key);
        if (c.containsKey("default")) {
            p.setDefaultValue(p instanceof FieldProp ? ((FieldProp) p).convert(c.get("default")) : c.get("default"));
        }
        return p;
    }

    /** A combo's property, with the items its control lists ({value, caption}). */
    private static ComboProp comboProp(JSONObject c) {
        ComboProp p = new ComboProp();
        if (c.getInteger("maxLength") != null) {
            p.setMaxLength(c.getInteger("maxLength"));
        }
        if (c.getJSONArray("items") != null) {
            for (Object o : c.getJSONArray("items")) {
                p.addItem(((JSONObject) o).getString("value"), ((JSONObject) o).getString("caption"));
            }
        }
        return p;
    }

    private static String defaultKind(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "TextEdit":
            case "TextAreaEdit":
            case "ComboEdit":
            case "MulComboEdit":
            case "FieldEdit":
            case "MuliLangTextEdit":
            case "CodeEdit":
                return "text";
            case "CheckBox":
            case "CheckBoxEdit":
                return "boolean";
            case "DecimalEdit":
                return "decimal";
            case "IntegerEdit":
                return "integer";
            case "DateEdit":
            case "DateTimeEdit":
                return "date";
            case "BasedataEdit":
                return "basedata";
            default:
                return null;
        }
    }

    /** The control class of a control type: searched in the platform's control packages. */
    static Class<?> controlClass(String type) {
        String[] packages = {"kd.bos.form.field.", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.cardentry.",
            "kd.bos.list.", "kd.bos.ext.form.control."};
        if (type != null) {
            for (String p : packages) {
                try {
                    return Class.forName(p + type);
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
            if (defaultKind(type) != null) {
                return kd.bos.form.field.FieldEdit.class;
            }
        }
        return kd.bos.form.control.Control.class;
    }

    public DynamicObjectType entryType(MainEntityType type, String entryKey) {
        DynamicProperty p = type.getProperty(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
    }
}
