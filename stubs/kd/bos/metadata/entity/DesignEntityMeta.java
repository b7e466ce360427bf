// Stand-in of the platform's stored design row of an entity.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends AbstractDesignMeta {
}
