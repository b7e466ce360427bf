// Stand-in of the platform's bill entity element.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
}
