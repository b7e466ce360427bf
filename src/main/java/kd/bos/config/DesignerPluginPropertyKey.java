/*
 * String constants naming keys in the bos-designer-plugin configuration.
 */
package kd.bos.config;

/**
 * bos-designer-plugin 配置项键
 */
public interface DesignerPluginPropertyKey {
    String LABEL_AP_URL = "labelap_url";
    String KDCLOUD_URL = "kdcloud_url";
}
