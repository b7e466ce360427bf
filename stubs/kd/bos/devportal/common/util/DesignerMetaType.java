// Stand-in of the platform's kinds of designer metadata.
package kd.bos.devportal.common.util;

public enum DesignerMetaType {
    FORM, LIST, MOBILE, MOBILE_LIST
}
