// Stand-in of the platform's link settings of a bill entity.
package kd.bos.metadata.entity;

public class LinkSet {
}
