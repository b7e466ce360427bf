// Stand-in of the platform's listener of a form designer's control-combination (template) events.
package kd.bos.form.control.events;

import java.util.Map;

public interface MetaCtrlCombListener {
    void beforeNewCtrlComb(Map<String, Object> params);

    void newCtrlComb(Map<String, Object> params);

    void collectCtrlComb(CollectCtrlCombArgs args);

    void openMetaTplManage();
}
