// Stand-in of the platform's base-data group tables: rows (fid, fnumber, fname, fparentid) in the embedded database.
package kd.bos.basedata.query;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.HostDb;

public class BasedataGroupManager {
    /** Creates the group table when it is missing; true when that failed. */
    public static boolean createGroupTable(String tableName, String routeKey) {
        try (Statement st = HostDb.connection().createStatement()) {
            st.execute("create table if not exists " + tableName
                + " (fid varchar(36) primary key, fnumber varchar(100), fname varchar(200), fparentid varchar(36))");
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** The table's rows as maps, ids as text. */
    public static List<Map<String, Object>> getTableData(String tableName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : HostDb.rows("select fid, fnumber, fname, fparentid from " + tableName + " order by fnumber")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : r.entrySet()) {
                row.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
            rows.add(row);
        }
        return rows;
    }

    /** The groups as a tree under the root "0"; a group whose parent is not among the rows hangs under the root. */
    public static TreeNode getTreeNode(List<Map<String, Object>> rows) {
        TreeNode root = new TreeNode("", "0", "全部");
        root.setIsOpened(true);
        Map<String, TreeNode> nodes = new HashMap<>();
        for (Map<String, Object> row : rows) {
            nodes.put((String) row.get("fid"), new TreeNode(null, (String) row.get("fid"), (String) row.get("fname")));
        }
        for (Map<String, Object> row : rows) {
            TreeNode node = nodes.get(row.get("fid"));
            TreeNode parent = nodes.get(row.get("fparentid"));
            if (parent == null || parent == node) {
                parent = root;
            }
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        return root;
    }

    /** The tree of the given groups and their ancestors, or null when no group is given. */
    public static TreeNode keywordTree(List<Map<String, Object>> rows, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> row : rows) {
            byId.put((String) row.get("fid"), row);
        }
        Set<String> keep = new LinkedHashSet<>();
        for (String id : ids) {
            for (String cur = id; cur != null && byId.containsKey(cur) && keep.add(cur); ) {
                cur = (String) byId.get(cur).get("fparentid");
            }
        }
        List<Map<String, Object>> subset = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (keep.contains(row.get("fid"))) {
                subset.add(row);
            }
        }
        return getTreeNode(subset);
    }

    /** The columns of the group with the id, as a new map. */
    public static Map<String, Object> getTableColumnValue(List<Map<String, Object>> rows, String fid) {
        for (Map<String, Object> row : rows) {
            if (fid != null && fid.equals(row.get("fid"))) {
                return new HashMap<>(row);
            }
        }
        return new HashMap<>();
    }
}
