// Stand-in of the platform's ORM type of a mapped class: its table and the properties of its annotated getters.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.util.TreeMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> beanClass;
    private final String tableName;
    private final String dbRouteKey;
    private final DataEntityPropertyCollection<SimpleProperty> properties = new DataEntityPropertyCollection<>();

    public DataEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
        DataEntityTypeAttribute a = beanClass.getAnnotation(DataEntityTypeAttribute.class);
        tableName = a == null ? null : a.tableName();
        dbRouteKey = a == null ? null : a.dbRouteKey();
        Map<String, SimpleProperty> byName = new TreeMap<>();
        for (Method m : beanClass.getMethods()) {
            SimplePropertyAttribute sa = m.getAnnotation(SimplePropertyAttribute.class);
            String name = propertyName(m);
            if (sa != null && name != null) {
                byName.put(name, new SimpleProperty(this, name, sa, m, setter(m, name)));
            }
        }
        properties.addAll(byName.values());
    }

    /** The type of a bean class. */
    public static DataEntityType getDataEntityType(Class<?> beanClass) {
        return new DataEntityType(beanClass);
    }

    private static String propertyName(Method m) {
        String n = m.getName();
        if (m.getParameterCount() > 0) {
            return null;
        }
        if (n.startsWith("get") && n.length() > 3) {
            return Character.toLowerCase(n.charAt(3)) + n.substring(4);
        }
        if (n.startsWith("is") && n.length() > 2) {
            return Character.toLowerCase(n.charAt(2)) + n.substring(3);
        }
        return null;
    }

    private Method setter(Method getter, String name) {
        String setName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : beanClass.getMethods()) {
            if (m.getName().equals(setName) && m.getParameterCount() == 1) {
                return m;
            }
        }
        return null;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public String getName() {
        return beanClass.getSimpleName();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        for (SimpleProperty p : properties) {
            if (p.isPrimaryKey()) {
                return p;
            }
        }
        return null;
    }

    public DataEntityPropertyCollection<SimpleProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityType getParent() {
        return null;
    }

    /** The table of the mapped class. */
    public String getAlias() {
        return tableName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public Object createInstance() {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
