/*
 * Reads string settings from the bos-designer-plugin_config.properties file through the shared
 * AbstractPropertyReader, locating that file with this class's own class loader.
 */
package kd.bos.config;

import kd.bos.properties.AbstractPropertyReader;

/**
 * 获取bos-designer-plugin-config的值 
 */
public class DesignerPluginProperty extends AbstractPropertyReader {

  /**
   * One shared reader instance serves every static get call.
   */
  private static final DesignerPluginProperty INSTANCE = new DesignerPluginProperty();

  protected String getConfigFileName() {
    return "bos-designer-plugin_config.properties";
  }

  protected ClassLoader getClassLoader() {
    return DesignerPluginProperty.class.getClassLoader();
  }

  /**
   * 获取配置
   */
  public static String get(String key) {
    return INSTANCE.getProperty(key);
  }
}
