/*
 * Maps one row of table t_meta_bizextplugin, routed by "sys.meta", onto a design-metadata object:
 * one business extension plug-in record (entity bos_bizextplugin) with its bill number, owning
 * developer, plug-in type, version, enable flag, status, plug-in class, remark and the case it is
 * bound to. The same table backs the plug-in rows of the binding form bos_bizextpluginbind. As in
 * BizExtCaseDesignMeta, getters marked isDbIgnore are exposed but never stored.
 */
package kd.bos.designer.bizextplugin;

import java.sql.Types;
import java.util.BitSet;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.DesignMeta;
import kd.bos.script.annotations.KSMethod;

@DataEntityTypeAttribute(tableName = "t_meta_bizextplugin", dbRouteKey = "sys.meta")
public class BizExtPluginDesignMeta extends DesignMeta {

	private static final long serialVersionUID = -2911458123356914853L;

	/**
	 * Codes of FPluginType: a Java plug-in or a script plug-in.
	 */
	public static final String PLUGIN_TYPE_JAVA = "0";

	public static final String PLUGIN_TYPE_SCRIPT = "2";

	private long fid;

	private String num;

	private String isv;

	private String pluginType = PLUGIN_TYPE_JAVA;

	private long version;

	private String enable;

	private String status;

	private String className;

	private String remark;

	private long caseId;

	private BoolDataEntityState state;

	private static IDataEntityType dt;

	/**
	 * Id is the text form of fid and is not a column; fid remains the primary key.
	 */
	@SimplePropertyAttribute(isPrimaryKey = false, alias = "", isDbIgnore = true)
	public String getId() {
		return String.valueOf(this.fid);
	}

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
	public long getFid() {
		return fid;
	}

	public void setFid(long pkId) {
		this.fid = pkId;
	}

	/**
	 * The bill number, as the stored FBillNo column holds it.
	 */
	@SimplePropertyAttribute(isDbIgnore = true)
	public String getNumber() {
		return num;
	}

	@SimplePropertyAttribute(alias = "FBillNo", dbType = Types.VARCHAR)
	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * The developer that registered the plug-in; only that developer may change or delete it.
	 */
	@SimplePropertyAttribute(alias = "FIsv", dbType = Types.VARCHAR)
	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	@SimplePropertyAttribute(alias = "FPluginType", dbType = Types.CHAR)
	public String getPluginType() {
		return pluginType;
	}

	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	/**
	 * The time of the last save in milliseconds.
	 */
	@SimplePropertyAttribute(alias = "FVersion", dbType = Types.BIGINT)
	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	/**
	 * "1" enabled, "0" disabled; a blank value counts as enabled.
	 */
	@SimplePropertyAttribute(alias = "FEnable", dbType = Types.CHAR)
	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	@SimplePropertyAttribute(alias = "FStatus", dbType = Types.CHAR)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@SimplePropertyAttribute(alias = "FClassName", dbType = Types.VARCHAR)
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@SimplePropertyAttribute(alias = "FRemark", dbType = Types.VARCHAR)
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * The FID of the business extension case the plug-in is bound to.
	 */
	@SimplePropertyAttribute(alias = "FCaseId", dbType = Types.BIGINT)
	public long getCaseId() {
		return caseId;
	}

	public void setCaseId(long caseId) {
		this.caseId = caseId;
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	public String getDataXml() {
		return super.getDataXml();
	}

	/**
	 * The inherited design fields are overridden only to mark them isDbIgnore, and their setters
	 * just delegate, so none of these values are read from or written to this table.
	 */
	@SimplePropertyAttribute(isDbIgnore = true)
	@Override
	public String getModelType() {
		return super.getModelType();
	}

	@Override
	public void setModelType(String modelType) {
		super.setModelType(modelType);
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	@Override
	public String getParentId() {
		return super.getParentId();
	}

	@Override
	public void setParentId(String parentId) {
		super.setParentId(parentId);
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	@Override
	public String getMasterId() {
		return super.getMasterId();
	}

	@Override
	public void setMasterId(String masterId) {
		super.setMasterId(masterId);
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	@Override
	public String getDevType() {
		return super.getDevType();
	}

	@Override
	public void setDevType(String devType) {
		super.setDevType(devType);
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	@Override
	public String getInheritPath() {
		return super.getInheritPath();
	}

	@Override
	public void setInheritPath(String inheritPath) {
		super.setInheritPath(inheritPath);
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	@KSMethod
	@Override
	public boolean isTemplate() {
		return super.isTemplate();
	}

	@Override
	public void setTemplate(boolean isTemplate) {
		super.setTemplate(isTemplate);
	}

	public static IDataEntityType getDataEntityType() {
		if (dt == null) {
			dt = OrmUtils.getDataEntityType(BizExtPluginDesignMeta.class);
		}
		return dt;
	}

	public final synchronized DataEntityState getDataEntityState() {
		if (this.state == null) {
			IDataEntityType dtype = OrmUtils.getDataEntityType(getClass());
			BitSet dirtyArray = new BitSet(dtype.getProperties().size());
			this.state = new BoolDataEntityState(dtype.getProperties(), dirtyArray);
			this.state.setDirty(true);
		}
		return this.state;
	}
}
