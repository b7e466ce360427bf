// Stand-in of the platform's mobile base-data filter column element.
package kd.bos.metadata.form.mcontrol;

public class MobCommonBaseDataFilterColumnAp extends MobCommonFilterColumnAp {
}
