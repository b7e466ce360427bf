// Stand-in of the platform's concurrency-scene registry: scenes are the rows of the host's store "concurrent_scene".
package kd.bos.limiter.scene;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.limiter.constant.SceneType;
import kd.bos.orm.query.QFilter;

public class ConcurrentSceneManager {
    /** Rows {sceneCode, sceneName, sceneType, range, tenantIsolation, concurrency, lockTimeout, singleUserLimit1, timeoutKillSQL}. */
    public static final String STORE = "concurrent_scene";

    public static List<ConcurrentScene> getScenes(SceneType type) {
        List<ConcurrentScene> scenes = new ArrayList<>();
        for (DynamicObject row : Host.data().query(STORE, new QFilter("sceneType", "=", type.name()))) {
            scenes.add(scene(row));
        }
        return scenes;
    }

    public static ConcurrentScene getScene(String sceneCode) {
        List<DynamicObject> rows = Host.data().query(STORE, new QFilter("sceneCode", "=", sceneCode));
        return rows.isEmpty() ? null : scene(rows.get(0));
    }

    private static ConcurrentScene scene(DynamicObject row) {
        ConcurrentScene s = new ConcurrentScene();
        s.setSceneCode(row.getString("sceneCode"));
        s.setSceneName(row.getString("sceneName"));
        s.setSceneType(row.getString("sceneType") == null ? null : SceneType.valueOf(row.getString("sceneType")));
        s.setRange(row.getString("range"));
        s.setTenantIsolation(row.getBoolean("tenantIsolation"));
        s.setConcurrency(row.getInt("concurrency"));
        s.setLockTimeout(row.getInt("lockTimeout"));
        s.setSingleUserLimit1(row.getBoolean("singleUserLimit1"));
        s.setTimeoutKillSQL(row.getBoolean("timeoutKillSQL"));
        return s;
    }
}
