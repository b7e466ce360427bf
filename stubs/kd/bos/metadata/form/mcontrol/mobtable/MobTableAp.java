// Stand-in of the platform's mobile table element: its type and data source.
package kd.bos.metadata.form.mcontrol.mobtable;

import java.util.Map;
import kd.bos.metadata.form.ContainerAp;

public class MobTableAp extends ContainerAp<Object> {
    private String mobTableType;
    private Map<String, Object> mobTableDataSource;

    public String getMobTableType() {
        return mobTableType;
    }

    public void setMobTableType(String mobTableType) {
        this.mobTableType = mobTableType;
    }

    public Map<String, Object> getMobTableDataSource() {
        return mobTableDataSource;
    }

    public void setMobTableDataSource(Map<String, Object> mobTableDataSource) {
        this.mobTableDataSource = mobTableDataSource;
    }

}
