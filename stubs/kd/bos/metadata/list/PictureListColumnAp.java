// Stand-in of the platform's picture list column element.
package kd.bos.metadata.list;

import kd.bos.mservice.svc.picture.IPictureListColumnAp;

public class PictureListColumnAp extends ListColumnAp implements IPictureListColumnAp {

    private java.util.List<kd.bos.entity.ThumbnailsParameter> thumbnailsParamList = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.ThumbnailsParameter> getThumbnailsParamList() {
        return thumbnailsParamList;
    }

    public void setThumbnailsParamList(java.util.List<kd.bos.entity.ThumbnailsParameter> thumbnailsParamList) {
        this.thumbnailsParamList = thumbnailsParamList;
    }
}
