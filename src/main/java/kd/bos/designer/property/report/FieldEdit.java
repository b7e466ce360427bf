/*
 * Backs a formula editor form whose expression lives in the formulatxt model field. The text is
 * built up from several sources: operator buttons, clicks on field tree nodes, and fields picked
 * in a modal selector, which come back through closedCallBack. afterCreateNewData fills the tree
 * from the treeNode parameter and loads the starting expression. The OK button returns the trimmed
 * expression to the parent view along with the caller's identifying parameters. checkConfig and
 * getOutConfig serve the IBizRuleEditor role of checking and handing back the expression.
 */
package kd.bos.designer.property.report;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class FieldEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor{

	private final static String formulatxt = "formulatxt";
	/**
	 * Used only by backspace, to find where the last token starts.
	 */
	private final static String[] OPERATOR = { "=", "+", "-", "*", "/", "<", ">", "<=", ">=", "<>" };
	private final static String BACK_SPACE = "backspace";

	/**
	 * Keys are both the button keys that get click listeners and the lookup keys used by
	 * operation; values are the text inserted into the expression.
	 */
	static final Map<String, String> operationCharacter = new HashMap<String, String>() {
        private static final long serialVersionUID = 5019172825162636084L;

        {
			put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("equal", "=");
            put("less", "<");
            put("greater", ">");
            put("lessequal", "<=");
            put("greaterequal", ">=");
            put("squarebrackets", "<>");
            put("leftparentheses", "(");
            put("rightparentheses", ")");
            put("and", "AND");
            put("or", "OR");
            put("if", "IF(,,)");
            put("clr", "CLR");
            put("backspace", "Backspace");
		}
    };

	@Override
	public void initialize() {
		// Every operator key gets a listener, so click sends any key other than the four named
		// ones to operation.
		String[] operKeys = operationCharacter.keySet().toArray(new String[0]);
		addClickListeners(operKeys);
		addClickListeners("btnok", "btncancel", "currrow", "lastrow");
		TreeView tree = this.getView().getControl("treeviewap");
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		TreeNode entity = null;
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String treeNode = (String) showParameter.getCustomParam("treeNode");

		try {
			// A JSON parse failure is rethrown as a KDException with a system error code.
			entity = JSONUtils.cast(treeNode, TreeNode.class);
		} catch (IOException e1) {
			throw new KDException(e1, BosErrorCode.systemError);
		}
		entity.setIsOpened(true);
		TreeView tree = this.getView().getControl("treeviewap");
		// An empty parent id makes the deserialized node the root of the tree.
		entity.setParentid("");
		tree.addNode(entity);
		Object formula = this.getInputConfig();
		this.getModel().setValue("formulatxt", (String) formula);
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		if ("btnok".equalsIgnoreCase(key)) {// 点击确定按钮，关闭面板，将表达式返回给父页面
			closeAndReturn();
		} else if ("btncancel".equalsIgnoreCase(key)) {// 点击取消按钮，关闭面板
			this.getView().close();
		} else if("currrow".equalsIgnoreCase(key) || "lastrow".equalsIgnoreCase(key)){
			this.selectedCurrDSField(key);
		}else {// 点击运算符按钮
			if(key!=null){
				this.operation(key);
			}
		}
	}
	
	public void treeNodeDoubleClick(TreeNodeEvent e) {
		
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// A click is ignored unless both the node id and the parent node id are non-empty.
		if (e.getNodeId() != null && !StringUtils.isEmpty(e.getNodeId().toString())
				&& !StringUtils.isEmpty(e.getParentNodeId().toString())) {

			String character = e.getNodeId().toString();
			if (this.getModel().getValue(formulatxt) != null) {
				// Example: text "A" plus a click on node B gives "A B "; with a null text the bare
				// id becomes the whole text.
				character = this.getModel().getValue(formulatxt).toString() + " " + character + " ";
			}
			this.getModel().setValue(formulatxt, character);
		}

	}


	public boolean checkConfig() {
		//  验证表达式
		Object formula = this.getModel().getValue(formulatxt);
		// An empty expression counts as valid; otherwise any exception from parseFormula shows its
		// message and returns false.
		if (StringUtils.isEmpty((String) formula)) {
			return true;
		} else {
			String expression = ((String) formula).trim();
			try {
				FormulaEngine.parseFormula(expression);
			} catch (Exception e1) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误:%s", "FieldEdit_0", "bos-designer-plugin", new Object[0]), e1.getMessage()));
				return false;
			}
			return true;

		}
	}

	/**
	 * Returns the raw field value, untrimmed and possibly null, unlike closeAndReturn, which trims
	 * it.
	 */
	@Override
	public String getOutConfig() {
		//  返回表达式
		return (String) this.getModel().getValue(formulatxt);
	}

	public void operation(String operKey) {
		//  按运算符按钮更新表达式
		String character = operationCharacter.get(operKey);
		// The clr key clears the text to an empty string; the comparison ignores case.
		if (character.equalsIgnoreCase("clr")) {
			this.getModel().setValue(formulatxt, "");
			return;
		} else {
			String currentText = null;
			if (this.getModel().getValue(formulatxt) != null && this.getModel().getValue(formulatxt).toString().length() > 0) {
				if ("backspace".equalsIgnoreCase(character)) {
					String field = this.getModel().getValue(formulatxt).toString();
					String deleteField = field;
					// Later entries in OPERATOR overwrite earlier matches, and an operator at
					// position 0 is ignored because of the > 0 test.
					for (String str : OPERATOR) {
						if (field.lastIndexOf(str) > 0) {
							deleteField = field.substring(field.lastIndexOf(str) + str.length());
							if ("".equals(deleteField.trim())) {
								// When nothing but spaces follows the operator, the operator
								// itself is removed. Example: "A + " becomes "A ".
								deleteField = str;
							}
						}
					}
					// The last non-blank space-separated piece is the token to remove. Example: "A
					// + B " leaves " B " after the plus sign, so B is chosen and the result is "A
					// + ".
					String[] fieldList = deleteField.split(" ");
					for (int i = fieldList.length - 1; i >= 0; i--) {
						if (!"".equals(fieldList[i].trim())) {
							deleteField = fieldList[i];
							break;
						}
					}
					currentText = field.substring(0, field.lastIndexOf(deleteField));
				} else {
					// Operators are padded with spaces so that tree clicks and backspace can split
					// tokens on spaces.
					currentText = this.getModel().getValue(formulatxt) + " " + character + " ";
				}
			} else {
				if ("backspace".equalsIgnoreCase(character)) {
					currentText = "";
				} else {
					// On empty text the symbol is inserted without padding, and backspace gives an
					// empty string.
					currentText = character;
				}
			}
			this.getModel().setValue(formulatxt, currentText);
		}
	}

	private void selectedCurrDSField(String funckey){
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		FormShowParameter parameter = new FormShowParameter(); 
		parameter.setFormId("ide_selectfield");
		String treeNode = (String) showParameter.getCustomParam("currDS");
		parameter.setCustomParam("funckey", funckey);
		parameter.setCustomParam("treeNode", treeNode);
		parameter.setCustomParam("singleSelect", true);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The entity id is passed as the callback action id; closedCallBack does not check it.
		parameter.setCloseCallBack(new CloseCallBack(this,this.getView().getEntityId()));
		this.getView().showForm(parameter);
	}

	private void closeAndReturn() {

		Object formula = this.getModel().getValue(formulatxt);

		// An empty expression shows a tip and leaves the form open.
		if (StringUtils.isEmpty((String) formula)) {
			this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "FieldEdit_1", "bos-designer-plugin", new Object[0]));
			return;
		}
		String expression = ((String) formula).trim();
		Map<String, Object> para = new HashMap<String, Object>();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		para.put("itemId", parameter.getCustomParam("itemId"));
		para.put("metaType", parameter.getCustomParam("metaType"));
		para.put("propertyName", parameter.getCustomParam("propertyName"));
		para.put("rowIndex", parameter.getCustomParam("rowIndex"));
		para.put("fieldKey", parameter.getCustomParam("fieldKey"));
		// The parent gets back the caller's own identifying parameters with the trimmed expression
		// as value.
		para.put("value", expression);
		this.getView().returnDataToParent(para);
		this.getView().close();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// A null return means the selector was closed without a selection, so the text is left as
		// is.
		Map<String, String> ret = (Map<String, String>) evt.getReturnData();
		if(ret == null){
			return;
		}
		String value = (String)ret.get("value");
		String funckey = (String)ret.get("funckey");
		// Example: text "A", funckey "currrow" and value "f1" give "A currrow(f1) ".
		Object formula = this.getModel().getValue(formulatxt);
		String currentText =  (formula == null ? "" : formula + " ") + funckey + "(" + value + ") ";
		this.getModel().setValue(formulatxt, currentText);
	}
}
