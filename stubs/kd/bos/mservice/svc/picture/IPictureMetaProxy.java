// Stand-in of the platform's picture service: the picture field class.
package kd.bos.mservice.svc.picture;

public interface IPictureMetaProxy {
    Class<?> getPictureFieldClass();
}
