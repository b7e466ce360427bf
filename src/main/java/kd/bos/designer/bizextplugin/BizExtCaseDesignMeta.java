/*
 * Maps one row of table t_meta_bizextcase, routed by "sys.meta", onto a design-metadata object.
 * Each getter annotated with SimplePropertyAttribute binds one property to a column alias and SQL
 * type. Getters marked isDbIgnore, such as Id, Number, DataXml and the inherited design fields,
 * are exposed but never stored. getDataEntityType caches the ORM type for the class, and
 * getDataEntityState builds a per-instance dirty-tracking state the first time it is asked for.
 */
package kd.bos.designer.bizextplugin;

import java.sql.Types;
import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.DesignMeta;
import kd.bos.script.annotations.KSMethod;

@DataEntityTypeAttribute(tableName = "t_meta_bizextcase", dbRouteKey = "sys.meta")
public class BizExtCaseDesignMeta extends DesignMeta{

	/**
	 * Java serialization checks this value, so changing it stops previously serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = 7875535016173859367L;

	/**
	 * These single-letter codes are what the CHAR column FInterfaceType holds; new instances
	 * default to the Java code.
	 */
	public static final String INTERFACE_TYPE_JAVA = "J";

	public static final String INTERFACE_TYPE_EXTPLUGIN = "E";

	public static final String INTERFACE_TYPE_SCRIPT = "S";

	private long fid;

	private long mid;

	private String num;

	private String name;

	private String interfaceType = INTERFACE_TYPE_JAVA;

	private String interfaceName;

	private String sample;

	private String objecttype;

	private long creator;

	private Date createtime;

	private long modifier;

	private Date modifytime;

	private String status;

	private BoolDataEntityState state;

	/**
	 * Shared across all instances and built on the first getDataEntityType call.
	 */
	private static IDataEntityType dt;

	private String tssample;

	private String javasample;

	/**
	 * CLOB columns let the sample texts be of any length.
	 */
	@SimplePropertyAttribute(alias = "FTssample_Tag", dbType = Types.CLOB)
	public String getTssample() {
		return tssample;
	}

	public void setTssample(String tssample) {
		this.tssample = tssample;
	}

	@SimplePropertyAttribute(alias = "FJavasample_Tag", dbType = Types.CLOB)
	public String getJavasample() {
		return javasample;
	}

	public void setJavasample(String javasample) {
		this.javasample = javasample;
	}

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
	 * Stored in FMasterId, separately from the inherited masterId, which is not persisted here.
	 */
	@SimplePropertyAttribute(alias = "FMasterId", dbType = Types.BIGINT)
	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	public String getNumber() {
		if(StringUtils.isBlank(interfaceName))
		{
			return String.valueOf(fid);
		}
		else
		{
			String classNames[] = StringUtils.split(interfaceName,"\\.");
			return classNames[classNames.length-1]+String.valueOf(fid);
		}
	}

	@SimplePropertyAttribute(isDbIgnore = true)
	public String getDataXml() {
		return super.getDataXml();
	}

	/**
	 * num is the stored FNumber column and is unrelated to the computed getNumber.
	 */
	@SimplePropertyAttribute(alias = "FNumber", dbType = Types.VARCHAR)
	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}
	@SimplePropertyAttribute(alias = "FName", dbType = Types.VARCHAR)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Holds one of the INTERFACE_TYPE codes.
	 */
	@SimplePropertyAttribute(alias = "FInterfaceType", dbType = Types.CHAR)
	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	@SimplePropertyAttribute(alias = "FInterface", dbType = Types.VARCHAR)
	public String getInterfaceName() {
		return interfaceName;
	}



	public void setInterfaceName(String fullName) {
		this.interfaceName = fullName;
	}

	@SimplePropertyAttribute(alias = "FSample_Tag", dbType = Types.CLOB)
	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	@SimplePropertyAttribute(alias = "FObjecttype", dbType = Types.VARCHAR)
	public String getObjecttype() {
		return objecttype;
	}

	public void setObjecttype(String objecttype) {
		this.objecttype = objecttype;
	}

	@SimplePropertyAttribute(alias = "FCreatorId", dbType = Types.BIGINT)
	public long getCreator() {
		return creator;
	}

	public void setCreator(long creator) {
		this.creator = creator;
	}

	@SimplePropertyAttribute(alias = "FCreatetime", dbType = Types.DATE)
	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	@SimplePropertyAttribute(alias = "FModifierId", dbType = Types.BIGINT)
	public long getModifier() {
		return modifier;
	}

	public void setModifier(long modifier) {
		this.modifier = modifier;
	}

	@SimplePropertyAttribute(alias = "FModifytime", dbType = Types.DATE)
	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}

	@SimplePropertyAttribute(alias = "FStatus", dbType = Types.CHAR)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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
		// The first call builds the type from this class through OrmUtils, and later calls reuse
		// it.
		if (dt == null) {
			dt = OrmUtils.getDataEntityType(BizExtCaseDesignMeta.class);
		}
		return dt;
	}

	/**
	 * Synchronized so that each instance builds its state once. getClass() lets a subclass get its
	 * own property list, the BitSet is sized to that property count, and the new state is marked
	 * dirty from the start.
	 */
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
