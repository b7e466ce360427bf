// Stand-in of the platform's ways an event binding acts on the event.
package kd.bos.entity.plugin.manager;

public enum EventAction {
    OVERRIDE, BEFORE, AFTER
}
