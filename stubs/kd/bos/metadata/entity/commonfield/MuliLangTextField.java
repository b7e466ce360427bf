// Stand-in of the platform's MuliLangTextField element.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
}
