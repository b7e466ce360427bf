/*
 * Maps a property editor's form id to its alias converter class and creates a new instance on
 * every call through TypesContainer. An unregistered form id yields null, so callers must handle
 * the case where no alias applies.
 */
package kd.bos.designer.property.alias;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 属性别名转换器工厂
 *
 */
public class PropertyConverterFactory {

    private static Map<String, Class<?>> types = new HashMap<>();

    static {
        //嵌入表单显示参数
        types.put("ide_embedformshowparam", EmbedFormShowParamConverter.class);
        types.put("defaulthiddenfieldsplugin", DefaultHiddenFieldsConverter.class);
        types.put("formvariableplugin", FormVariableConverter.class);
        types.put("fieldsortconfigplugin", SortSettingConverter.class);
        types.put("reportuseorgplugin", ReportUseOrgPropertyConverter.class);
        types.put("tableentrydatasourceplugin", TableEntryDataSourceConverter.class);
        types.put("ide_validrules", RulesConverter.class);
        types.put("defaultvalueeditplugin", DefValueConverter.class);
        types.put("mobadvinitialfieldplugin", MobAdvInitialFieldConverter.class);
        types.put("reportinitialfieldplugin", ReportInitialFieldConverter.class);
        types.put("featureseditplugin", FeaturesConverter.class);
    }

    public static IPropertyConverter create(String editorFormId) {
        Class<?> clasz = types.get(editorFormId);
        if (clasz == null) {
            return null;
        }
        return (IPropertyConverter) TypesContainer.createInstance(clasz);
    }
}
