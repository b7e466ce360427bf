// Stand-in of the platform's image control interface.
package kd.bos.mservice.svc.picture;

public interface IImage {
    void setUrl(String url);
}
