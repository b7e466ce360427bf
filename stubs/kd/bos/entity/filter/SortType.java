// Stand-in of the platform's sort orders of a list column.
package kd.bos.entity.filter;

public enum SortType {
    ASC, DESC, NotOrder
}
