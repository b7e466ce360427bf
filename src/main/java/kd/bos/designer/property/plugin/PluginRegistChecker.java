/*
 * Validates a list of plugin definition maps and reports conflicts as CheckResult entries that
 * carry the failing plugin's position in the list. check runs checkDuplicate, which keeps only
 * enabled Java plugins, splits them into inherited and new ones, and then runs three checks in
 * sequence: duplicate class names, then sub- or super-type relations, then more than one subclass
 * of the standard tree list plugin. Each check removes the plugins it has already flagged from the
 * shared new-plugin map before the next one runs, so a plugin gets at most one error from this
 * chain. The classNames map is filled during the first check and read by the later ones to turn
 * class names back into list positions.
 */
package kd.bos.designer.property.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;

/**
 * description: 插件定义校验器
 */
public final class PluginRegistChecker {

    private PluginRegistChecker() {
    }

    /**
     * Loaded through getClassType; if it cannot be loaded, the standard tree check returns no
     * results.
     */
    private static final String PLUGIN_STANDARDTREE = "kd.bos.list.plugin.StandardTreeListPlugin";

    public static class Option {
        /**
         * Defaults to true, so check runs the duplicate checks when it is passed a null option.
         */
        private boolean duplicate = true;

        public boolean isDuplicate() {
            return duplicate;
        }

        public void setDuplicate(boolean duplicate) {
            this.duplicate = duplicate;
        }
    }

    public static class CheckResult {

        public static final String ERRCODE_CLASSNAME_DUP = "CLASSNAME_DUP"; //类名重复
        public static final String ERRCODE_ASSIGNABLE_FROM = "ASSIGNABLE_FROM"; //可兼容
        public static final String ERRCODE_ASSIGNABLE_TO = "ASSIGNABLE_TO"; //可兼容
        public static final String ERRCODE_STANDARDTREE_DUP = "STANDARDTREE_DUP"; //标准树单据插件重复

        /**
         * Position of the plugin in the caller's original list, counting disabled and non-Java
         * entries too.
         */
        private int index;
        private String className;
        private boolean success;
        private String errCode;
        /**
         * Position of the plugin this one conflicts with, or null when no such plugin was found.
         */
        private Integer otherIndex;

        public CheckResult(int index, String className, String errCode) {
            this.index = index;
            this.className = className;
            //默认失败,根据需要设置
            this.success = false;
            this.errCode = errCode;
        }

        public CheckResult(int index, String className, String errCode, Integer otherIndex) {
            this(index, className, errCode);
            this.otherIndex = otherIndex;
        }

        public int getIndex() {
            return index;
        }

        public String getClassName() {
            return className;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getErrCode() {
            return errCode;
        }

        public Integer getOtherIndex() {
            return otherIndex;
        }
    }


    /**
     * Returns an empty list when the option turns duplicate checking off; otherwise the results
     * are in check order: class-name duplicates first, then type-relation conflicts, then standard
     * tree conflicts.
     */
    public static List<CheckResult> check(List<Map<String, Object>> plugins, Option option) {
        if (option == null) {
            option = new Option();
        }
        List<CheckResult> results = new ArrayList<>(4);
        if (option.isDuplicate()) {
            List<CheckResult> duplicates = checkDuplicate(plugins);
            results.addAll(duplicates);
        }

        return results;
    }

    /**
     * 检查重复插件
     *
     * @param plugins 插件列表
     * @return 检查结果 失败情况下有值，成功时无需关心
     */
    private static List<CheckResult> checkDuplicate(List<Map<String, Object>> plugins) {
        List<CheckResult> results = new ArrayList<>(4);
        Map<Integer, Map<String, Object>> allJavaPluginDefs = new LinkedHashMap<>(plugins.size());
        Map<Integer, Map<String, Object>> newJavaPluginDefs = new LinkedHashMap<>(plugins.size());
        // The index is incremented before any skip, so the keys of both maps always match
        // positions in plugins.
        int index = -1;
        for (Map<String, Object> plugin : plugins) {
            ++index;
            Boolean enabled = (Boolean) plugin.get("Enabled");
            // A missing Enabled value counts as enabled; only an explicit false skips the plugin.
            if (enabled != null && !enabled) {
                //禁用插件不做校验
                continue;
            }

            // A missing Type counts as a Java plugin, the same as 0.
            Integer type = (Integer) plugin.get("Type");
            //只检查java插件
            if (type != null && type != 0) {
                continue;
            }

            Boolean isInherit = (Boolean) plugin.get("Inherit");
            // Inherited plugins go only into allJavaPluginDefs, so they are never reported
            // themselves but can still be the other side of a conflict.
            allJavaPluginDefs.put(index, plugin);

            //继承的插件不纳入新插件列表
            if (isInherit != null && isInherit) {
                continue;
            }
            newJavaPluginDefs.put(index, plugin);
        }
        Map<String, Integer> classNames = new HashMap<>(plugins.size());
        // classNames starts empty and is filled as a side effect, mapping each class name to the
        // position where it first appears.
        results.addAll(checkDupClassName(allJavaPluginDefs, newJavaPluginDefs, classNames));

        //没有类名重复的插件才做兼容性检查
        for (CheckResult checkResult : results) {
            // Flagged positions are removed so the type-relation check only looks at new plugins
            // with unique class names.
            newJavaPluginDefs.remove(checkResult.getIndex());
        }
        //检查可兼容的类
        results.addAll(checkAssignFrom(newJavaPluginDefs, classNames));
        return results;
    }

    /**
     * 可兼容性检查
     * 对新插件列表进行从后向前循环检查，
     * 与尚未检查过的插件类做父子关系检查
     * @return 检查结果
     */
    private static List<CheckResult> checkAssignFrom(Map<Integer, Map<String, Object>> newJavaPluginDefs,
                                                     Map<String, Integer> classNames) {
        List<CheckResult> results = new ArrayList<>(2);
        if (newJavaPluginDefs.isEmpty()) {
            return results;
        }

        // Covers every recorded class name, inherited and new, but drops the ones getClassType
        // cannot load.
        Map<String, Class<?>> pluginClasses = createPluginClassType(classNames.keySet());

        // LinkedHashMap keeps insertion order, so this list is in ascending position order.
        List<String> newJavaClassNames = new ArrayList<>(newJavaPluginDefs.size());
        for (Map.Entry<Integer, Map<String, Object>> entry : newJavaPluginDefs.entrySet()) {
            String className = getClassName(entry.getValue());
            newJavaClassNames.add(className);
        }

        //已经检查过的类名
        Set<String> checkedClassNames = new HashSet<>(newJavaClassNames.size());

        //从后向前检查新插件
        for (int i = newJavaClassNames.size() - 1; i >= 0; i--) {
            // Going backwards and marking each class as checked means each pair of new classes is
            // compared once. For example, with new A at 1 and B at 3 where B extends A, B is
            // visited first and gets ASSIGNABLE_FROM with otherIndex 1; A then skips B.
            String className = newJavaClassNames.get(i);
            checkedClassNames.add(className);

            // Null for a blank or unloadable class name, and such a plugin is not compared.
            Class<?> fromCls = pluginClasses.get(className);
            if (fromCls != null) {
                for (Map.Entry<String, Class<?>> clsEntry : pluginClasses.entrySet()) {
                    //跳过已检查过的类
                    if (!checkedClassNames.contains(clsEntry.getKey())) {
                        Class<?> otherCls = clsEntry.getValue();
                        //父类检查子类
                        if (otherCls.isAssignableFrom(fromCls)) {
                            // The position is looked up by Class.getName, so it is the first
                            // position at which that name was recorded.
                            Integer pluginIndex = classNames.get(fromCls.getName());
                            Integer otherIndex = classNames.get(otherCls.getName());
                            CheckResult result = new CheckResult(pluginIndex, className,
                                    CheckResult.ERRCODE_ASSIGNABLE_FROM, otherIndex);
                            results.add(result);
                        } else if (fromCls.isAssignableFrom(otherCls)) {
                            //子类检查父类
                            Integer pluginIndex = classNames.get(fromCls.getName());
                            Integer otherIndex = classNames.get(otherCls.getName());
                            CheckResult result = new CheckResult(pluginIndex, className,
                                    CheckResult.ERRCODE_ASSIGNABLE_TO, otherIndex);
                            results.add(result);
                        }
                    }
                }
            }
        }

        //剔除不可兼容的插件
        for (CheckResult checkResult : results) {
            // Plugins with a type-relation conflict are removed so they are not reported a second
            // time by the standard tree check.
            newJavaPluginDefs.remove(checkResult.getIndex());
        }
        //检查标准列表单据插件
        results.addAll(checkStandardTreeListPlugin(newJavaPluginDefs, classNames, pluginClasses));
        return results;
    }

    /**
     * 检查StandardTreeListPlugin的多个子类插件
     */
    private static List<CheckResult> checkStandardTreeListPlugin(Map<Integer, Map<String, Object>> newJavaPluginDefs,
                                                                 Map<String, Integer> classNames,
                                                                 Map<String, Class<?>> pluginClasses) {
        List<CheckResult> results = new ArrayList<>(2);
        if (newJavaPluginDefs.isEmpty()) {
            return results;
        }
        Class<?> standardTreePlugin = getClassType(PLUGIN_STANDARDTREE);
        if (standardTreePlugin == null) {
            //不存在时跳过检查
            return results;
        }
        //获取所有的子类
        Set<String> allChildren = new HashSet<>(2);
        // isAssignableFrom is true for the class itself, so a plugin that is exactly
        // StandardTreeListPlugin also counts here.
        for (Map.Entry<String, Class<?>> entry : pluginClasses.entrySet()) {
            Class<?> plugin = entry.getValue();
            if (standardTreePlugin.isAssignableFrom(plugin)) {
                allChildren.add(entry.getKey());
            }
        }
        //至少2个子类才需要检查
        if (allChildren.size() <= 1) {
            return results;
        }

        //提取新增插件中的子类
        List<String> newChildren = new ArrayList<>(allChildren.size());
        // Only new plugins that passed the earlier checks are collected, in position order.
        for (Map.Entry<Integer, Map<String, Object>> entry : newJavaPluginDefs.entrySet()) {
            String className = getClassName(entry.getValue());
            if (allChildren.contains(className)) {
                newChildren.add(className);
            }
        }
        //新增插件中没有子类时不用检查
        if (newChildren.isEmpty()) {
            return results;
        }

        //从存量插件中提取定义位置最靠前的子类,全部子类为新增子类时取第一个新增子类
        Integer otherIndex = null;
        // Example: with only new children at 2 and 4, the child at 2 becomes the target and only
        // the child at 4 is reported.
        if (newChildren.size() == allChildren.size()) {
            //取第一个作为目标
            otherIndex = classNames.get(newChildren.get(0));
            newChildren.remove(0);
        } else {
            // Example: with child X at 0 outside the remaining new list and new children at 2 and
            // 4, otherIndex is 0 and both 2 and 4 are reported.
            Set<String> set = new HashSet<>(newChildren);
            for (String className : allChildren) {
                if (!set.contains(className)) {
                    Integer index = classNames.get(className);
                    if (index != null && (otherIndex == null || otherIndex > index)) {
                        otherIndex = index;
                    }
                }
            }
        }

        //将剩余的新增插件加入错误列表
        for (String className : newChildren) {
            // Each report points to the single otherIndex chosen above.
            Integer pluginIndex = classNames.get(className);
            CheckResult result = new CheckResult(pluginIndex, className,
                    CheckResult.ERRCODE_STANDARDTREE_DUP, otherIndex);
            results.add(result);
        }

        return results;
    }

    /**
     * 校验重复类名
     *
     * @param allJavaClassNames 所有的java插件列表
     * @param newJavaClassNames 调整过的有效的java插件列表
     * @param classNames        插件类名的缓存列表，key=类名,value=插件定义的位置
     */
    private static List<CheckResult> checkDupClassName(Map<Integer, Map<String, Object>> allJavaClassNames,
                                                       Map<Integer, Map<String, Object>> newJavaClassNames,
                                                       Map<String, Integer> classNames) {
        List<CheckResult> results = new ArrayList<>(2);
        // With no new plugins the method returns before filling classNames, and the later checks
        // then return empty results.
        if (newJavaClassNames.isEmpty()) {
            return results;
        }
        // First pass records inherited class names, so a new plugin that repeats an inherited name
        // is always the one reported.
        for (Map.Entry<Integer, Map<String, Object>> entry : allJavaClassNames.entrySet()) {
            Integer pluginIndex = entry.getKey();
            if (!newJavaClassNames.containsKey(pluginIndex)) {
                String className = getClassName(entry.getValue());
                // Blank names are never recorded, and the first position wins when a name repeats.
                if (StringUtils.isNotBlank(className) && !classNames.containsKey(className)) {
                    classNames.put(className, pluginIndex);
                }

            }
        }
        for (Map.Entry<Integer, Map<String, Object>> entry : newJavaClassNames.entrySet()) {
            Integer pluginIndex = entry.getKey();
            String className = getClassName(entry.getValue());

            if (StringUtils.isNotBlank(className)) {
                // Example: inherited Foo at 0 and new Foo at 2 gives CLASSNAME_DUP at index 2 with
                // otherIndex 0; a second new Foo at 5 also points to 0.
                if (classNames.containsKey(className)) {
                    CheckResult result = new CheckResult(pluginIndex, className,
                            CheckResult.ERRCODE_CLASSNAME_DUP, classNames.get(className));
                    results.add(result);
                } else {
                    classNames.put(className, pluginIndex);
                }

            }
        }
        return results;
    }

    private static String getClassName(Map<String, Object> plugin) {
        // The name is trimmed, so names that differ only in surrounding spaces count as
        // duplicates; null is returned unchanged.
        String className = (String) plugin.get("ClassName");
        if (className == null) {
            return className;
        }
        return className.trim();
    }

    private static Map<String, Class<?>> createPluginClassType(Set<String> classNames) {
        Map<String, Class<?>> plugClasses = new HashMap<>(classNames.size());
        for (String className : classNames) {
            Class<?> cls = getClassType(className);
            // A failed load means the plugin is left out of both type checks.
            if (cls != null) {
                //能加载到类型的插件才纳入检查
                plugClasses.put(className, cls);
            }
        }
        return plugClasses;
    }

    private static Class<?> getClassType(String className) {
        try {
            // Any RuntimeException from the lookup yields null instead of propagating.
            return TypesContainer.getOrRegister(className);
        } catch (RuntimeException e) {
            return null;
        }
    }

}
