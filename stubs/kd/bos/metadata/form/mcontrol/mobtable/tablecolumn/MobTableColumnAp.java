// Stand-in of the platform's mobile table column element.
package kd.bos.metadata.form.mcontrol.mobtable.tablecolumn;

import kd.bos.metadata.form.ControlAp;

public class MobTableColumnAp extends ControlAp<Object> {
    private String mobTableField;

    public String getMobTableField() {
        return mobTableField;
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

}
