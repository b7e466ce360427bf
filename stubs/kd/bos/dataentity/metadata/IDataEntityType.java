// Stand-in of the platform's entity type interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    ISimpleProperty getPrimaryKey();

    kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection<? extends IDataEntityProperty> getProperties();

    IDataEntityProperty getProperty(String name);

    IDataEntityType getParent();

    String getAlias();

    Object createInstance();
}
