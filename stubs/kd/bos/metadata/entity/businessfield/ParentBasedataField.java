// Stand-in of the platform's parent base-data field: it refers to a row of its own base entity.
package kd.bos.metadata.entity.businessfield;

public class ParentBasedataField extends BasedataField {
}
