// Stand-in of the platform's CommonFilterColumnAp filter column element.
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {
}
