// Stand-in of the platform's ORM property of a mapped class: a getter and setter pair with its column alias.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class SimpleProperty implements ISimpleProperty {
    private final IDataEntityType parent;
    private final String name;
    private final SimplePropertyAttribute attribute;
    private final Method getter;
    private final Method setter;

    SimpleProperty(IDataEntityType parent, String name, SimplePropertyAttribute attribute, Method getter, Method setter) {
        this.parent = parent;
        this.name = name;
        this.attribute = attribute;
        this.getter = getter;
        this.setter = setter;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return getter.getReturnType();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public String getAlias() {
        return attribute.alias();
    }

    public boolean isPrimaryKey() {
        return attribute.isPrimaryKey();
    }

    public boolean isDbIgnore() {
        return attribute.isDbIgnore();
    }

    public int getDbType() {
        return attribute.dbType();
    }

    public Object getValue(Object dataEntity) {
        try {
            return getter.invoke(dataEntity);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setValue(Object dataEntity, Object value) {
        if (setter == null) {
            return;
        }
        try {
            setter.invoke(dataEntity, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
