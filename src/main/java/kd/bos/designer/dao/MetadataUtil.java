/*
 * Exports the saved metadata of a page as files. getLibAddress finds the library folder of a
 * subsystem (a bos_devportal_subsystem row, by number): null for a subsystem that is not known,
 * else the folder chosen earlier in this session (session key "libaddress") or, without one, the
 * subsystem's own folder, which may be empty. expMetadata writes each design row of the page's saved form and entity (the
 * design XML, and one file per further language) into that folder and reports every file written
 * and every failure in an OperationInfo.
 */
package kd.bos.designer.dao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataUtil {
    private static final String LIB_ADDRESS = "libaddress";

    /** The library of a subsystem, or null when the subsystem is not known. */
    public static LibAddress getLibAddress(String subSystem) {
        DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_subsystem", "number,libaddress",
            new QFilter[] {new QFilter("number", "=", subSystem)});
        if (sub == null) {
            return null;
        }
        Object chosen = SessionManager.getCurrent().get(LIB_ADDRESS);
        String folder = chosen != null ? chosen.toString() : sub.getString(LIB_ADDRESS);
        return new LibAddress(subSystem, folder == null ? "" : folder);
    }

    public OperationInfo expMetadata(String id, LibAddress libAddress) {
        OperationInfo info = new OperationInfo();
        writeFiles(id, new File(libAddress.getLibAddress()), info);
        return info;
    }

    /** Writes the design files of the saved page id into the folder; each file and each failure goes into info. */
    static void writeFiles(String id, File folder, OperationInfo info) {
        List<AbstractMetadata> metas = new ArrayList<>();
        AbstractMetadata form = MetadataDao.readMeta(id, MetaCategory.Form);
        if (form == null) {
            info.addErrorMessage(String.format(ResManager.loadKDString("元数据%s不存在。", "MetadataUtil_0", "bos-designer-plugin"), id));
            return;
        }
        metas.add(form);
        AbstractMetadata entity = MetadataDao.readMeta(id, MetaCategory.Entity);
        if (entity != null) {
            metas.add(entity);
        }
        List<AbstractDesignMeta> rows = new MetadataWriter(form.getModelType())
            .convertToDesignMeta(metas.toArray(new AbstractMetadata[0]));
        for (AbstractDesignMeta row : rows) {
            File file = new File(folder, fileName(row));
            try {
                Files.createDirectories(folder.toPath());
                Files.write(file.toPath(), row.getDataXml().getBytes(StandardCharsets.UTF_8));
                info.addFilePath(file.getPath());
            } catch (IOException | RuntimeException e) {
                info.addErrorMessage(file.getPath() + ": " + e.getMessage());
            }
        }
    }

    /** "<number>.form.xml" or "<number>.entity.xml", with the language before ".xml" for a language row. */
    private static String fileName(AbstractDesignMeta row) {
        String kind = row instanceof DesignEntityMeta || row instanceof DesignEntityMetaL ? "entity" : "form";
        String locale = row instanceof DesignFormMetaL ? ((DesignFormMetaL) row).getLocaleId()
            : row instanceof DesignEntityMetaL ? ((DesignEntityMetaL) row).getLocaleId() : null;
        String number = StringUtils.isBlank(row.getKey()) ? row.getId() : row.getKey();
        return number + "." + kind + (locale == null ? "" : "." + locale) + ".xml";
    }
}
