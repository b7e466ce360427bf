// Stand-in of the platform's organization service: trees of one organization view built from the bos_org rows of the
// business-data store. Each row's "structure" entry holds, per view, its parent, longnumber, fullname, isleaf and isfreeze.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;

/**
 * Both calls rebuild every organization of the chosen view from all bos_org rows of the host store
 * on each call, and the in-range and freeze/disable checks run in memory over that map.
 */
public class OrgUnitServiceHelper {
    /** The node of param.id (0: the whole organization), or null when the view has no such organization in reach. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Map<Long, Org> orgs = orgs(param);
        if (param.getId() == 0) {
            TreeNode all = new TreeNode("", "0", "全部组织");
            all.setChildren(children(orgs, 0L, param).isEmpty() ? null : new ArrayList<>());
            return all;
        }
        Org org = orgs.get(param.getId());
        return org == null || !reachable(org, orgs, param) ? null : node(org, orgs, param);
    }

    /** Children of param.id; with custom filters or QUERY_ALL_AS_LIST, every match below it as a flat list. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, Org> orgs = orgs(param);
        List<Org> found = new ArrayList<>();
        boolean flat = !param.getCustomFilterList().isEmpty() || param.getTreeBuildType() == OrgTreeBuildType.QUERY_ALL_AS_LIST;
        for (Org org : orgs.values()) {
            boolean under = flat ? isBelow(org, param.getId(), orgs) : org.parent == param.getId();
            if (under && reachable(org, orgs, param)
                    && QFilter.testAll(org.row, param.getCustomFilterList().toArray(new QFilter[0]))) {
                found.add(org);
            }
        }
        if (param.getOrderBy() != null) {
            Comparator<Org> c = (a, b) -> 0;
            for (String key : param.getOrderBy().split(",")) {
                // Sort keys are compared as text and looked up only among id, number, longnumber,
                // name and fullname, and "desc" is not read, so "number desc" or any other field
                // sorts as the text null, unlike the platform, which orders by the named field.
                c = c.thenComparing(o -> String.valueOf(o.values.get(key.trim().toLowerCase())));
            }
            found.sort(c);
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (Org org : found) {
            nodes.add(node(org, orgs, param));
        }
        return nodes;
    }

    private static final class Org {
        long id;
        long parent;
        boolean freeze;
        boolean enable;
        String name;
        DynamicObject row;
        final Map<String, Object> values = new LinkedHashMap<>();
    }

    private static Map<Long, Org> orgs(OrgTreeParam param) {
        Map<Long, Org> orgs = new LinkedHashMap<>();
        for (DynamicObject row : Host.data().query("bos_org")) {
            DynamicObject s = null;
            for (DynamicObject r : row.getDynamicObjectCollection("structure")) {
                if (id(r.get("view")) == param.getOrgViewId()) {
                    s = r;
                }
            }
            if (s == null) {
                continue;
            }
            Org org = new Org();
            org.id = id(row.getPkValue());
            org.parent = id(s.get("parent"));
            org.freeze = s.getBoolean("isfreeze");
            org.enable = row.get("enable") == null || row.getBoolean("enable");
            org.row = row;
            org.values.put("id", org.id);
            org.values.put("number", row.getString("number"));
            org.values.put("longnumber", s.getString("longnumber"));
            org.values.put("name", row.getString("name"));
            org.values.put("fullname", s.getString("fullname"));
            String prop = param.getNameProperty() == null ? "name" : param.getNameProperty();
            Object name = row.containsProperty(prop) ? row.get(prop) : s.containsProperty(prop) ? s.get(prop) : null;
            org.name = name == null ? row.getString("name") : name.toString();
            orgs.put(org.id, org);
        }
        return orgs;
    }

    private static long id(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    private static boolean isBelow(Org org, long ancestor, Map<Long, Org> orgs) {
        for (Org p = orgs.get(org.parent); ancestor != 0; p = orgs.get(p.parent)) {
            if (p == null) {
                return false;
            }
            if (p.id == ancestor) {
                return true;
            }
        }
        return true;
    }

    private static boolean inRange(Org org, OrgTreeParam param) {
        return param.getOrgRangeList() == null || param.getOrgRangeList().contains(org.id);
    }

    /** Shown: allowed by the disable/freeze switches, and in range or above an organization in range. */
    private static boolean reachable(Org org, Map<Long, Org> orgs, OrgTreeParam param) {
        if (!param.isIncludeFreeze() && org.freeze || !param.isIncludeDisable() && !org.enable) {
            return false;
        }
        if (inRange(org, param)) {
            return true;
        }
        for (Org o : orgs.values()) {
            if (inRange(o, param) && isBelow(o, org.id, orgs)) {
                return true;
            }
        }
        return false;
    }

    private static List<Org> children(Map<Long, Org> orgs, long parent, OrgTreeParam param) {
        List<Org> list = new ArrayList<>();
        for (Org o : orgs.values()) {
            if (o.parent == parent && reachable(o, orgs, param)) {
                list.add(o);
            }
        }
        return list;
    }

    /** A node: children not loaded yet (an empty list) when it has any, none (null) for a leaf. */
    private static TreeNode node(Org org, Map<Long, Org> orgs, OrgTreeParam param) {
        TreeNode n = new TreeNode(org.parent == 0 ? "" : Long.toString(org.parent), Long.toString(org.id), org.name);
        n.setLongNumber((String) org.values.get("longnumber"));
        if (param.isShowFullName()) {
            n.setLongText((String) org.values.get("fullname"));
        }
        n.setCheckable(!param.isCheckAbleInRange() || inRange(org, param));
        n.setChildren(children(orgs, org.id, param).isEmpty() ? null : new ArrayList<>());
        return n;
    }
}
