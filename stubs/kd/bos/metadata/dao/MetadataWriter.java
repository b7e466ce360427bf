// Stand-in of the platform's metadata writer: converts metadata to design rows (design XML per language) and saves
// them into the host's metadata store; saveMeta may be overridden to keep the rows elsewhere.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcXMLWriter;
import kd.bos.host.BeanMaps;
import kd.bos.host.Host;
import kd.bos.host.XmlMaps;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;

public class MetadataWriter {
    private final String modelType;
    private DcXMLWriter.XMLWriterContext xmlWriterContext;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }

    public void setXMLWriterContext(DcXMLWriter.XMLWriterContext context) {
        this.xmlWriterContext = context;
    }

    public Map<String, Object> save(AbstractMetadata... metadatas) {
        return save(false, metadatas);
    }

    /** Saves the metadatas: {success, message, modifyDate}. */
    public Map<String, Object> save(boolean isDraft, AbstractMetadata... metadatas) {
        Date now = new Date();
        for (AbstractMetadata m : metadatas) {
            m.setModifyDate(now);
            m.setModifierId(kd.bos.context.RequestContext.get().getUserId());
        }
        saveMeta(isDraft, metadatas);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("message", ResManager.loadKDString("保存成功。", "MetadataWriter_7", "bos-metadata"));
        result.put("modifyDate", now);
        return result;
    }

    /** Writes the design of each metadata into the metadata store and gives back their design rows. */
    protected List<AbstractDesignMeta> saveMeta(boolean isDraft, AbstractMetadata... metadatas) {
        List<AbstractDesignMeta> rows = convertToDesignMeta(metadatas);
        for (AbstractMetadata m : metadatas) {
            if (m instanceof EntityMetadata) {
                Host.meta().putEntity(BeanMaps.toMap(m));
            } else {
                Host.meta().putForm(BeanMaps.toMap(m));
            }
        }
        return rows;
    }

    /** The design rows of the metadatas: one with the design XML, and one per further language with its texts. */
    @SuppressWarnings("unchecked")
    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metadatas) {
        List<AbstractDesignMeta> rows = new ArrayList<>();
        for (AbstractMetadata m : metadatas) {
            boolean entity = m instanceof EntityMetadata;
            List<Map<String, Object>> localeItems = new ArrayList<>();
            AbstractDesignMeta row = entity ? new DesignEntityMeta() : new DesignFormMeta();
            fill(row, m);
            row.setDataXml(XmlMaps.toXml(BeanMaps.toDesignMap(m, "zh_CN", localeItems)));
            if (row instanceof DesignFormMeta) {
                ((DesignFormMeta) row).setEntityId(m instanceof FormMetadata ? ((FormMetadata) m).getEntityId()
                    : m instanceof PrintMetadata ? ((PrintMetadata) m).getEntityId() : null);
            }
            rows.add(row);
            Set<String> locales = new LinkedHashSet<>();
            for (Map<String, Object> item : localeItems) {
                locales.addAll(((Map<String, Object>) item.get("values")).keySet());
            }
            locales.remove("zh_CN");
            for (String locale : locales) {
                AbstractDesignMeta l = entity ? new DesignEntityMetaL() : new DesignFormMetaL();
                fill(l, m);
                if (l instanceof DesignFormMetaL) {
                    ((DesignFormMetaL) l).setLocaleId(locale);
                } else {
                    ((DesignEntityMetaL) l).setLocaleId(locale);
                }
                Map<String, Object> texts = new LinkedHashMap<>();
                texts.put(BeanMaps.TYPE, "LocaleItems");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> item : localeItems) {
                    Object text = ((Map<String, Object>) item.get("values")).get(locale);
                    if (text != null) {
                        Map<String, Object> t = new LinkedHashMap<>();
                        t.put(BeanMaps.TYPE, "LocaleItem");
                        t.put("id", item.get("id"));
                        t.put("property", item.get("property"));
                        t.put("text", text);
                        list.add(t);
                    }
                }
                texts.put("Items", list);
                l.setDataXml(XmlMaps.toXml(texts));
                rows.add(l);
            }
        }
        return rows;
    }

    private static void fill(AbstractDesignMeta row, AbstractMetadata m) {
        row.setId(m.getId());
        row.setKey(m.getKey());
        row.setName(m.getName() == null ? null : m.getName().getLocaleValue());
        row.setModelType(m.getModelType());
        row.setParentId(m.getParentId());
        row.setMasterId(m.getMasterId());
        row.setIsv(m.getIsv());
        row.setBizappId(m.getBizappId());
    }

    /** Flow references of the metadatas: the stand-in keeps no flow references. */
    public void saveFlowReference(AbstractMetadata[] metadatas) {
    }
}
