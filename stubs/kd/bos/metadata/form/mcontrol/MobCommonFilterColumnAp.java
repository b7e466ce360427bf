// Stand-in of the platform's mobile common filter column element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.filter.CommonFilterColumnAp;

public class MobCommonFilterColumnAp extends CommonFilterColumnAp {
}
