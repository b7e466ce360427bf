// Stand-in of the platform's image control: the url it shows is kept as client state.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Control implements IImage {
    public void setUrl(String url) {
        state().put("url", url);
    }
}
