// Stand-in of the platform's new-row operation parameter.
package kd.bos.metadata.entity.operation;

public class NewEntryParameter extends EntryOpParameter {
}
