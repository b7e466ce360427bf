// Stand-in of the platform's filter column of a list's filter scheme.
package kd.bos.metadata.filter;

public class SchemeFilterColumnAp extends FilterColumnAp {
}
