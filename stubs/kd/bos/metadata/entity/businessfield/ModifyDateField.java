// Stand-in of the platform's modify-date field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DateTimeField;

public class ModifyDateField extends DateTimeField {
}
