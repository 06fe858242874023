/*
 * Maps each tracked screen to its scene string, which the event enums copy when they are
 * constructed.
 */
package app.tracking;

public enum Scene {
    INIT("sdk_tracking"),
    HOME_BANNER("sdk_home_banner"),
    ARTICLE_LIST("sdk_article_list"),
    BOARD_LIST("sdk_board_list"),
    WRITE("sdk_write"),
    SCREENSHOT("sdk_screenshot");

    public String sceneName;

    Scene(String sceneName)
    {
        this.sceneName = sceneName;
    }
}
