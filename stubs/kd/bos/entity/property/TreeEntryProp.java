// Stand-in of the platform's tree entry property: entry rows linked to their parent row by the row id in "pid".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp() {
    }

    public TreeEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The indexes of every row below the given rows (children, their children, ...), in row order. */
    public static int[] getTreeEntrySubRowsByIndexs(DynamicObjectCollection rows, int[] rowIndexes) {
        Set<String> parents = new LinkedHashSet<>();
        for (int i : rowIndexes) {
            parents.add(String.valueOf(rows.get(i).get("id")));
        }
        Set<Integer> found = new LinkedHashSet<>();
        boolean grew = true;
        while (grew) {
            grew = false;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                Object pid = row.get("pid");
                if (pid != null && parents.contains(String.valueOf(pid)) && found.add(i)) {
                    parents.add(String.valueOf(row.get("id")));
                    grew = true;
                }
            }
        }
        List<Integer> sorted = new ArrayList<>(found);
        sorted.sort(null);
        return sorted.stream().mapToInt(Integer::intValue).toArray();
    }
}
