/*
 * Two flags, both true by default, that ListCreateUIElemntListener reads: show a tip on refused
 * controls, and send create actions to the designer.
 */
package kd.bos.designer;

public class ListCreateUIElementOption {

	/**
	 * 控件添加失败时 是否弹出提示信息
	 */
	private boolean showTips = true;

	/**
	 * 给设计器发送指令
	 */
	private boolean sendAction = true;

	public boolean isShowTips() {
		return showTips;
	}

	public void setShowTips(boolean showTips) {
		this.showTips = showTips;
	}

	public boolean isSendAction() {
		return sendAction;
	}

	public void setSendAction(boolean sendAction) {
		this.sendAction = sendAction;
	}
}
