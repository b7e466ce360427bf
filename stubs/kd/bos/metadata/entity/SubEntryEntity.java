// Stand-in of the platform's sub-entry entity element.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
