// Stand-in of the platform's extension point for the design collaboration service (DCS) calls.
package kd.bos.devportal.common.extplugin;

import kd.bos.openapi.common.result.CustomApiResult;

public interface IDcsServiceExtPlugin {
    CustomApiResult enableDcsMode();

    CustomApiResult getDcsUserInfo();

    CustomApiResult loginDcsByGit(String account, String password, Boolean isSave);

    CustomApiResult getLinkProjectInfo();

    CustomApiResult checkOutMeta(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkInMeta(String metaXml, String metaNumber, String metaType, String cloudNumber, String appNumber,
        String description, boolean force);

    CustomApiResult checkOutUserInfo(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkMetaVersion(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult checkMetaExistGit(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult getMetaXml(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult pullMetaDataFromGit(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult getProjectListByCloudAppNumber(String metaNumber, String metaType, String cloudNumber);

    CustomApiResult checkMetaNumber(String metaNumber, String bizId, String metaType, String cloudNumber, String appNumber,
        boolean isNew);

    CustomApiResult checkModifyNumber(String metaNumber, String metaType, String cloudNumber, String appNumber);

    CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber, String appNumber);
}
