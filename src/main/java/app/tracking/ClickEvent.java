/*
 * Click tracking events, each pairing a scene name copied from Scene with a fixed event name. All
 * of them report log type CLICK through the JackpotConfig getters.
 */
package app.tracking;

import app.jackpot.JackpotLogger;

public enum ClickEvent implements JackpotLogger.JackpotConfig {
    /**
     * Several constants can share a scene; for example, three carry the ARTICLE_LIST scene name
     * "sdk_article_list".
     */
    HOME_BANNER(Scene.HOME_BANNER, "sdk_home_banner_click"),
    ARTICLE_LIST_DETAIL(Scene.ARTICLE_LIST ,"sdk_article_list_detail"),
    ARTICLE_LIST_WRITE(Scene.ARTICLE_LIST ,"sdk_article_list_write"),
    ARTICLE_LIST_SELECT_BOARD(Scene.ARTICLE_LIST ,"sdk_article_list_select_board"),
    BOARD_LIST_SELECT(Scene.BOARD_LIST ,"sdk_board_list_item"),
    BOARD_LIST_CLOSE(Scene.BOARD_LIST ,"sdk_board_list_close"),
    WRITE_SELECT_BOARD(Scene.WRITE ,"sdk_write_select_board"),
    WRITE_IMAGE(Scene.WRITE ,"sdk_write_image"),
    WRITE_POST(Scene.WRITE ,"sdk_write_post"),
    SCREENSHOT_WRITE(Scene.SCREENSHOT ,"sdk_screenshot_write");

    public final String sceneName;
    public final String eventName;

    /**
     * Copies the scene's string at construction, so later changes to the public Scene.sceneName
     * field do not reach these constants.
     */
    ClickEvent(Scene scene, String eventName)
    {
        this.sceneName = scene.sceneName;
        this.eventName = eventName;
    }

    @Override
    public JackpotLogger.LogType getLogType() {
        return JackpotLogger.LogType.CLICK;
    }

    /**
     * For WRITE_POST the scene name and event name are "sdk_write" and "sdk_write_post".
     */
    @Override
    public String getSceneName() {
        return sceneName;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
