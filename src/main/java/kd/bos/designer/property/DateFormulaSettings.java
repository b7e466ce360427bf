/*
 * Runs a dialog where the user picks a sample date formula or types one, and returns it to the
 * calling form as "expr". On new data, initFunctions builds a fixed list of samples and stores
 * each as JSON in the page cache under its key. The example list box is filled from that list, and
 * the result field is seeded with the caller's "expr" parameter. A list click, or a click on a
 * control whose key is in the cache, reads the JSON back and fills the result field and the
 * markdown help. OK screens the result text against a name blocklist before returning it. The page
 * cache is the only state shared between building and lookup, so initFunctions must run before any
 * click lookup.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DateFormulaSettings extends AbstractFormPlugin implements ListboxClickListener{
	private static final String BTN_CANCEL = "btncancel";

	private static final String BTN_OK = "btnok";

	private static final String MARKDOWN = "markdown";

	private static final String RESET = "reset";

	private static final String RESULT = "result";

	private static final String EXAMPLE_LIST = "examplelist";

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Entries are lowercase because validateExpression lowercases the expression before matching.
	 * Each entry is spliced into regex patterns unquoted, so a dot in an entry such as
	 * "class.forname" matches any character. Iteration order of a HashSet is unspecified, so when
	 * several names match, which one is reported is not fixed.
	 */
	private static final Set<String> HIGH_RISK_FUNCTIONS = new HashSet<>(Arrays.asList(
			// 命令执行相关
			"exec", "runtime.getruntime", "processbuilder",
			// 文件操作相关
			"file", "filereader", "filewriter", "fileinputstream", "fileoutputstream",
			"randomaccessfile", "directorystream", "zipfile", "jarfile",
			// 网络编程相关
			"socket", "serversocket", "url", "uri", "httpurlconnection", "httpsurlconnection",
			"datagramsocket", "multicastsocket",
			// 反射和动态加载相关
			"class.forname", "classloader", "getclass", "newinstance", "invoke",
			"method.invoke", "constructor.newinstance",
			// 系统操作相关
			"system.getproperties", "system.getenv", "system.getproperty",
			// JMX相关
			"managementfactory", "operatingsystemmxbean",
			// 数据库操作相关
			"connection", "statement", "preparedstatement", "datasource",
			// 序列化相关
			"objectoutputstream", "objectinputstream", "serializable",
			// 动态执行
			"eval",
			// 线程和并发相关
			"thread", "executor", "scheduledexecutor", "forkjoinpool"
	));

    @Override
    public void afterCreateNewData(EventObject eventObject) {
		// Must come first: trySelect fires listboxClick, which only finds formulas that
		// initFunctions has already put in the page cache.
		List<DateFormula> dateFormulas = this.initFunctions();
		this.doReset();  //显示表达式原文本
		Listbox exampleListBox = this.getView().getControl(EXAMPLE_LIST);
		exampleListBox.addItems(this.getExampleList(dateFormulas));
		// The help panel stays hidden until a formula is chosen; setMarkdown shows it only for
		// non-blank content.
		this.getView().setVisible(false, MARKDOWN);
		this.trySelect(dateFormulas);
    }

	/**
	 * Preselects a sample only when the passed expression equals its formula text exactly. For
	 * example, "now()" activates func_currenttime, and firing its click loads that entry's help
	 * and formula. Any other text leaves the list unselected and the typed expression untouched.
	 */
	private void trySelect(List<DateFormula> dateFormulas) {
    	String expr = Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("expr")).map(Object::toString).orElse("");
		Optional<DateFormula> first = dateFormulas.stream().filter(dateFormula -> expr.equals(dateFormula.getFormula())).findFirst();
    	if(first.isPresent()) {
			Listbox exampleListBox = this.getView().getControl(EXAMPLE_LIST);
			exampleListBox.activeItem(first.get().getKey());
			exampleListBox.addListboxClickListener(this);
			exampleListBox.listboxClick(first.get().getKey());
		}

	}

	/**
	 * The item id is the formula key, so the id that listboxClick receives back is also the
	 * page-cache key.
	 */
	private List<ListboxItem> getExampleList(List<DateFormula> dateFormulas) {
		List<ListboxItem> result = new ArrayList<>(dateFormulas.size());
		for (DateFormula dateFormula : dateFormulas) {
			result.add(new ListboxItem(dateFormula.getKey(), dateFormula.getName()));
		}
		return result;
	}

	@Override
    public void click(EventObject evt) {
    	// Dispatches on the clicked control's key. The button keys are checked before the cache
    	// fallback, so a cache entry sharing a button key would never be reached.
    	Control control = (Control)evt.getSource();
    	String key = control.getKey();
    	if(key.equals(BTN_OK)){
            // 验证表达式安全性
            if (!validateExpression(this.getModel().getValue(RESULT))) {
                return;
            }
    		Map<String,Object> map = new HashMap<>();
    		map.put("expr", this.getModel().getValue(RESULT));
    		this.getView().returnDataToParent(map);
    		this.getView().close();
    	}else if(key.equals(BTN_CANCEL)){
    		this.getView().close();
    	}else if(key.equals(RESET)) {
    		this.doReset();
		}else if (this.getPageCache().get(key) != null) {
			DateFormula dateFormula = SerializationUtils.fromJsonString(this.getPageCache().get(key), DateFormula.class);
			this.setMarkdown(dateFormula.getMarkdown());
			this.getModel().setValue(RESULT, dateFormula.getFormula());
		}
    }


    /**
     * 验证表达式安全性，防止执行高危函数
     *
     * @param expressObj 要验证的表达式对象
     * @return true-表达式安全，false-表达式包含高危函数
     */
    private boolean validateExpression(Object expressObj) {
        // Non-string values, including null, pass unchecked, as do blank strings below.
        if (!(expressObj instanceof String)) {
            return true;
        }

        String expression = (String) expressObj;
        if (expression.trim().isEmpty()) {
            return true;
        }

        // 预处理：转换为小写，去除注释和字符串字面量
        String cleanedExpr = removeCommentsAndStrings(expression.toLowerCase().trim());

        // 检查高危函数
        for (String riskyFunction : HIGH_RISK_FUNCTIONS) {
            // Stops at the first blocked name found and reports that name in the message.
            if (containsFunction(cleanedExpr, riskyFunction)) {
                this.getView().showMessage(String.format(
                    ResManager.loadKDString("禁止使用函数：%s", "DateFormulaSettings_16", BOS_DESIGNER_PLUGIN),
                    riskyFunction
                ));
                return false;
            }
        }

        return true;
    }

    /**
     * 去除表达式中的注释和字符串字面量，避免误判
     */
    private String removeCommentsAndStrings(String expression) {
        String result = expression;

        // 去除单行注释
        result = result.replaceAll("//[^\\n]*", "");

        // 去除多行注释
        result = result.replaceAll("/\\*[\\s\\S]*?\\*/", "");

        // 去除双引号字符串
        result = result.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "\"\"");

        // 去除单引号字符串
        result = result.replaceAll("'(?:[^'\\\\]|\\\\.)*'", "''");

        return result;
    }

    /**
     * 检查表达式是否包含指定函数的调用（带括号调用、对象方法调用或后接参数的形式）
     *
     * @param expression   已转为小写的表达式
     * @param functionName 已转为小写的函数名
     */
    private static boolean containsFunction(String expression, String functionName) {
        // Collapses ordinary whitespace, no-break space, the U+2000–U+200B range and the line and
        // paragraph separators into one space, so the \s parts of the patterns also catch these
        // characters.
        String normalizedExpr = expression.replaceAll("[\\s\\u00A0\\u2000-\\u200B\\u2028-\\u2029]+", " ");

        // The patterns cover, in order: a bare call `name(...)` not preceded by a word character
        // or a dot; a method call `x.name(...)`; the same call with a receiver starting with a
        // letter or underscore; the name followed by whitespace and a quoted literal; and the name
        // followed by whitespace and any other token. So `exec(x)` and `a.invoke(b)` match through
        // the call forms, and `thread run` matches through the last one.
        String[] patterns = {
                "(?<![\\w.])\\b" + functionName + "\\s*\\([^)]*\\)",
                "\\b\\w+\\s*\\.\\s*" + functionName + "\\s*\\([^)]*\\)",
                "\\b[A-Z_][A-Za-z0-9_]*\\s*\\.\\s*" + functionName + "\\s*\\([^)]*\\)",
                "(?<![\\w.])\\b" + functionName + "\\s+([\"'`])(?:[^\\\\\"'`]|\\\\.)*?\\1",
                "(?<![\\w.])\\b" + functionName + "\\s+(?![\"'`()])\\S+"
        };

        for (String pattern : patterns) {
            // Patterns are compiled on every call, once per blocked name, so a single validation
            // compiles up to five patterns for each set entry.
            if (Pattern.compile(pattern).matcher(normalizedExpr).find()) {
                return true;
            }
        }

        return false;
    }

	private List<DateFormula> initFunctions() {
		// Every key starts with "func_". Each markdown template is filled with String.format,
		// where every %n$s becomes a blank-line break, so the argument count must reach the
		// highest placeholder index. For func_nextmonday, the help defines weekday Sunday as 0; on
		// a Wednesday, 7 - 3 + 1 = 5 days ahead gives next Monday at 0:00.
		List<DateFormula> functionList = new ArrayList<>();
		//空值
		functionList.add(
				new DateFormula(
						"func_null",
								ResManager.loadKDString("空值", "DateFormulaSettings_0", BOS_DESIGNER_PLUGIN),
								"",
								ResManager.loadKDString("# 空值", "DateFormulaSettings_1", BOS_DESIGNER_PLUGIN)
				)
		);
		//具体时间
		functionList.add(
				new DateFormula(
						"func_timestamp",
							ResManager.loadKDString("具体时间", "DateFormulaSettings_2", BOS_DESIGNER_PLUGIN),
							"2020-01-01 08:00:00",
							String.format(ResManager.loadKDString("## 具体时间%1$s### 公式说明%2$s格式：`yyyy-MM-dd HH:mm:ss`%3$s### 例子%4$s2000-01-01 00:00:00%5$s2010-02-28 00:01:00%6$s2020-03-31 00:00:01", "DateFormulaSettings_3", BOS_DESIGNER_PLUGIN),
                                    "\r\n\r\n"
                                    ,"\r\n\r\n"
                                    ,"\r\n\r\n"
                                    ,"\r\n\r\n"
                                    ,"\r\n\r\n"
                                    ,"\r\n\r\n"
                            )
				)
		);
		//当前时间
		functionList.add(
				new DateFormula(
						"func_currenttime",
								ResManager.loadKDString("当前时间", "DateFormulaSettings_4", BOS_DESIGNER_PLUGIN),
								"now()",
								String.format(ResManager.loadKDString("## 当前时间%1$s### 公式说明%2$s返回当前时间，格式：`yyyy-MM-dd HH:mm:ss`%3$s", "DateFormulaSettings_5", BOS_DESIGNER_PLUGIN),
                                    "\r\n\r\n"
                                    ,"\r\n\r\n"
                                    ,"\r\n\r\n"
                            )
				)
		);
		//24小时后
		functionList.add(
				new DateFormula(
						"func_after24hours",
								ResManager.loadKDString("24小时后", "DateFormulaSettings_6", BOS_DESIGNER_PLUGIN),
								"left(dateAdd(now(),1),11) + right(now(),8)",
								String.format(ResManager.loadKDString("## 24 小时后%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`dateAdd(now(), 1)` 返回第二天 0 点%4$s`left(dateAdd(now(), 1), 11)` 截取第二天 0 点的 `“YYYY-MM-DD ”` 部分%5$s`right(now(), 8)` 截取 `“HH:MM:SS”`%6$s`left(dateAdd(now(), 1), 11) + right(now(), 8)` 表示 24 小时后%7$s### 例子%8$sleft(dateAdd(now(), -2), 11) + right(now(), 8) 表示 48 小时前%9$sleft(dateAdd(now(), -3), 11) + right(now(), 8) 表示 72 小时前%10$s", "DateFormulaSettings_7", BOS_DESIGNER_PLUGIN),
										"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
								)
				)
		);
		//昨天0点
		functionList.add(
				new DateFormula(
						"func_yesterday0",
                            ResManager.loadKDString("昨天0点", "DateFormulaSettings_8", BOS_DESIGNER_PLUGIN),
							"dateAdd(now(), -1)",
							String.format(
                                    ResManager.loadKDString("## 昨天0点%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`dateAdd(now(), -1)` 返回昨天 0 点%4$s### 例子%5$sdateAdd(now(), 1) 表示明天0点%6$sdateAdd(now(), 2) 表示后天0点", "DateFormulaSettings_9", BOS_DESIGNER_PLUGIN),
										"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
							)
					)
		);
		//明天1点
		functionList.add(
				new DateFormula(
						"func_tomorrow1",
                            ResManager.loadKDString("明天1点", "DateFormulaSettings_10", BOS_DESIGNER_PLUGIN),
							"left(dateAdd(now(), 1), 11) + \"01:00:00\"",
							String.format(
                                    ResManager.loadKDString("## 明天1点%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`dateAdd(now(), 1)` 返回明天0点%4$s`left(dateAdd(now(), 1), 11)` 截取明天0点的 `YYYY-MM-DD ` 部分%5$sleft(dateAdd(now(), 1), 11) + \"01:00:00\" 表示明天1点%6$s### 例子%7$sleft(dateAdd(now(), -1), 11) + \"08:00:00\" 表示昨天8点%8$sleft(dateAdd(now(), 2), 11) + \"10:00:00\" 表示后天10点", "DateFormulaSettings_11", BOS_DESIGNER_PLUGIN),
									"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
                            )
				)
		);
		//下周一
		functionList.add(
				new DateFormula(
						"func_nextmonday",
                        ResManager.loadKDString("下周一", "DateFormulaSettings_12", BOS_DESIGNER_PLUGIN),
                        "dateAdd(now(), 7 - weekday(now())+1)",
						String.format(
                                ResManager.loadKDString("## 下周一%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`weekday(now())` 返回本周第几天（星期日为0，星期一为1，星期六为6）%4$s`dateAdd(now(), 7 - weekday(now()) + 1)` 返回下周一%5$s### 例子%6$sdateAdd(now(), 7 - weekday(now()) + 0) 表示下周日%7$sdateAdd(now(), 7 - weekday(now()) + 3) 表示下周三%8$sdateAdd(now(), 7 - weekday(now()) + 5) 表示下周五", "DateFormulaSettings_13", BOS_DESIGNER_PLUGIN),
										"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
										,"\r\n\r\n"
						)
				)
		);
		//上周二
		functionList.add(
				new DateFormula(
						"func_lasttuesday",
                            ResManager.loadKDString("上周二", "DateFormulaSettings_14", BOS_DESIGNER_PLUGIN),
							"dateAdd(now(), 0 - weekday(now())-7+2)",
							String.format(
                                    ResManager.loadKDString("## 上周二%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`weekday(now())` 返回本周第几天（星期日为0，星期一为1，星期六为6）%4$s`dateAdd(now(), 0 - weekday(now()) - 7 + 2)` 返回上周二%5$s### 例子%6$sdateAdd(now(), 0 - weekday(now()) - 7 + 0) 表示上周日%7$sdateAdd(now(), 0 - weekday(now()) - 7 + 3) 表示上周三%8$sdateAdd(now(), 0 - weekday(now()) - 7 + 5) 表示上周五", "DateFormulaSettings_15", BOS_DESIGNER_PLUGIN),
									"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
									,"\r\n\r\n"
                            )
				)
		);
		// Collectors.toMap throws IllegalStateException on a repeated key, so keys must stay
		// unique. The values are the JSON strings produced by DateFormula.toString.
		Map<String, String> functions = functionList.stream().collect(Collectors.toMap(DateFormula::getKey, DateFormula::toString));
		this.getPageCache().put(functions);
		return functionList;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// For fields whose names start with "func_", a blank new value is reverted to the old one,
		// so such fields cannot be cleared. Only the first entry of the change set is examined.
		if(e.getProperty().getName().startsWith("func_")){
			if(StringUtils.isBlank(e.getChangeSet()[0].getNewValue())){
				this.getModel().setValue(e.getProperty().getName(),e.getChangeSet()[0].getOldValue());
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Wires the list and the three buttons to this plugin; clicks on other controls reach
		// click only if registered elsewhere.
		Listbox exampleListBox = this.getView().getControl(EXAMPLE_LIST);
		exampleListBox.addListboxClickListener(this);
		this.addClickListeners(new String[]{BTN_OK,BTN_CANCEL,RESET});
	}

	private void doReset(){
		// A missing "expr" parameter becomes an empty result. This same value is shown on open and
		// restored by the reset button.
		this.getModel().setValue(RESULT, Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("expr")).map(Object::toString).orElse(""));
	}

	private void setMarkdown(String content) {
		Markdown markdown = this.getControl(MARKDOWN);
		markdown.setText(content);
		// Visibility follows the content, so choosing a sample with blank help hides the panel
		// again.
		this.getView().setVisible(!StringUtils.isBlank(content), MARKDOWN);
	}

	@Override
	public void listboxClick(ListboxEvent listboxEvent) {
		String itemId = listboxEvent.getItemId();
		// Ids without a cache entry are ignored and leave the result field as it was.
		if (this.getPageCache().get(itemId) != null) {
			DateFormula dateFormula = SerializationUtils.fromJsonString(this.getPageCache().get(itemId), DateFormula.class);
			this.setMarkdown(dateFormula.getMarkdown());
			this.getModel().setValue(RESULT, dateFormula.getFormula());
		}
	}

	/**
	 * The no-argument constructor and setters let SerializationUtils rebuild an instance from the
	 * cached JSON.
	 */
	public static class DateFormula {
    	private String formula;
    	private String key;
    	private String markdown;
    	private String name;

    	public DateFormula() {
		}

		public DateFormula(String key, String name, String formula, String markdown) {
    		this.key = key;
    		this.name = name;
    		this.formula = formula;
    		this.markdown = markdown;
		}

		public String getFormula() {
			return formula;
		}

		public void setFormula(String formula) {
			this.formula = formula;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getMarkdown() {
			return markdown;
		}

		public void setMarkdown(String markdown) {
			this.markdown = markdown;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
    	public String toString() {
    		// This JSON form is what initFunctions caches and what click and listboxClick parse
    		// back, so toString must stay a full serialization.
    		return SerializationUtils.toJsonString(this);
		}
	}
}
