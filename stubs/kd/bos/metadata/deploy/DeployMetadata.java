// Stand-in of the platform's deploy metadata of a page: its design maps {formmeta, entitymeta} and their version.
package kd.bos.metadata.deploy;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class DeployMetadata {
    private final String number;
    private final Map<String, Object> design;
    private final long version;

    public DeployMetadata(String number, Map<String, Object> design, long version) {
        this.number = number;
        this.design = design;
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    /** The page's deploy file under the folder: "<number>.dym" holding the JSON of its design maps. */
    public DeployFile toDeployFile(String folder) {
        return new DeployFile(folder + number + ".dym", SerializationUtils.toJsonString(design));
    }
}
