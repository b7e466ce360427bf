// Stand-in of the remote design collaboration service (DCS): a small working replacement that keeps git accounts,
// logins, projects, the repository's metadata entries and their check-outs in memory, and reads and writes the local
// data centre (business store, metadata store, embedded database) as the service's check-in and pull do.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;

public class DcsServer {
    private static boolean enabled;
    /** account → {password, gitEmail, dcsName} */
    private static final Map<String, Map<String, Object>> ACCOUNTS = new LinkedHashMap<>();
    /** platform user id → {account, gitEmail, dcsName, saved} */
    private static final Map<String, Map<String, Object>> LOGINS = new LinkedHashMap<>();
    /** projectNumber → {projectNumber, projectName, gitRepository, isv, clouds, members} */
    private static final Map<String, Map<String, Object>> PROJECTS = new LinkedHashMap<>();
    /** "metaType:number" → {metaType, number, projectNumber, id, name, cloudNumber, cloudName, appNumber, appName,
     * content, version, syncedVersion, history} */
    private static final Map<String, Map<String, Object>> ENTRIES = new LinkedHashMap<>();
    /** "metaType:number" → {gitEmail, dcsName, baseVersion, time} */
    private static final Map<String, Map<String, Object>> CHECKOUTS = new LinkedHashMap<>();

    public static void reset() {
        enabled = false;
        ACCOUNTS.clear();
        LOGINS.clear();
        PROJECTS.clear();
        ENTRIES.clear();
        CHECKOUTS.clear();
    }

    /** Sets the service up: {enabled, accounts: {account: {password, gitEmail, dcsName}}, logins: {userId: account},
     * projects: [...], entries: [...], checkouts: [...]} (README "DCS seed"). */
    @SuppressWarnings("unchecked")
    public static void setup(Map<String, Object> seed) {
        if (seed.get("enabled") != null) {
            enabled = Boolean.TRUE.equals(seed.get("enabled"));
        }
        Map<String, Object> accounts = (Map<String, Object>) seed.getOrDefault("accounts", Collections.emptyMap());
        for (Map.Entry<String, Object> e : accounts.entrySet()) {
            ACCOUNTS.put(e.getKey(), new LinkedHashMap<>((Map<String, Object>) e.getValue()));
        }
        Map<String, Object> logins = (Map<String, Object>) seed.getOrDefault("logins", Collections.emptyMap());
        for (Map.Entry<String, Object> e : logins.entrySet()) {
            Map<String, Object> account = ACCOUNTS.get(String.valueOf(e.getValue()));
            LOGINS.put(e.getKey(), map("account", e.getValue(), "gitEmail", account.get("gitEmail"), "dcsName",
                account.get("dcsName"), "saved", Boolean.TRUE));
        }
        for (Object o : (List<Object>) seed.getOrDefault("projects", Collections.emptyList())) {
            Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) o);
            p.putIfAbsent("clouds", new ArrayList<>());
            p.putIfAbsent("members", new ArrayList<>());
            PROJECTS.put((String) p.get("projectNumber"), p);
        }
        for (Object o : (List<Object>) seed.getOrDefault("entries", Collections.emptyList())) {
            Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
            if (e.get("content") instanceof List) {
                List<DeployFile> files = new ArrayList<>();
                for (Object f : (List<Object>) e.get("content")) {
                    Map<String, Object> fm = (Map<String, Object>) f;
                    Object c = fm.get("fileContent");
                    files.add(new DeployFile((String) fm.get("fileName"), c instanceof String ? (String) c : SerializationUtils.toJsonString(c)));
                }
                e.put("content", SerializationUtils.toJsonString(files));
            }
            if ("cloud".equals(e.get("metaType"))) {
                e.put("cloudNumber", e.get("number"));
                e.putIfAbsent("cloudName", e.get("name"));
            } else if ("app".equals(e.get("metaType"))) {
                e.put("appNumber", e.get("number"));
                e.putIfAbsent("appName", e.get("name"));
            }
            e.putIfAbsent("version", 1L);
            e.put("version", ((Number) e.get("version")).longValue());
            e.put("syncedVersion", e.get("syncedVersion") == null ? e.get("version") : ((Number) e.get("syncedVersion")).longValue());
            e.putIfAbsent("history", new ArrayList<>());
            if (e.get("projectNumber") == null) {
                Map<String, Object> p = project((String) e.get("cloudNumber"));
                e.put("projectNumber", p == null ? null : p.get("projectNumber"));
            }
            ENTRIES.put(key((String) e.get("metaType"), (String) e.get("number")), e);
        }
        for (Map<String, Object> e : ENTRIES.values()) {
            Map<String, Object> cloud = entry("cloud", (String) e.get("cloudNumber"));
            Map<String, Object> app = entry("app", (String) e.get("appNumber"));
            e.putIfAbsent("name", e.get("number"));
            e.putIfAbsent("cloudName", cloud == null ? e.get("cloudNumber") : cloud.get("name"));
            e.putIfAbsent("appName", app == null ? e.get("appNumber") : app.get("name"));
        }
        for (Object o : (List<Object>) seed.getOrDefault("checkouts", Collections.emptyList())) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
            String key = key((String) c.remove("metaType"), (String) c.remove("number"));
            Map<String, Object> entry = ENTRIES.get(key);
            c.putIfAbsent("baseVersion", entry == null ? 0L : entry.get("version"));
            for (Map<String, Object> a : ACCOUNTS.values()) {
                if (eq(a.get("gitEmail"), c.get("gitEmail"))) {
                    c.putIfAbsent("dcsName", a.get("dcsName"));
                }
            }
            CHECKOUTS.put(key, c);
        }
    }

    /** Whether a run set the service up or used it. */
    public static boolean isUsed() {
        return enabled || !ACCOUNTS.isEmpty() || !LOGINS.isEmpty() || !PROJECTS.isEmpty() || !ENTRIES.isEmpty();
    }

    /** The service's state, for a run's output: logins, repository entries (file names, not contents), check-outs. */
    public static Map<String, Object> snapshot() {
        List<Object> entries = new ArrayList<>();
        for (Map<String, Object> e : ENTRIES.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[] {"metaType", "number", "projectNumber", "id", "name", "cloudNumber", "cloudName",
                "appNumber", "appName", "version", "syncedVersion"}) {
                m.put(k, e.get(k));
            }
            List<String> files = new ArrayList<>();
            for (DeployFile f : files(e)) {
                files.add(f.getFileName());
            }
            m.put("files", files);
            m.put("history", e.get("history"));
            entries.add(m);
        }
        return map("enabled", enabled, "logins", LOGINS, "entries", entries, "checkouts", CHECKOUTS);
    }

    /** The repository entries that a project manages, as the service's own pages list them. */
    public static List<Map<String, Object>> entries(String projectNumber) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> e : ENTRIES.values()) {
            if (projectNumber == null || projectNumber.isEmpty() || projectNumber.equals(e.get("projectNumber"))) {
                list.add(new LinkedHashMap<>(e));
            }
        }
        return list;
    }

    /** Runs one API with its positional arguments, as DcsServiceExtPluginDefaultImpl passes them. */
    public static CustomApiResult call(String apiName, Object... args) {
        switch (apiName) {
            case "enableDcsMode":
                return CustomApiResult.success(enabled);
            case "getDcsUserInfo":
                return login() == null ? CustomApiResult.fail("401", null) : CustomApiResult.success(userInfo(login()));
            case "loginDcsByGit":
                return loginByGit(arg(args, 0), arg(args, 1), Boolean.TRUE.equals(args[2]));
            case "getLinkProjectInfo":
                return CustomApiResult.success(projectInfos(PROJECTS.values()));
            case "getProjectListByCloudAppNumber":
                return CustomApiResult.success(projectInfos(projects("cloud".equals(arg(args, 1)) ? arg(args, 0) : arg(args, 2))));
            case "checkMetaNumber":
                return checkMetaNumber(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), Boolean.TRUE.equals(args[5]));
            case "checkModifyNumber":
                return entry(arg(args, 1), arg(args, 0)) != null ? CustomApiResult.fail("407", null) : CustomApiResult.success(true);
            case "modifyNumber":
                return modifyNumber(arg(args, 0), arg(args, 1), arg(args, 2));
            case "checkMetaExistGit":
                return CustomApiResult.success(entry(arg(args, 1), arg(args, 0)) != null);
            case "getMetaXml":
                return entry(arg(args, 1), arg(args, 0)) == null ? CustomApiResult.fail("404", null)
                    : CustomApiResult.success(entry(arg(args, 1), arg(args, 0)).get("content"));
            case "checkMetaVersion":
                return entry(arg(args, 1), arg(args, 0)) == null ? CustomApiResult.fail("404", null)
                    : CustomApiResult.success(entry(arg(args, 1), arg(args, 0)).get("version"));
            case "checkOutUserInfo":
                return checkOutUserInfo(arg(args, 0), arg(args, 1));
            case "checkOutMeta":
                return checkOut(arg(args, 0), arg(args, 1));
            case "checkInMeta":
                return checkIn(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5),
                    Boolean.TRUE.equals(args[6]));
            case "pullMetaDataFromGit":
                return login() == null ? CustomApiResult.fail("401", null) : pull(arg(args, 0), arg(args, 1));
            default:
                return CustomApiResult.fail("405", "no api " + apiName);
        }
    }

    private static String arg(Object[] args, int i) {
        return i < args.length && args[i] != null ? args[i].toString() : null;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static String key(String metaType, String number) {
        return metaType + ":" + number;
    }

    private static Map<String, Object> entry(String metaType, String number) {
        return ENTRIES.get(key(metaType, number));
    }

    private static Map<String, Object> login() {
        return LOGINS.get(String.valueOf(RequestContext.get().getCurrUserId()));
    }

    private static Map<String, Object> userInfo(Map<String, Object> login) {
        return map("gitEmail", login.get("gitEmail"), "dcsName", login.get("dcsName"), "account", login.get("account"));
    }

    private static CustomApiResult loginByGit(String account, String password, boolean isSave) {
        Map<String, Object> a = account == null ? null : ACCOUNTS.get(account);
        if (a == null || !String.valueOf(a.get("password")).equals(password)) {
            return CustomApiResult.fail("401", "account or password is wrong");
        }
        Map<String, Object> login = map("account", account, "gitEmail", a.get("gitEmail"), "dcsName", a.get("dcsName"), "saved", isSave);
        LOGINS.put(String.valueOf(RequestContext.get().getCurrUserId()), login);
        return CustomApiResult.success(userInfo(login));
    }

    // ----- projects -----

    /** The projects that manage a cloud: those listing its number, and those listing no cloud. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> projects(String cloudNumber) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : PROJECTS.values()) {
            Collection<Object> clouds = (Collection<Object>) p.get("clouds");
            if (clouds.isEmpty() || clouds.contains(cloudNumber)) {
                list.add(p);
            }
        }
        return list;
    }

    private static Map<String, Object> project(String cloudNumber) {
        List<Map<String, Object>> list = projects(cloudNumber);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 501 when no project manages the cloud, 403 when the login is not among the project's members; else null. */
    @SuppressWarnings("unchecked")
    private static CustomApiResult denied(String cloudNumber) {
        Map<String, Object> p = project(cloudNumber);
        if (p == null) {
            return CustomApiResult.fail("501", null);
        }
        Collection<Object> members = (Collection<Object>) p.get("members");
        Map<String, Object> login = login();
        if (!members.isEmpty() && (login == null || !members.contains(login.get("gitEmail")))) {
            return CustomApiResult.fail("403", null);
        }
        return null;
    }

    private static List<Map<String, Object>> projectInfos(Collection<Map<String, Object>> projects) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : projects) {
            boolean needUpdate = false;
            for (Map<String, Object> e : ENTRIES.values()) {
                needUpdate |= p.get("projectNumber").equals(e.get("projectNumber"))
                    && (Long) e.get("version") > (Long) e.get("syncedVersion");
            }
            list.add(map("projectNumber", p.get("projectNumber"), "projectName", p.get("projectName"), "gitRepository",
                p.get("gitRepository"), "isv", p.get("isv"), "needUpdate", needUpdate));
        }
        return list;
    }

    // ----- numbers -----

    private static CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber,
            String appNumber, boolean isNew) {
        Map<String, Object> e = entry(metaType, number);
        if (e == null) {
            return CustomApiResult.success(true);
        }
        Object id = e.get("id");
        boolean samePlace = "cloud".equals(metaType) || eq(e.get("cloudNumber"), cloudNumber)
            && ("app".equals(metaType) || eq(e.get("appNumber"), appNumber));
        boolean same = !isNew && (!blank(bizId) ? bizId.equals(id) : blank(id) && samePlace);
        if (same) {
            return CustomApiResult.success(true);
        }
        Map<String, Object> p = PROJECTS.get(e.get("projectNumber"));
        CustomApiResult r = CustomApiResult.fail("407", null);
        r.setData(map("projectName", p == null ? e.get("projectNumber") : p.get("projectName"),
            "cloudName", e.get("cloudName"), "cloudNumber", e.get("cloudNumber"),
            "appName", e.get("appName"), "appNumber", e.get("appNumber"),
            "metaName", e.get("name"), "metaNumber", e.get("number")));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType) {
        Map<String, Object> login = login();
        if (login == null) {
            return CustomApiResult.fail("401", null);
        }
        if (entry(metaType, newNumber) != null) {
            return CustomApiResult.fail("407", null);
        }
        Map<String, Object> e = ENTRIES.remove(key(metaType, oldNumber));
        if (e == null) {
            return CustomApiResult.success(true);
        }
        e.put("number", newNumber);
        String field = "cloud".equals(metaType) ? "cloudNumber" : "app".equals(metaType) ? "appNumber" : null;
        if (field != null) {
            e.put(field, newNumber);
            for (Map<String, Object> child : ENTRIES.values()) {
                if (oldNumber.equals(child.get(field))) {
                    child.put(field, newNumber);
                }
            }
        }
        long version = (Long) e.get("version") + 1;
        e.put("version", version);
        e.put("syncedVersion", version);
        ((List<Object>) e.get("history")).add(map("version", version, "gitEmail", login.get("gitEmail"),
            "description", "rename " + oldNumber + " to " + newNumber, "time", new Date()));
        ENTRIES.put(key(metaType, newNumber), e);
        Map<String, Object> checkOut = CHECKOUTS.remove(key(metaType, oldNumber));
        if (checkOut != null) {
            CHECKOUTS.put(key(metaType, newNumber), checkOut);
        }
        return CustomApiResult.success(true);
    }

    // ----- check-out and check-in -----

    private static CustomApiResult checkOutUserInfo(String number, String metaType) {
        Map<String, Object> e = entry(metaType, number);
        if (e == null) {
            return CustomApiResult.success(null);
        }
        CustomApiResult denied = denied((String) e.get("cloudNumber"));
        if (denied != null) {
            return denied;
        }
        Map<String, Object> c = CHECKOUTS.get(key(metaType, number));
        return CustomApiResult.success(c == null ? null : map("gitEmail", c.get("gitEmail"), "dcsName", c.get("dcsName")));
    }

    private static CustomApiResult checkOut(String number, String metaType) {
        Map<String, Object> login = login();
        if (login == null) {
            return CustomApiResult.fail("401", null);
        }
        Map<String, Object> e = entry(metaType, number);
        if (e == null) {
            return CustomApiResult.fail("404", null);
        }
        CustomApiResult denied = denied((String) e.get("cloudNumber"));
        if (denied != null) {
            return denied;
        }
        Map<String, Object> c = CHECKOUTS.get(key(metaType, number));
        if (c != null && !eq(c.get("gitEmail"), login.get("gitEmail"))) {
            return CustomApiResult.fail("303", "checked out by " + c.get("dcsName") + " (" + c.get("gitEmail") + ")");
        }
        if (c == null) {
            CHECKOUTS.put(key(metaType, number), map("gitEmail", login.get("gitEmail"), "dcsName", login.get("dcsName"),
                "baseVersion", e.get("version"), "time", new Date()));
        }
        return CustomApiResult.success(true);
    }

    @SuppressWarnings("unchecked")
    private static CustomApiResult checkIn(String metaXml, String number, String metaType, String cloudNumber,
            String appNumber, String description, boolean force) {
        Map<String, Object> login = login();
        if (login == null) {
            return CustomApiResult.fail("401", null);
        }
        Map<String, Object> e = entry(metaType, number);
        String cloud = "cloud".equals(metaType) ? number : e != null ? (String) e.get("cloudNumber") : cloudNumber;
        CustomApiResult denied = denied(cloud);
        if (denied != null) {
            return denied;
        }
        Map<String, Object> c = CHECKOUTS.get(key(metaType, number));
        boolean own = c != null && eq(c.get("gitEmail"), login.get("gitEmail"));
        if ("meta".equals(metaType) && c != null && !own) {
            return CustomApiResult.fail("303", "checked out by " + c.get("dcsName") + " (" + c.get("gitEmail") + ")");
        }
        if (!force && own && e != null && (Long) c.get("baseVersion") < (Long) e.get("version")) {
            return CustomApiResult.fail("302", null);
        }
        if (e == null) {
            e = map("metaType", metaType, "number", number, "projectNumber", project(cloud).get("projectNumber"),
                "cloudNumber", cloud, "appNumber", "app".equals(metaType) ? number : appNumber, "version", 0L,
                "history", new ArrayList<>());
            ENTRIES.put(key(metaType, number), e);
        }
        describe(e);
        long version = (Long) e.get("version") + 1;
        e.put("content", metaXml);
        e.put("version", version);
        e.put("syncedVersion", version);
        ((List<Object>) e.get("history")).add(map("version", version, "gitEmail", login.get("gitEmail"),
            "description", description, "time", new Date()));
        if (own) {
            CHECKOUTS.remove(key(metaType, number));
        }
        return CustomApiResult.success(version);
    }

    /** Takes the entry's id and names from the local data centre by number; missing names fall back to numbers. */
    private static void describe(Map<String, Object> e) {
        String metaType = (String) e.get("metaType");
        DynamicObject cloud = row("bos_devportal_bizcloud", (String) e.get("cloudNumber"));
        DynamicObject app = "cloud".equals(metaType) ? null : row("bos_devportal_bizapp", (String) e.get("appNumber"));
        e.put("cloudName", name(cloud, e.get("cloudNumber")));
        e.put("appName", "cloud".equals(metaType) ? null : name(app, e.get("appNumber")));
        if ("meta".equals(metaType)) {
            String id = Host.meta().idByNumber((String) e.get("number"));
            Map<String, Object> form = Host.meta().getForm(id);
            e.put("id", id);
            e.put("name", form == null || form.get("Name") == null ? e.get("number") : text(form.get("Name")));
        } else {
            DynamicObject own = "cloud".equals(metaType) ? cloud : app;
            e.put("id", own == null ? cloudIdInSql(metaType, (String) e.get("number")) : String.valueOf(own.getPkValue()));
            e.put("name", name(own, e.get("number")));
        }
    }

    private static String cloudIdInSql(String metaType, String number) {
        if (!"cloud".equals(metaType)) {
            return null;
        }
        return DB.query(DBRoute.meta, "select fid from t_meta_bizcloud where fnumber = ?", new Object[] {number},
            rs -> rs.next() ? rs.getString(1) : null);
    }

    private static DynamicObject row(String entity, String number) {
        if (number == null) {
            return null;
        }
        List<DynamicObject> rows = Host.data().query(entity, new QFilter("number", "=", number));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object name(DynamicObject row, Object fallback) {
        Object name = row == null ? null : row.get("name");
        return name == null ? fallback : text(name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String text(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Map ? LocaleString.fromMap((Map) v).getLocaleValue() : v.toString();
    }

    // ----- pull -----

    private static List<DeployFile> files(Map<String, Object> e) {
        String content = (String) e.get("content");
        return content == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(content, DeployFile.class);
    }

    /** Writes a repository entry into the local data centre: a form's app (and an app's cloud) first when missing. */
    private static CustomApiResult pull(String number, String metaType) {
        Map<String, Object> e = entry(metaType, number);
        if (e == null) {
            return CustomApiResult.fail("404", null);
        }
        String appId = null;
        String unitId = null;
        if ("app".equals(metaType) && row("bos_devportal_bizcloud", (String) e.get("cloudNumber")) == null
                && entry("cloud", (String) e.get("cloudNumber")) != null) {
            pull((String) e.get("cloudNumber"), "cloud");
        }
        if ("meta".equals(metaType)) {
            if (row("bos_devportal_bizapp", (String) e.get("appNumber")) == null) {
                CustomApiResult app = pull((String) e.get("appNumber"), "app");
                if (!app.isStatus()) {
                    return app;
                }
            }
            appId = String.valueOf(row("bos_devportal_bizapp", (String) e.get("appNumber")).getPkValue());
            unitId = DB.query(DBRoute.meta, "select fbizunitid from t_meta_bizunitrelform where fbizappid = ? and fbizunitid is not null",
                new Object[] {appId}, rs -> rs.next() ? rs.getString(1) : null);
        }
        MetadataDao.deploy(files(e), unitId, appId);
        e.put("syncedVersion", e.get("version"));
        return CustomApiResult.success(true);
    }

    private static boolean eq(Object a, Object b) {
        return blank(a) ? blank(b) : a.toString().equals(b == null ? null : b.toString());
    }

    private static boolean blank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }
}
