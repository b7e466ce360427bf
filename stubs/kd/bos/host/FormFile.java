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
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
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
        JSONObject json = new JSONObject(true);
        json.put("controls", new com.alibaba.fastjson.JSONArray());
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

    /** The model's type: a property per field control, an entry per grid with fields. */
    public MainEntityType buildEntityType() {
        MainEntityType type = new MainEntityType(json.getString("entity") != null ? json.getString("entity") : id);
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
            case "date":
                p = new DateTimeProp();
                break;
            case "basedata":
                p = new BasedataProp(key, c.getString("baseEntity"));
                break;
            case "object":
                p = new FieldProp(key, Object.class, null);
                break;
            default:
                p = new TextProp();
        }
        p.setName(key);
        if (c.containsKey("default")) {
            p.setDefaultValue(p instanceof FieldProp ? ((FieldProp) p).convert(c.get("default")) : c.get("default"));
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
