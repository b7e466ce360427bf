// Stand-in of the platform's extension point of the designer's batch-edit checks.
package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.DesignerBatchEditEvent;

public interface IDesignerBatchEditExtPlugin {
    void check(DesignerBatchEditEvent event);
}
