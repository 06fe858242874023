package app.tracking;

import app.jackpot.JackpotLogger;

public enum SceneEvent implements JackpotLogger.JackpotConfig {
    HOME_BANNER(Scene.HOME_BANNER),
    ARTICLE_LIST(Scene.ARTICLE_LIST),
    BOARD_LIST(Scene.BOARD_LIST),
    WRITE(Scene.WRITE),
    SCREENSHOT(Scene.SCREENSHOT);

    public final String sceneName;
    public final String eventName;

    SceneEvent(Scene scene)
    {
        this.sceneName = scene.sceneName;
        // The event name equals the scene name. WRITE reports "sdk_write" from both getSceneName
        // and getEventName, with log type SCENE_ENTER.
        this.eventName = sceneName;
    }

    @Override
    public JackpotLogger.LogType getLogType() {
        return JackpotLogger.LogType.SCENE_ENTER;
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
