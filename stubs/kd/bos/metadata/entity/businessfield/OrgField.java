// Stand-in of the platform's organization field element.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
