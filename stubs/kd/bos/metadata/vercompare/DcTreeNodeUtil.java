// Stand-in of the platform's compare tree helper: a compare node as a tree-view node coloured by its change (added
// #1BA854, removed #FB2323, edited #FF991C) whose data is its property list.
package kd.bos.metadata.vercompare;

import kd.bos.entity.tree.TreeNode;

public class DcTreeNodeUtil {
    public static TreeNode buildTreeNode(DcTreeNode node, BuildTreeOption option) {
        TreeNode tree = new TreeNode(node.getParentId(), node.getId(), node.getText());
        tree.setLongText(node.getType());
        tree.setIsOpened(true);
        if ("add".equals(node.getStatus())) {
            tree.setColor("#1BA854");
        } else if ("remove".equals(node.getStatus())) {
            tree.setColor("#FB2323");
        } else if ("edit".equals(node.getStatus())) {
            tree.setColor("#FF991C");
        }
        tree.setData(node.getProperties() == null || node.getProperties().isEmpty() ? null : node.getProperties());
        for (DcTreeNode child : node.getChildren()) {
            if (!option.isOnlyDiff() || child.hasDiff()) {
                tree.addChild(buildTreeNode(child, option));
            }
        }
        return tree;
    }

    public static class BuildTreeOption {
        private boolean onlyDiff;

        public boolean isOnlyDiff() {
            return onlyDiff;
        }

        public void setOnlyDiff(boolean onlyDiff) {
            this.onlyDiff = onlyDiff;
        }
    }
}
