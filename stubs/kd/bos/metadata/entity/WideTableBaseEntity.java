// Stand-in of the platform's wide-table base-data entity element.
package kd.bos.metadata.entity;

public class WideTableBaseEntity extends BaseEntity implements IWideTableMainEntity {
}
