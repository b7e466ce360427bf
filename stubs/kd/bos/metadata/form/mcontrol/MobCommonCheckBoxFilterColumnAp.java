// Stand-in of the platform's mobile check-box filter column element.
package kd.bos.metadata.form.mcontrol;

public class MobCommonCheckBoxFilterColumnAp extends MobCommonFilterColumnAp {
}
