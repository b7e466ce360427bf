/*
 * Default implementation of the DCS extension plugin. Every method forwards straight to
 * DCSApiHandleUtil.invokeDcsApi and returns that call's CustomApiResult unchanged. It passes a
 * string that repeats its own method name, followed by its arguments in declaration order. No
 * state is kept, and nothing is checked, caught or retried here, so validation and error handling
 * happen in the utility or in callers. The operations cover login, project linking, check-out and
 * check-in, version and existence checks, XML download, pull and number changes.
 */
package kd.bos.designer.dcs;

import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 *IDcsServiceExtPlugin的默认实现，直接转调DCS接口
 *
 */
class DcsServiceExtPluginDefaultImpl implements IDcsServiceExtPlugin{


    @Override
    public CustomApiResult enableDcsMode() {
        // Only the operation name is forwarded; no caller input reaches this call.
        return DCSApiHandleUtil.invokeDcsApi("enableDcsMode");
    }

    /**
     * 获取登录信息
     */
    @Override
    public CustomApiResult getDcsUserInfo() {
        return DCSApiHandleUtil.invokeDcsApi("getDcsUserInfo");
    }

    /**
     * 登录
     */
    @Override
    public CustomApiResult loginDcsByGit(String account, String password, Boolean isSave) {
        // Account and password are forwarded as given, and isSave goes through as the boxed
        // Boolean, so a null reaches the utility unchanged.
        return DCSApiHandleUtil.invokeDcsApi("loginDcsByGit", account, password, isSave);
    }
    /**
     * 获取关联项目信息
     */
    @Override
    public CustomApiResult getLinkProjectInfo() {
        return DCSApiHandleUtil.invokeDcsApi("getLinkProjectInfo");
    }

    /**
     * 回溯/签出
     */
    @Override
    public CustomApiResult checkOutMeta(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        // The identifying arguments go in the order metaNumber, metaType, cloudNumber, appNumber,
        // and most metadata operations below reuse this same order.
        return DCSApiHandleUtil.invokeDcsApi("checkOutMeta", metaNumber, metaType, cloudNumber, appNumber);
    }
	
	 /**
     * 签入
     */
    @Override
    public CustomApiResult checkInMeta(String metaXml, String metaNumber, String metaType, String cloudNumber, String appNumber, String description, boolean force) {
        // metaXml leads and force comes last, after description; force is a primitive, so it can
        // never be null.
        return DCSApiHandleUtil.invokeDcsApi("checkInMeta", metaXml, metaNumber, metaType, cloudNumber, appNumber, description, force);
    }
	
	 /**
     * 获取签出/回溯记录
     */
    @Override
    public CustomApiResult checkOutUserInfo(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkOutUserInfo",metaNumber, metaType, cloudNumber, appNumber);
    }
    /**
     * 下载时检测当前元数据版本
     */
    @Override
    public CustomApiResult checkMetaVersion(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkMetaVersion", metaNumber, metaType, cloudNumber, appNumber);
    }
    /**
     * 检测元数据是否存在于Git仓库
     */
    @Override
    public CustomApiResult checkMetaExistGit(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkMetaExistGit", metaNumber, metaType, cloudNumber, appNumber);
    }
    /**
     * 下载时获取元数据xml
     */
    @Override
    public CustomApiResult getMetaXml(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("getMetaXml", metaNumber, metaType, cloudNumber, appNumber);
    }
    /**
     * DCS模式下拉取元数据
     */
    @Override
    public CustomApiResult pullMetaDataFromGit(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("pullMetaDataFromGit", metaNumber, metaType, cloudNumber, appNumber);
    }

    /**
     * 查询bos项目组
     */
    @Override
    public CustomApiResult getProjectListByCloudAppNumber(String metaNumber, String metaType, String cloudNumber){
        // Unlike the neighbouring lookups, no appNumber is forwarded: only metaNumber, metaType
        // and cloudNumber.
        return DCSApiHandleUtil.invokeDcsApi("getProjectListByCloudAppNumber", metaNumber, metaType, cloudNumber);
    }
    /**
     * DCS模式下编码重复检测
     */
    @Override
    public CustomApiResult checkMetaNumber(String metaNumber, String bizId, String metaType, String cloudNumber, String appNumber, boolean isNew) {
        // bizId sits between metaNumber and metaType, breaking the usual order, so any change to
        // this argument list must keep that position.
        return DCSApiHandleUtil.invokeDcsApi("checkMetaNumber", metaNumber, bizId, metaType, cloudNumber, appNumber, isNew);
    }
	
	 /**
     * 云适配生成编码前，检测是否可以生成
     */
    @Override
    public CustomApiResult checkModifyNumber(String metaNumber, String metaType, String cloudNumber, String appNumber) {
        return DCSApiHandleUtil.invokeDcsApi("checkModifyNumber", metaNumber, metaType, cloudNumber, appNumber);
    }
    /**
     * 云适配（名称空间）批量编码生成
     */
    @Override
    public CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber, String appNumber) {
        // oldNumber and newNumber lead, followed by the usual metaType, cloudNumber, appNumber;
        // checkModifyNumber takes a single number for the same item.
        return DCSApiHandleUtil.invokeDcsApi("modifyNumber", oldNumber, newNumber, metaType, cloudNumber, appNumber);
    }
	
    
}
