/*
 * Maps one row of table t_meta_bizextcase_l, routed by "sys.meta": the text of a business extension
 * case in one language. FID links the row to its case in t_meta_bizextcase, FLocaleId names the
 * language, and FName holds the case name in that language.
 */
package kd.bos.designer.bizextplugin;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_meta_bizextcase_l", dbRouteKey = "sys.meta")
public class BizExtCaseDesignMeta_Lang {

	private String pkId;

	private long id;

	private String localeId;

	private String name;

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FPKID", dbType = Types.VARCHAR)
	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	/**
	 * The case this row belongs to: the FID of its row in t_meta_bizextcase.
	 */
	@SimplePropertyAttribute(alias = "FID", dbType = Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FLocaleId", dbType = Types.VARCHAR)
	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	@SimplePropertyAttribute(alias = "FName", dbType = Types.VARCHAR)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
