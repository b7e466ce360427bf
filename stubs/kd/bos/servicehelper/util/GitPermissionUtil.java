// Stand-in of the platform's git permission helper: the app of a form.
package kd.bos.servicehelper.util;

import kd.bos.metadata.dao.MetadataDao;

public class GitPermissionUtil {
    public static String getBizAppId(String formId) {
        return formId == null ? null : MetadataDao.getAppIdByFormId(formId);
    }
}
