// Stand-in of the platform's extension point of the designer's save checks.
package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;

public interface IDesignerDataExtPlugin {
    void check(DesignerDataCheckEvent event);
}
