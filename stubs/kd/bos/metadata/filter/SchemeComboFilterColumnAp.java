// Stand-in of the platform's SchemeComboFilterColumnAp filter column element.
package kd.bos.metadata.filter;

public class SchemeComboFilterColumnAp extends SchemeFilterColumnAp {
}
