// Stand-in of the platform's kinds of data a mobile list page sends its client.
package kd.bos.entity.pojo;

public enum MobEventType {
    NONE, HOME, PAGE
}
