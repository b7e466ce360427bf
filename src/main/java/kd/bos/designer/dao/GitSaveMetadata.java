/*
 * Pushes a saved page into the designers' git repository. Only in git mode, when the designer
 * holds a git session id, does it write the page's design files into the working folder of the
 * repository (public parameter "gitrepository"), under <business app>/<type>; without a session
 * id it does nothing.
 */
package kd.bos.designer.dao;

import java.io.File;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.param.ParameterReader;

public class GitSaveMetadata {
    private static final String GIT_REPOSITORY = "gitrepository";

    public OperationInfo saveMetadataToRepository(String gitSessionId, String bizAppId, String id, String type) {
        OperationInfo info = new OperationInfo();
        if (StringUtils.isBlank(gitSessionId)) {
            return info;
        }
        Object repository = ParameterReader.loadPublicParameterFromCache().get(GIT_REPOSITORY);
        if (StringUtils.isBlank(repository)) {
            throw new IllegalStateException("no git repository for session " + gitSessionId);
        }
        File folder = new File(new File(repository.toString(), StringUtils.isBlank(bizAppId) ? "noapp" : bizAppId), type);
        MetadataUtil.writeFiles(id, folder, info);
        return info;
    }
}
