// Stand-in of the platform's entry entity element.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object> {
}
