/*
 * Rejects the listed operations on each data entity whose isv value differs from the current
 * developer id, adding one error message per mismatching entity. It reads the isv field that
 * GenExtCaseOpPlugin adds to the loaded properties.
 */
package kd.bos.designer.genextplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.isv.ISVService;

/**
 * 只能编辑/保存/删除/提交/审核/反审核/导出xml当前开发商的实例
 *
 */
class GenExtCaseIsvValidator extends AbstractValidator {
	
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	
	private static final String VALIDATOR_0 = "GenExtCaseIsvValidator_0";

	private static Set<String> isvControlOpKeys = new HashSet<String>(8);
	
	static {
		isvControlOpKeys.add("save");
		isvControlOpKeys.add("modify");
		isvControlOpKeys.add("saveandnew");
		isvControlOpKeys.add("delete");
		isvControlOpKeys.add("submit");
		isvControlOpKeys.add("unsubmit");
		isvControlOpKeys.add("audit");
		isvControlOpKeys.add("unaudit");
		isvControlOpKeys.add("exportxml");
	}

	@Override
	public void validate() {
		
		String opKey = getOperateKey();
		// Operation keys outside this set are never checked.
		if(isvControlOpKeys.contains(opKey)) {			
			String curIsv = ISVService.getISVInfo().getId();
			for(ExtendedDataEntity dataEntity : getDataEntities()) {
				String objIsv = (String)dataEntity.getValue(GenExtCaseOpPlugin.ISV);
				// Unlike the list check, a null current developer id gets no pass here and goes
				// straight into the comparison.
				if(!StringUtils.equals(curIsv, objIsv)) {
					//实例不属于当前开发商
					addErrorMessage(dataEntity, ResManager.getKDString(VALIDATOR_0, BOS_DESIGNER_PLUGIN, new Object[0]));
				}
			}
		}

	}

}
