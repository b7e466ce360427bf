// Stand-in of the platform's CustomEnumFilterColumnAp filter column element.
package kd.bos.metadata.filter;

public class CustomEnumFilterColumnAp extends FilterColumnAp {
}
