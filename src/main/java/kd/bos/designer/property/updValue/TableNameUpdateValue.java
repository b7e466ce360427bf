/*
 * Checks a table name entered in the form designer and, when a check fails, shows the reason as a
 * tip on the form view. The property value itself is never changed, because null is always
 * returned. The checks run in three stages and stop at the first message: the developer naming
 * prefix, duplicate names among the entities of the current metadata, then database lookups for
 * other metadata bound to the same physical table or an existing table of that name. The second
 * and third stages read the inherited context field, a List whose element 1 holds per-entity maps
 * and whose element 0 holds root entity maps.
 */
package kd.bos.designer.property.updValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TableNameUpdateValue extends AbstractPropertyUpdValue {

    /** 国际化资源所属插件 */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    
    @SuppressWarnings("unchecked")
    @Override
    public Object updatePropsValue(Object value, IFormView formView) {
        // A message is shown only when it is non-blank and a view is present; with a null view the
        // warning is dropped.
        String msg = checkTableRef(value);
        if(StringUtils.isNotBlank(msg) && formView != null)
            formView.showTipNotification(msg);
        // Returning null whatever the check found means this only warns; it never blocks or
        // rewrites the entered value.
        return null;
    }
    
    protected String checkTableRef(Object value) {
        // Non-string values, null included, pass without a message.
        if(!(value instanceof String))
            return null;
        String tableName = (String)value;
        // A blank name or the literal t_isv_xxx, compared case-insensitively, skips every check,
        // including the prefix rule.
        if(StringUtils.isBlank(value) || "t_isv_xxx".equalsIgnoreCase(tableName))
            return null;
        //检查isv标准
        String checkTableResult = checkTableName(tableName);
        // The prefix rule runs first, and its message wins over any duplicate or database
        // conflict.
        if (checkTableResult != null) {
            return checkTableResult;
        }
        // Without a non-empty List context, only the prefix rule applies.
        if(context == null || !(context instanceof List) || ((List)context).isEmpty())
            return null;
        // Element 1 is checked before element 0, so duplicates within the current metadata are
        // reported without touching the database.
        if(((List)context).size() >= 2 && ((List)context).get(1) instanceof List) {
            List<Map<String, Object>> entityMeta = (List<Map<String, Object>>)((List)context).get(1);
            String msg = checkCurrentEntity(entityMeta, tableName);
            if(msg != null)
                return msg;
        }
        if(((List)context).size() >= 1 && ((List)context).get(0) instanceof List) {
            // 根据meta目录中的结果进行校验
            List<Map<String, Object>> entityRootMeta = (List<Map<String, Object>>)((List)context).get(0);
            // Only the first root map is read. Its Id, Key and dbRoute feed the database stage,
            // and a null map yields empty strings, so the Id test below skips the lookup.
            if(entityRootMeta == null || entityRootMeta.isEmpty())
                return null;
            Map<String, Object> entityRoot = entityRootMeta.get(0);
            // 获取id本身的单据
            String id = entityRoot == null ? "" : (String)entityRoot.get("Id");
            String key = entityRoot == null ? "" : (String)entityRoot.get("Key");
            String dbRoute = entityRoot == null ? "" : (String)entityRoot.get("dbRoute");
            if(StringUtils.isNotBlank(id)) {
                // The stored form record supplies masterid and inheritpath; if no record is found,
                // the database stage is skipped and null is returned.
                DynamicObject[] objs = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,masterid,inheritpath", new QFilter[] { new QFilter("id", "=", id) });
                if (objs != null && objs.length > 0 && objs[0] != null) {
                    DynamicObject meta = objs[0];
                    String masterId = meta.getString("masterid");
                    // 获取根单据继承路径属性
                    String inheritPath = meta.getString("inheritpath");
                    // Key is passed as the number, so the current form is excluded from its own
                    // conflict query.
                    String msg = checkTableRef(tableName, key, masterId, inheritPath, dbRoute);
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * 检查表名规范
     * @param value 当前表名
     * @return 合法情况为null,其他情况给错误提示
     */
    private String checkTableName(String value){
        
        // 表前缀
        String tablePrefixCheck = "";
        String isv = ISVService.getISVInfo().getId();

        //isv标准或者检查开关
        if (StringUtils.isNotBlank(isv) && ISVService.hasStandardRule(isv)){
            return null;
        }
        
        // The public parameter switch can turn the prefix rule off.
        if (!isNeedCheckIsv()){
            return null;
        }
        
        //isv标准为开头数字
        if (startWithNumber(isv)){
            return null;
        }
        
        // For developer id abc the required prefix is tk_abc_, so tk_ABC_demo passes because case
        // is ignored, while t_demo fails.
        tablePrefixCheck = "tk_" + isv + "_";
        if (!StringUtils.startsWithIgnoreCase(value, tablePrefixCheck)) {
            String msgLocale = ResManager.loadKDString(
                    "表名“%1$s”不符合规范：“%2$s”，请修改。表名规范：tk_{开发商标识}_{系统标识+名称}。示例：tk_%3$s_demo_bill。",
                    "TableNameUpdateValue_3", BOS_DESIGNER_PLUGIN, new Object[] {});
            // The resource text uses positional placeholders %1$s to %3$s, filled with the table
            // name, the expected prefix and the developer id; for id abc the sample becomes
            // tk_abc_demo_bill.
            return String.format(msgLocale, value, tablePrefixCheck, isv);
        }
        return null;
    }
    
    private boolean isNeedCheckIsv(){
        // Checking is on by default: a missing or empty parameter cache, or a missing
        // designer_isv_check entry, returns true.
        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if(null == cache || cache.isEmpty()){
            return true;
        }
        Object needIsvCheck = cache.get("designer_isv_check");
        if(null == needIsvCheck){
            return true;
        }
        
        // A present entry is unboxed as a Boolean and alone decides the result.
        return (boolean)needIsvCheck;
    }
    
    private boolean startWithNumber(String isvCode){
        if(StringUtils.isBlank(isvCode)){
            return false;
        }
        
        // Leading whitespace is trimmed before testing, so " 1abc" counts as starting with a
        // digit.
        char first = isvCode.trim().charAt(0);
        
        return first >= '0' && first<= '9';
        
    }

    /**
     * 当前元数据中是否有表名与所要更新的表名相同
     * @param entityMeta 当前元数据中实体基本信息
     * @param tableName 当前要修改的表名
     * @return 是否合法，合法情况为 null
     */
    private String checkCurrentEntity(List<Map<String, Object>> entityMeta, String tableName) {
        if (StringUtils.isBlank(tableName)) {
            return null;
        }
        // Matching is case-insensitive against each entity's TableName; entries whose TableName is
        // null never match.
        List<Map<String, Object>> repeatList = new ArrayList<>(10);
        if (entityMeta != null && !entityMeta.isEmpty()) {
            for (Map<String, Object> entityItem : entityMeta) {
                String table = (String)entityItem.get("TableName");
                if (tableName.equalsIgnoreCase(table)) {  // 表名重复
                    repeatList.add(entityItem);
                }
            }
        }
        if (!repeatList.isEmpty()) {
            // A single match yields no message; only two or more entities sharing the name are
            // reported.
            if (repeatList.size() > 1) {
                StringBuilder entityMsg = new StringBuilder();
                for (Map<String, Object> entityItem : repeatList) {
                    if(entityItem != null) {
                        String key = entityItem.get("Key") == null? "" :(String) entityItem.get("Key");
                        String name = entityItem.get("Name") == null? "" :(String) entityItem.get("Name");
                        // Each duplicate is rendered as Name“Key” followed by the separator 、, so
                        // entities A/k1 and B/k2 give A“k1”、B“k2”、 before trimming.
                        entityMsg.append(name).append("“").append(key).append("”").append("、");
                    }
                }
                String entityMsgStr = entityMsg.toString();
                if(entityMsgStr.length() > 0) {
                    // Drops the trailing separator, which is one character long.
                    entityMsgStr = entityMsg.substring(0, entityMsg.length() - 1);
                }
                return String.format(
                        ResManager.loadKDString("当前元数据内%s表名重复。", "TableNameUpdateValue_2",
                                BOS_DESIGNER_PLUGIN, new Object[] {}), entityMsgStr);
            }
        }
        return null;
    }
    
    /**
     * 验证当前表名是否已被使用
     * @param tableName 当前设计器设置的表名 
     * @param number 当前设计器中元数据number
     * @param masterId 主实体id
     * @param inheritPath 继承路径
     * @param dbRoute 数据库路由
     * @return 未被使用时为null,其他情况给错误提示
     */
    private String checkTableRef(String tableName, String number, String masterId, String inheritPath, String dbRoute) {
        if(StringUtils.isBlank(tableName)) {
            return null;
        }
        // Looks up the table already bound to this form by its number. Missing info leaves the
        // name empty, so the existence check below still runs.
        Map<String, Object> mainEntityInfo = getMainEntityInfo(number);
        String bindTableName = mainEntityInfo == null? "" : (String)mainEntityInfo.get("tableName");
        if(bindTableName == null) {
            bindTableName = "";
        }
        List<String> excludeNumbList = new ArrayList<>(10);
        // 获取父number数组
        List<String> parentNums = getParentNums(masterId, inheritPath);
        if(parentNums != null) {
            excludeNumbList.addAll(parentNums);
        }
        // 加上当前number
        if(StringUtils.isNotBlank(number)) {
            excludeNumbList.add(number);
        }
        // 过滤掉主实体信息上三者本身的实体信息
        StringBuilder sqlBuild = new StringBuilder("select a.fid,b.fname,b.flocaleid from t_meta_mainentityinfo a join t_meta_mainentityinfo_l b on a.fid = b.fid where a.ftablename = ? ");
        List<Object> sqlParams = new ArrayList<>(excludeNumbList.size() + 1);
        sqlParams.add(tableName);
        // Parameter order must match the placeholders: the table name first, then one entry per
        // excluded number.
        sqlParams.addAll(excludeNumbList);
        if(excludeNumbList != null && !excludeNumbList.isEmpty()) {
            sqlBuild.append(" and a.fid not in (");
            StringBuilder paramBuild = new StringBuilder();
            // Adds one ? per excluded entry; three entries give " and a.fid not in (?,?,?) ".
            for(int i=0;i < excludeNumbList.size(); i++) {
                paramBuild.append("?,");
            }
            String paramStr = paramBuild.toString();
            if(paramStr.length() > 0) {
                paramStr = paramStr.substring(0,paramStr.length() - 1);
            }
            sqlBuild.append(paramStr).append(") ");
        }
        // Rows come one per locale, so rows with the same fid are merged into one LocaleString
        // keyed by locale id. A form named in two languages therefore yields a single map entry.
        ResultSetHandler<Map<String, LocaleString>> callBackHanlder = rs -> {
            Map<String, LocaleString> resultMap = new HashMap<String, LocaleString>(16);
            try {
                while (rs.next()) {
                    String formId = rs.getString(1);
                    String formName = rs.getString(2);
                    String localeId  = rs.getString(3);
                    LocaleString nameLocale = new LocaleString();
                    if(resultMap.get(formId) != null) {
                        nameLocale = resultMap.get(formId);
                    }
                    nameLocale.put(localeId, formName);
                    resultMap.put(formId, nameLocale);
                }
            }catch(SQLException e) {
                // The SQLException is wrapped in a KDException that carries the SQL error code and
                // the driver message.
                throw new KDException(e, BosErrorCode.sQL, new Object[] { e.getMessage() });
            }
            return resultMap;
        };
        // Runs against the metadata route, not the form's own dbRoute.
        Map<String, LocaleString> map = DB.query(DBRoute.meta, sqlBuild.toString(), sqlParams.toArray(), callBackHanlder);
        if(!map.isEmpty()) {
            StringBuilder entityMsg = new StringBuilder();
            for(Entry<String, LocaleString> entry : map.entrySet()) {
                if(entry.getValue() != null) {
                    // Each bound form is listed by getLocaleValue() as “name”, and the entries are
                    // joined by 、.
                    String name = entry.getValue().getLocaleValue();
                    entityMsg.append("“").append(name).append("”").append("、");
                }
            }
            String entityMsgStr = entityMsg.toString();
            if(entityMsgStr.length() > 0) {
                entityMsgStr = entityMsg.substring(0, entityMsg.length()-1);
            }
            return String.format(ResManager.loadKDString("当前物理表已绑定元数据%s。", "TableNameUpdateValue_0", BOS_DESIGNER_PLUGIN, new Object[] {}), entityMsgStr);
        }else {
            // 判断表是否存在，给提示，使用旧表请重新指定表实体
            boolean tableExist;
            // Existence is checked only when a route is known and the name differs from the table
            // already bound to this form, so keeping the current table never warns.
            if(StringUtils.isNotBlank(dbRoute) && !tableName.equalsIgnoreCase(bindTableName)) {
                // Uses the form's own dbRoute, unlike the metadata queries above.
                tableExist = DB.exitsTable(new DBRoute(dbRoute), tableName);
                if(tableExist) {
                    return ResManager.loadKDString("当前物理表已存在，请确认是否使用现有表，如需创建表，请重新指定表名。",
                            "TableNameUpdateValue_1", BOS_DESIGNER_PLUGIN, new Object[] {});
                }
            }
        }
        return null;
    }


    private List<String> getParentNums(String masterId, String inheritPath) {
        // Ids are collected with masterId first, then each non-blank entry of the comma-separated
        // inheritPath, trimmed; master m1 with path "p1, p2" gives [m1, p1, p2].
        List<String> parentIds = new ArrayList<>(10);
        if(StringUtils.isNotBlank(masterId)) {
            parentIds.add(masterId);
        }
        if(StringUtils.isNotBlank(inheritPath)) {
            String[] superMetas = inheritPath.split(",");
            for(String meta : superMetas) {
                if(StringUtils.isNotBlank(meta))
                    parentIds.add(meta.trim());
            }
        }
        // Returning early avoids building an IN clause with no values.
        if(parentIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // appendIn adds an FId IN (...) condition over the collected ids, mapping each design
        // record to its FNumber.
        sqlBuilder.append("select FNumber from T_META_FORMDESIGN where", new Object[0])
                .appendIn("FId", parentIds.toArray());
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> numbList = new ArrayList<>(10);
                while (rs.next()) {
                    String num = rs.getString(1);
                    // Blank numbers are dropped so they never enter the exclusion list.
                    if(StringUtils.isNotBlank(num)) {
                        numbList.add(num);
                    }
                }
                return numbList;
            }
        };
        return DB.query(DBRoute.meta, sqlBuilder, action);
    }

    private Map<String, Object> getMainEntityInfo(String number) {
        if(StringUtils.isBlank(number)) {
            // A blank number yields an empty map, which the caller reads as no bound table.
            return new HashMap<>(1);
        }
        // The number is matched against fid, the same column the conflict query excludes on.
        String sql = "select fid,fistemplate,ftablename from t_meta_mainentityinfo where fid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FID",12,number);
        ResultSetHandler<Map<String, Object>> action = new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> mainEntityInfo = new HashMap<>(1);
                // At most the first row is read; with no row the map stays empty.
                if (rs.next()) {
                    String num = rs.getString(1);
                    String isTemplate = rs.getString(2);
                    String tableName = rs.getString(3);
                    // The number key holds fid; isTemplate is stored, but the caller reads only
                    // tableName.
                    mainEntityInfo.put("number", num);
                    mainEntityInfo.put("isTemplate", isTemplate);
                    mainEntityInfo.put("tableName", tableName);
                }
                return mainEntityInfo;
            }
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }
}
