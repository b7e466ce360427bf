// Stand-in of the platform's MuliLangTextField element.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
    private boolean gl;

    public boolean isGL() {
        return gl;
    }

    public void setGL(boolean gl) {
        this.gl = gl;
    }
}
