// Stand-in of the platform's cloud/app tree builder: a root, one node per bos_devportal_bizcloud row, and under each
// cloud its bos_devportal_bizapp rows (apps leaves); undeployed (deploystatus false) and hidden (visible false)
// apps are left out unless told otherwise.
package kd.bos.devportal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class SubSysTreeBuilder {
    private boolean onlyDeployed = true;
    private boolean onlyVisible = true;
    private TreeLeafType leafType = TreeLeafType.App;
    private String rootNodeId = "0";

    public SubSysTreeBuilder(Object cloudFilter, Object appFilter, Object option) {
    }

    public void setOnlyDeployed(boolean onlyDeployed) {
        this.onlyDeployed = onlyDeployed;
    }

    public void setOnlyVisible(boolean onlyVisible) {
        this.onlyVisible = onlyVisible;
    }

    public void setLeafType(TreeLeafType leafType) {
        this.leafType = leafType;
    }

    public void setRootNodeId(String rootNodeId) {
        this.rootNodeId = rootNodeId;
    }

    public TreeNode build() {
        TreeNode root = new TreeNode("", rootNodeId, "");
        for (DynamicObject cloud : Host.data().query("bos_devportal_bizcloud")) {
            String cloudId = String.valueOf(cloud.getPkValue());
            TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloud.getString("name"));
            root.addChild(cloudNode);
            if (leafType != TreeLeafType.App) {
                continue;
            }
            for (DynamicObject app : Host.data().query("bos_devportal_bizapp", new QFilter("bizcloud", "=", cloudId))) {
                if (onlyDeployed && !app.getBoolean("deploystatus") || onlyVisible && !app.getBoolean("visible")) {
                    continue;
                }
                cloudNode.addChild(new TreeNode(cloudId, String.valueOf(app.getPkValue()), app.getString("name")));
            }
        }
        return root;
    }
}
