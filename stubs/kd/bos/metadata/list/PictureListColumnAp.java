// Stand-in of the platform's picture list column element.
package kd.bos.metadata.list;

import kd.bos.mservice.svc.picture.IPictureListColumnAp;

public class PictureListColumnAp extends ListColumnAp implements IPictureListColumnAp {
}
