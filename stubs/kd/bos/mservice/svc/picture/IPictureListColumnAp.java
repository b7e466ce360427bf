// Stand-in of the platform's marker of picture list columns.
package kd.bos.mservice.svc.picture;

public interface IPictureListColumnAp {

    void setThumbnailsParamList(java.util.List<kd.bos.entity.ThumbnailsParameter> parameters);
}
