/*
 * Edits a formula expression as plain text. Operator buttons and clicks on field-tree nodes append
 * space-padded tokens to TextAreaField, backspace removes the last token, and CLR empties it.
 * initialize binds the buttons and tree listeners. afterCreateNewData fills the tree from the
 * context parameter and preloads any existing expression. Before closing, the text is parsed by
 * FormulaEngine and returned to the parent page only if it parses.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 表达式编辑器插件
 *
 */
public class ExpressionPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, TreeNodeClickListener {
	private static final String BACK_SPACE = "backspace";

	/**
	 * 运算符按钮与值key的对应
	 */
	private static final Map<String, String> operationCharacter = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("plus", "+");
			put("subtract", "-");
			put("multiple", "*");
			put("divide", "/");
			put("equal", "=");
			put("less", "<");
			put("lessequal", "<=");
			put("leftparentheses", "(");
			put("greater", ">");
			put("greaterequal", ">=");
			put("squarebrackets", "<>");
			put("rightparentheses", ")");
			put("and", "AND");
			put("not", "NOT");
			put("or", "OR");
			put("clr", "CLR");
			put(BACK_SPACE, "Backspace");
		}
	};
	private static final String[] OPERATER = { "=", "+", "-", "*", "/", "<", ">" };

	public static final String TREE_VIEW_AP = "TreeViewAp";
	public static final String TEXT_AREA_FIELD = "TextAreaField";
	public static final String CONTEXT = "context";

	@Override
	public void initialize() {
		/**
		 * 遍历所有按钮，插件绑定
		 */
		Button btn = null;
		Iterator i = operationCharacter.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = entry.getKey().toString().toLowerCase();
			btn = (Button) this.getControl(key);
			btn.addClickListener(this);

		}

		TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
		tree.addTreeNodeCheckListener(this);
		tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
		tree.addTreeNodeClickListener(this);

	}

	/**
	 * 点击 "运算符按钮"
	 */
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		if (key != null) {
			this.operation(key);
		}
	}

	/**
	 * 运算符实际操作
	 * 
	 * @param xx 按钮的key值
	 */
	public void operation(String xx) {

		String character = (String) operationCharacter.get(xx);
		/**
		 * CLR
		 */
		if (character.equalsIgnoreCase("clr")) {
			this.getModel().setValue(TEXT_AREA_FIELD, "");
			this.getView().updateView();
			return;
		}
		String currentText = null;
		// Empty text: an operator becomes the whole text with no padding, and backspace leaves it
		// empty.
		if (this.getModel().getValue(TEXT_AREA_FIELD) == null
				|| this.getModel().getValue(TEXT_AREA_FIELD).toString().length() <= 0) {
			if (BACK_SPACE.equalsIgnoreCase(character)) {
				// 如果是退格
				currentText = "";
			} else {
				currentText = character;
			}
		} else {
			// Non-empty text: backspace cuts off the last token; any other operator is appended
			// with a space on each side, so "a" then plus gives "a + ".
			if (BACK_SPACE.equalsIgnoreCase(character)) {
				// 如果是退格
				String field = this.getModel().getValue(TEXT_AREA_FIELD).toString();
				// 待删除的片段
				String deleteField = field;
				// Each operator found past index 0 sets deleteField to the text after its last
				// occurrence, in array order, so the last matching entry of OPERATER decides. A
				// blank remainder means the text ends in that operator, which then becomes the
				// fragment to delete.
				for (String str : OPERATER) {
					if (field.lastIndexOf(str) > 0) {
						deleteField = field.substring(field.lastIndexOf(str) + 1);
						if ("".equals(deleteField.trim())) {
							// 如果结果是空字符串，只有空格的话，那么末尾的就是个运算符，删除运算符
							deleteField = str;
						}
					}
				}

				// The last non-blank space-separated token is cut from its last occurrence onward.
				// Example: "a + b " gives fragment " b " and token "b", so the result is "a + ";
				// "a + " gives token "+" and result "a ".
				String[] fieldList = deleteField.split(" ");
				for (int i = fieldList.length - 1; i >= 0; i--) {
					if (!"".equals(fieldList[i].trim())) {
						deleteField = fieldList[i];
						break;
					}
				}

				currentText = field.substring(0, field.lastIndexOf(deleteField));
				if (("=".equals(deleteField) || ">".equals(deleteField))
						&& (currentText.endsWith("<") || currentText.endsWith(">"))) {
					// 两字符运算符（<=、>=、<>）整体删除
					currentText = currentText.substring(0, currentText.length() - 1);
				}

			} else {
				// 组成表达式CurrentText + " " + 运算符
				currentText = this.getModel().getValue(TEXT_AREA_FIELD) + " " + character + " ";
			}
		}
		this.getModel().setValue(TEXT_AREA_FIELD, currentText);
		this.getView().updateView();
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Both context and metaType are required; without either, only a tip is shown and the tree
		// stays empty.
		if (this.getView().getFormShowParameter().getCustomParams().get(CONTEXT) == null
				|| this.getView().getFormShowParameter().getCustomParams().get("metaType") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("数据为空，请重试。", "ExpressionPlugin_0", "bos-designer-plugin"));
			return;
		}
		List<Map<String, Object>> context = null;
		String metaType = this.getView().getFormShowParameter().getCustomParams().get("metaType").toString();
		boolean isOnlyHeader = false;
		TreeNode root = new TreeNode();
		// For formmeta the context is a list of lists and only its first element is kept, and no
		// field tree is built, so an empty root is added. Other types build the entity field tree
		// with bill-head-only off, since isOnlyHeader is still false there.
		if ("formmeta".equalsIgnoreCase(metaType)) {
			List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView()
					.getFormShowParameter().getCustomParams().get(CONTEXT);
			context = contextList.get(0);
			isOnlyHeader = true;
			new FormMetadataUtil();

		} else {
			List<Map<String, Object>> contextEntitymeata = (List<Map<String, Object>>) this.getView()
					.getFormShowParameter().getCustomParams().get(CONTEXT);
			context = contextEntitymeata;
			EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
			option.setOnlyBillHead(isOnlyHeader);
			// 根据基础实体元数据得到字段树形结构
			root = FormTreeBuilder.buildEntityFieldsTree(contextEntitymeata, option);
		}

		// 生成树形控件,并且数据源是基础实体元数据
		TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
		tree.addNode(root);
		// 表达式给表达式编辑器
		Object valueOb = this.getView().getFormShowParameter().getCustomParams().get("value");
		// A non-empty map preloads the editor from its expression entry.
		if (valueOb != null && !((Map<String, Object>) valueOb).isEmpty()) {
			Map<String, Object> value = (Map<String, Object>) valueOb;
			this.getModel().setValue(TEXT_AREA_FIELD, value.get("expression"));
		}
		this.getPageCache().put(CONTEXT, SerializationUtils.toJsonString(context));
		this.getView().updateView();
	}

	/**
	 * 点击树节点，将树形节点的id追加到表达式编辑区域中
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// Blank node ids are ignored; otherwise the id is appended with a space on each side, or
		// becomes the whole text when the field is null.
		if (e.getNodeId() == null || "".equals(e.getNodeId().toString().trim())) {
			return;
		}
		String character = e.getNodeId().toString();

		if (this.getModel().getValue(TEXT_AREA_FIELD) != null) {
			character = this.getModel().getValue(TEXT_AREA_FIELD).toString() + " " + character + " ";
		}
		this.getModel().setValue(TEXT_AREA_FIELD, character);

	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {

	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
	}

	/**
	 * 校验公式，通过后将输入内容返回给父页面
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A text that fails to parse is stored as the errExpression custom parameter with the
		// engine's message, and nothing is returned; unless the text is blank, the message is shown
		// and the close is cancelled. Valid text goes back under RuleCondition, not under the
		// expression key it was loaded from.
		if (this.getModel().getValue(TEXT_AREA_FIELD) != null) {
			Map<String, Object> textMap = new HashMap<String, Object>();

			String textAreaField = null;
			textAreaField = this.getModel().getValue(TEXT_AREA_FIELD).toString();
			textMap.put("RuleCondition", textAreaField);
			try {
				FormulaEngine.parseFormula(textAreaField);
			} catch (Exception e1) {
				String errMsg = String.format(ResManager.loadKDString("表达式有误：%s。", "ExpressionPlugin_1", "bos-designer-plugin"), e1.getMessage());
				this.getView().getFormShowParameter().setCustomParam("errExpression", errMsg);
				if (StringUtils.isNotBlank(textAreaField)) {
					this.getView().showErrorNotification(errMsg);
					e.setCancel(true);
				}
				return;
			}
			this.getView().returnDataToParent(textMap);
		}
	}
}
