// Stand-in of the platform's concurrency-limit scene: its code, name, type and limits.
package kd.bos.limiter.scene;

import kd.bos.limiter.constant.SceneType;

public class ConcurrentScene {
    private String sceneCode;
    private String sceneName;
    private SceneType sceneType;
    private String range;
    private boolean tenantIsolation;
    private int concurrency;
    private int lockTimeout;
    private boolean singleUserLimit1;
    private boolean timeoutKillSQL;

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public void setSceneType(SceneType sceneType) {
        this.sceneType = sceneType;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean isTenantIsolation() {
        return tenantIsolation;
    }

    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getLockTimeout() {
        return lockTimeout;
    }

    public void setLockTimeout(int lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit1;
    }

    public void setSingleUserLimit1(boolean singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public boolean isTimeoutKillSQL() {
        return timeoutKillSQL;
    }

    public void setTimeoutKillSQL(boolean timeoutKillSQL) {
        this.timeoutKillSQL = timeoutKillSQL;
    }
}
