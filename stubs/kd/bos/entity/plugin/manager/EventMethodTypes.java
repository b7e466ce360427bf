// Stand-in of the platform's catalogue of plug-in event methods: setting "eventMethods" {id: method name}; an id it
// does not name is its own method name.
package kd.bos.entity.plugin.manager;

import java.util.Collections;
import java.util.Map;

import kd.bos.host.Host;

public class EventMethodTypes {
    public static EventMethod getEventMethod(String id) {
        Map<String, Object> methods = Host.setting("eventMethods", Collections.<String, Object>emptyMap());
        Object name = methods.get(id);
        return new EventMethod(id, name == null ? id : name.toString());
    }
}
