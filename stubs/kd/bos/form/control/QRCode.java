// Stand-in of the platform's QR code control: the url it encodes is kept as client state.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        state().put("url", url);
    }
}
