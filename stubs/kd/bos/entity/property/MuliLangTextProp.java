// Stand-in of the platform's multi-language text property; the model holds the current language's text.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
