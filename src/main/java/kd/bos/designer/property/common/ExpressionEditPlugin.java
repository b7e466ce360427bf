/*
 * Runs a dialog for editing a formula expression and returns the finished expression with a
 * readable description to the parent page. The parent supplies, through custom params, an optional
 * initial expression, an entity number with an optional tree-build option, and an optional key
 * into its own page cache holding a ready field tree. afterBindData builds the field tree once and
 * stores its JSON in this page's cache. Tree clicks, search, the function dialog and translation
 * all read that cached copy back. Operator buttons, leaf-node clicks and returned function
 * settings insert text at the cursor of the expression field, and every change to that field
 * rewrites the translation field. OK collapses whitespace, parses the expression, rejects a
 * translation holding a parser error, returns a map with "Expr" and "Desc" to the parent and
 * closes the dialog.
 */
package kd.bos.designer.property.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.property.formruleactiontypes.FieldTreeSearchUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 * 表达式编辑界面
 */
public class ExpressionEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

	// 表达式输入框
	private static final String KEY_EXPR = "expr";
	// 表达式串转含义显示框
	private static final String KEY_EXPR_TRAN = "exprtran";
	// 字段树
	private static final String KEY_FIELD_TREE = "fieldtree";
	// 字段搜索框
	private static final String KEY_FIELD_SEARCH = "fieldsearch";
	// 函数按钮
	private static final String BTN_FUNCTION = "btnfunction";
	// 保存按钮
	private static final String BTN_OK = "btnok";
	// 取消按钮
	private static final String BTN_CANCEL = "btncancel";
	// 缓存字段树节点字符串（json）
	private static final String CACHE_TREENODES = "fieldtree_nodes";
	// 多语言资源所属工程
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * Maps each operator button's control key to the text it inserts. registerListener fetches a
	 * button for every key, so each new entry needs a matching control. "clr" and "backspace" map
	 * to markers that operation treats as commands rather than as text.
	 */
	private static final Map<String, String> operationCharacter = new HashMap<String, String>() {

		private static final long serialVersionUID = -6264470238648123248L;

		{
			// 运算符
			put("plus", "+");
			put("subtract", "-");
			put("multiple", "*");
			put("divide", "/");
			put("equal", "=");
			// 比较运算符
			put("less", "<");
			put("lessequal", "<=");
			put("leftparentheses", "(");
			put("greater", ">");
			put("greaterequal", ">=");
			put("squarebrackets", "<" + ">");
			put("rightparentheses", ")");
			// 逻辑运算符
			put("and", "and");
			put("in", "IN");
			put("notin", "NOT IN");
			put("not", "NOT");
			// Like运算符
			put("like", "LIKE");
			put("notlike", "NOT LIKE");
			// 逻辑运算符
			put("or", "or");
			// 清空
			put("clr", "CLR");
			put("backspace", "Backspace");
		}
	};

	/**
	 * Values of these fields are decoded in beforeFieldPostBack, and afterBindData sends their
	 * encoding rules to the client.
	 */
	private static final Set<String> DECODE_FIELDS = new HashSet<String>() {
		{
			this.add(KEY_EXPR);
			this.add(KEY_EXPR_TRAN);
		}
	};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加按钮点击事件 键盘上的操作符号
		Button btn = null;
		// Every operator button shares this plugin's click handler, and click sends any key other
		// than OK, cancel or function on to operation.
		for (Map.Entry<String, String> entry : operationCharacter.entrySet()) {
			String key = entry.getKey().toLowerCase();
			btn = getControl(key);
			btn.addClickListener(this);
		}

		addClickListeners(new String[] { BTN_OK, BTN_CANCEL, BTN_FUNCTION });

		TreeView tree = this.getView().getControl(KEY_FIELD_TREE);
		tree.addTreeNodeClickListener(this);
		Search searchEdit = getControl(KEY_FIELD_SEARCH);
		searchEdit.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// "expr_json" is optional and only its "Expr" entry is read. The translation is computed
		// right away so both fields match on open.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		@SuppressWarnings("unchecked")
		Map<String, String> exprMap = (Map<String, String>) params.get("expr_json");
		if (exprMap != null) {
			getModel().setValue(KEY_EXPR, exprMap.get("Expr"));
			this.setExprTran((String) getModel().getValue(KEY_EXPR));
		}
	}

	// 加载数据后为表达式字段设置由于加密而涉及到的标签关键字。
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Sends the encoding rules for both fields so the client has the rules that
		// beforeFieldPostBack's decoding expects.
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		for (String key : DECODE_FIELDS) {
			DecodeHandlerFactory.sendRuleEncodingElements(key, clientViewProxy);
		}
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String nodesJson = null;
		// The tree comes from the first source that yields one: JSON the parent cached under the
		// given key, then a tree built from the entity's metadata, then an empty placeholder root.
		String cacheKey = (String) showParameter.getCustomParam("expr_cache_treenodes");
		if (StringUtils.isNotBlank(cacheKey)) {
			IFormView parentView = this.getView().getViewNoPlugin(showParameter.getParentPageId());
			nodesJson = (parentView == null) ? null : parentView.getPageCache().getBigObject(cacheKey);
		}
		TreeNode root = null;
		if (StringUtils.isNotBlank(nodesJson)) {
			root = (TreeNode) SerializationUtils.fromJsonString(nodesJson, TreeNode.class);
		} else {
			String entityNumber = (String) showParameter.getCustomParam("expr_entitynumber");
			if (StringUtils.isNotBlank(entityNumber)) {
				String optionStr = (String) showParameter.getCustomParam("expr_treeoption");
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
				PropTreeBuildOption option = StringUtils.isBlank(optionStr) ? new PropTreeBuildOption() : (PropTreeBuildOption) SerializationUtils.fromJsonString(optionStr, PropTreeBuildOption.class);
				root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
			}
		}
		// The placeholder root keeps the tree control and the cached JSON non-null when neither
		// source produced nodes.
		if (root == null)
			root = new TreeNode("", "0", "null");

		// 初始化树
		TreeView tree = this.getView().getControl(KEY_FIELD_TREE);
		root.setIsOpened(true);
		// The whole tree is then serialized to the page cache. The view's tree loads lazily, so
		// treeNodeClick, search, showFuncSetting and tranExpression read nodes from this copy
		// instead.
		tree.addNode(root);
		// 缓存节点
		this.getPageCache().put(CACHE_TREENODES, SerializationUtils.toJsonString(root));
	}

	/**
	 * 表达式字段值 解密 或者编码回传
	 */

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		if (DECODE_FIELDS.contains(e.getKey())) {
			String type = this.getView().getFormShowParameter().getFormConfig().getKdEncoding();
			// Decodes with the handler for the form's configured encoding before the base class
			// handles the value.
			e.setValue(DecodeHandlerFactory.getDecodeHandler(type).decode(e.getValue().toString()));
		}
		super.beforeFieldPostBack(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any change to the expression, whether typed, inserted or cleared, refreshes the
		// translation.
		if (e.getProperty().getName().equalsIgnoreCase(KEY_EXPR)) {
			setExprTran((String) getModel().getValue(KEY_EXPR));
		}
	}

	// =====================
	// 对树双击事件
	// =====================
	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// 需要从缓存树中获取节点的子节点数据，因为 View上的树是懒加载的。
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get(CACHE_TREENODES), TreeNode.class);
		// Blank ids are ignored. Only a node whose children are blank inserts its id at the
		// expression cursor, so clicking a parent node inserts nothing.
		if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
			TreeNode node = root.getTreeNode((String) e.getNodeId(), 16);
			if (StringUtils.isBlank(node.getChildren())) {
				String fieldKey = e.getNodeId().toString();
				FormulaEditHelper.insertExpression(this.getView(), KEY_FIELD_TREE, KEY_EXPR, fieldKey);
			}
		}

	}

	// =====================
	// 对按钮的点击事件
	// =====================

	@Override
	public void click(EventObject evt) {
		// Dispatch order: OK, cancel, function, and then any other key is treated as an operator
		// button.
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		// 点击保存按钮
		if (BTN_OK.equalsIgnoreCase(key)) {
			closeAndReturn();
		}
		// 取消按钮
		else if (BTN_CANCEL.equalsIgnoreCase(key)) {
			// 关闭当前窗体
			this.getView().close();
		}
		// 点击函数设置
		else if (BTN_FUNCTION.equalsIgnoreCase(key)) {
			showFuncSetting();
		} else if (key != null)
			operation(key);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the function dialog's callback is handled, and blank return data inserts nothing.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), BTN_FUNCTION)) {
			if (StringUtils.isBlank(closedCallBackEvent.getReturnData()))
				return;
			receiveFuncSetting((String) closedCallBackEvent.getReturnData());
		}
	}

	/*****************************************************************************
	 ** 描述：运算符号操作
	 ** @param operationKey 传入运算符标志
	 *****************************************************************************/
	public void operation(String operationKey) {
		// 运算符号
		String character = operationCharacter.get(operationKey);
		// "CLR" empties the expression and moves the cursor to 0, and "Backspace" deletes through
		// the helper. Every other entry inserts its mapped text at the cursor, with operationKey
		// as the source control key.
		if (character.equalsIgnoreCase("clr")) {
			getModel().setValue(KEY_EXPR, "");
			FormulaEditHelper.setCursorIndex(this.getView(), KEY_EXPR, 0);
		} else if ("backspace".equalsIgnoreCase(character)) {
			FormulaEditHelper.backSpaceExpression(this.getView(), operationKey, KEY_EXPR);
		} else {
			FormulaEditHelper.insertExpression(this.getView(), operationKey, KEY_EXPR, character);
		}
	}

	/**
	 * <p>
	 * 描述：返回表达式
	 * </p>
	 */
	private void closeAndReturn() {
		Map<String, Object> exprMap = new HashMap<String, Object>();
		String expr = (String) getModel().getValue(KEY_EXPR);
		if (StringUtils.isBlank(expr)) {
			// 表达式不能为空。
			this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		// Runs of spaces collapse to one and newlines are removed. Blankness is then checked
		// again, so input such as "  \n" reduces to " " and is rejected.
		expr = expr.replaceAll(" +", " ").replaceAll("\n", "");
		if (StringUtils.isBlank(expr)) {
			// 表达式不能为空。
			this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}

		if (!this.checkConfig(expr)) {
			return;
		}
		// setExprTran writes parser error text into the translation field. checkTransExpr refuses
		// such text, and an accepted translation is returned as "Desc".
		Object transExpr = getModel().getValue(KEY_EXPR_TRAN);
		if (transExpr != null) {
			String cmp = this.checkTransExpr((String) transExpr);
			if (StringUtils.isNotBlank(cmp)) {
				this.getView().showTipNotification(cmp);
				return;
			}
		}
		exprMap.put("Expr", expr);
		exprMap.put("Desc", transExpr);
		this.getView().returnDataToParent(exprMap);
		this.getView().close();
	}

	/**
	 * Returns true only if parseFormula throws nothing. Any exception becomes a tip that shows its
	 * message, and the caller stops.
	 */
	private boolean checkConfig(String expr) {
		try {
			FormulaEngine.parseFormula(expr);
			return true;
		} catch (Exception e) {
			// 表达式有误：%s。
			this.getView().showTipNotification(String.format(ResManager.loadKDString("表达式有误：%s。", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]), e.getMessage()));
			return false;
		}
	}

	/**
	 * 函数设置
	 */
	private void showFuncSetting() {
		// The function dialog receives all function types as XML, the entity number and the cached
		// tree JSON. The BTN_FUNCTION action id lets closedCallBack recognise its result.
		FunctionTypes functionTypes = FunctionTypes.get();
		String funcsXml = FunctionTypes.serializeToXML(functionTypes);
		String jsonNode = this.getPageCache().get(CACHE_TREENODES);
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("expr_entitynumber");
		CloseCallBack closeCallBack = new CloseCallBack(this, BTN_FUNCTION);
		FuncSettingHelper.show(funcsXml, entityNumber, jsonNode, null, this.getView(), closeCallBack);
	}

	/**
	 * 接收函数设置数据插入表达式中
	 */
	private void receiveFuncSetting(String funcSetting) {
		FormulaEditHelper.insertExpression(this.getView(), BTN_FUNCTION, KEY_EXPR, funcSetting);
	}

	/**
	 * 字段显示为名称。
	 */
	private void setExprTran(String expression) {
		// The translation field is always overwritten. A FormulaException shows its cause's
		// message when there is one, and any other failure shows a fixed localized message.
		String tranExpr = "";
		try {
			tranExpr = this.tranExpression(expression);
		} catch (FormulaException exp) {
			tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
		} catch (Exception exp) {
			// 表达式语法解析错误，自动翻译失败。
			tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "FormulaEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]);
		}
		getModel().setValue(KEY_EXPR_TRAN, tranExpr);
	}

	/**
	 * 转换字段代码对应字段名称
	 *
	 * @param expression
	 *            表达式
	 * @return expressionDesc 字段名称对应的表达式
	 */
	protected String tranExpression(String expression) {
		if (StringUtils.isBlank(expression))
			return "";
		// 表达式含义描述
		String expressionDesc = expression;
		// 字段数组变量
		String[] vars = new String[0];
		// If no variables are found, or the first one is blank, the expression is returned
		// unchanged.
		vars = FormulaEngine.extractVariables(expression);
		if (vars.length == 0) {
			return expressionDesc;
		} else if (StringUtils.isBlank(vars[0])) {
			return expressionDesc;
		}

		String json = this.getPageCache().get(CACHE_TREENODES);

		// Without cached JSON the empty root matches nothing, so every caption falls back to the
		// raw variable key.
		TreeNode rootNode = new TreeNode();
		if (StringUtils.isNotBlank(json)) {
			rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
		}
		// 1.解决字段包含关系的问题先替换长字段（delta》deltadate》delta_id）
		List<String> orderVars = new ArrayList<String>(10);
		for (String var : vars) {
			orderVars.add(var);
		}
		// 对字段按长度从长到短排序
		orderVars.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o1.length() > o2.length()) {
					return -1;
				}
				if (o1.length() < o2.length()) {
					return 1;
				}
				return o2.compareTo(o1);
			}
		});

		// 2.用临时变量替换字段
		Map<String, String> tmpVariables = new HashMap<String, String>(16);
		// Each variable is swapped for a numbered ###n### placeholder, and captions go in
		// afterwards. A caption that contains another key is therefore never rewritten. For
		// example, "deltadate+delta" becomes "###1###+###2###" and then "caption1+caption2".
		int i = 1;
		for (String var : orderVars) {
			// 用###包围不会与表达式中的变量重名。
			String tempVariable = String.format("###%s###", String.valueOf(i));
			String varCaption = var;
			// The caption is the node text cut at its last "(", so "Amount(x)" becomes "Amount".
			// Text without "(" is kept whole.
			TreeNode node = rootNode.getTreeNode(var, 5);
			if (node != null) {
				varCaption = node.getText();
				if (varCaption.lastIndexOf("(") != -1) {
					varCaption = varCaption.substring(0, varCaption.lastIndexOf("("));
				}
			}
			tmpVariables.put(tempVariable, varCaption);
			expressionDesc = expressionDesc.replace(var, tempVariable);
			i++;
		}

		// 3.临时变量替换名称 只替换包含###临时字段
		for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
			// HashMap order does not matter here. The ### delimiters keep placeholders distinct,
			// for example "###1###" is not a substring of "###10###".
			expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
		}
		return expressionDesc;
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String searchText = evt.getText();
		// Records under "treekey" which page-cache key holds the tree, then searches a fresh copy
		// deserialized from that cache.
		this.getPageCache().put("treekey", CACHE_TREENODES);
		TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get(CACHE_TREENODES), TreeNode.class);
		FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());

	}

	private String checkTransExpr(String expr) {
		if (StringUtils.isNotBlank(expr)) {
			// Recognises the parser's match failure or the localized syntax-error prefix that
			// setExprTran can write. It returns a localized message in those cases, and null
			// otherwise, including for a blank translation.
			if (expr.contains("Error: could not match input")
					|| expr.startsWith(ResManager.loadKDString("语法错误:", "PreConditionEdit_6", BOS_DESIGNER_PLUGIN, new Object[0]))) {
				return ResManager.loadKDString("表达式配置有误，请调整。", "PreConditionEdit_7", BOS_DESIGNER_PLUGIN, new Object[0]);
			}
		}
		return null;
	}

}
