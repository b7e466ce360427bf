// Stand-in of the platform's field-creation types: the designer field types that may reference a standard field
// (setting "fieldTypeMapper", else the common field types) and the field creation way (setting "fieldCreateWay").
package kd.bos.devportal.common;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Host;

public class FieldsType {
    public static final Map<String, String> FIELD_TYPE_MAPPER = new AbstractMap<String, String>() {
        public Set<Map.Entry<String, String>> entrySet() {
            Map<String, String> standard = new LinkedHashMap<>();
            for (String t : new String[] {"TextField", "IntegerField", "DecimalField", "DateField", "DateTimeField", "CheckBoxField",
                    "ComboField", "BasedataField", "MulBasedataField", "AmountField", "QtyField", "PriceField", "LargeTextField"}) {
                standard.put(t, t);
            }
            return Host.setting("fieldTypeMapper", standard).entrySet();
        }
    };

    public static String getFieldCreateWay() {
        return Host.setting("fieldCreateWay", "1");
    }
}
