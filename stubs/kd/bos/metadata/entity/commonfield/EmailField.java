// Stand-in of the platform's e-mail field element.
package kd.bos.metadata.entity.commonfield;

public class EmailField extends TextField {
}
