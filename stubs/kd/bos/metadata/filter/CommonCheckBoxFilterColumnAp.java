// Stand-in of the platform's check-box filter column of a list's common filter.
package kd.bos.metadata.filter;

public class CommonCheckBoxFilterColumnAp extends CommonFilterColumnAp {
}
