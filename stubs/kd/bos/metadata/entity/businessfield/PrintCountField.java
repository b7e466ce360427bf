// Stand-in of the platform's print-count field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.IntegerField;

public class PrintCountField extends IntegerField {
}
