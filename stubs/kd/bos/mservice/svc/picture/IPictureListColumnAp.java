// Stand-in of the platform's marker of picture list columns.
package kd.bos.mservice.svc.picture;

public interface IPictureListColumnAp {
}
