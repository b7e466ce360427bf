// Stand-in of the platform's do-nothing operation: an operation whose service does no data work.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
