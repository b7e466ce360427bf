// Stand-in of the platform's wide-table main entity: its checks and its table linking find nothing to report.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.exception.ErrorInfo;

public interface IWideTableMainEntity {
    static List<ErrorInfo> checkEntity(EntityMetadata entityMetadata) {
        return new ArrayList<>();
    }

    static List<ErrorInfo> linkToTable(EntityMetadata entityMetadata) {
        return new ArrayList<>();
    }
}
