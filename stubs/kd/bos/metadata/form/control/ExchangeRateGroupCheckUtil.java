// Stand-in of the platform's exchange-rate group check: the stand-in knows no exchange-rate groups to check.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class ExchangeRateGroupCheckUtil {
    public static void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
    }
}
