// Stand-in for the outside sign-in library (not fetched): the callback the login screen reports to.
package com.nhn.android.naverlogin;

/**
 * Receives the result of a login. The caller runs it on the main thread.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
