/*
 * Single tracking event for initialization: scene "sdk_tracking" from Scene.INIT and event
 * "sdk_init", logged as OCCUR rather than CLICK or SCENE_ENTER.
 */
package app.tracking;

import app.jackpot.JackpotLogger;

public enum InitEvent implements JackpotLogger.JackpotConfig {
    INIT_TRACKING(Scene.INIT, "sdk_init");

    public final String sceneName;
    public final String eventName;

    InitEvent(Scene scene, String eventName)
    {
        this.sceneName = scene.sceneName;
        this.eventName = eventName;
    }

    @Override
    public JackpotLogger.LogType getLogType() {
        return JackpotLogger.LogType.OCCUR;
    }

    @Override
    public String getSceneName() {
        return sceneName;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
