// Stand-in of the platform's mobile date filter column element.
package kd.bos.metadata.form.mcontrol;

public class MobCommonDateFilterColumnAp extends MobCommonFilterColumnAp {
}
