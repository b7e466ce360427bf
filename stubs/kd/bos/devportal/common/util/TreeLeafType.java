// Stand-in of the platform's leaf kinds of the cloud/app tree.
package kd.bos.devportal.common.util;

public enum TreeLeafType {
    Cloud, App
}
