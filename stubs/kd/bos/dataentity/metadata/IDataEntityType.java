// Stand-in of the platform's entity type interface.
package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    IDataEntityProperty getPrimaryKey();

    List<? extends IDataEntityProperty> getProperties();

    IDataEntityProperty getProperty(String name);

    IDataEntityType getParent();

    String getAlias();

    Object createInstance();
}
