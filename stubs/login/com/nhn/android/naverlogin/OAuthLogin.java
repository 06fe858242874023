// Stand-in for the outside sign-in library (not fetched). It keeps the client settings and the
// token pair in SharedPreferences and issues tokens locally, with no network.
package com.nhn.android.naverlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

public class OAuthLogin {
    /** Lifetime of an issued access token, in seconds. */
    public static final long TOKEN_LIFETIME_SEC = 3600;
    private static final String PREFS = "oauth_login_standin";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_CLIENT_NAME = "client_name";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";

    private static final OAuthLogin INSTANCE = new OAuthLogin();

    /** The handler OAuthLoginActivity reports the login result to. */
    public static OAuthLoginHandler loginHandler;

    private boolean loginExpected;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the client settings; the tokens are left as they are. */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
        prefs(context).edit()
                .putString(KEY_CLIENT_ID, clientId)
                .putString(KEY_CLIENT_SECRET, clientSecret)
                .putString(KEY_CLIENT_NAME, clientName)
                .apply();
    }

    public OAuthLoginState getState(Context context) {
        SharedPreferences p = prefs(context);
        if (TextUtils.isEmpty(p.getString(KEY_CLIENT_ID, null))) {
            return OAuthLoginState.NEED_INIT;
        }
        String access = p.getString(KEY_ACCESS_TOKEN, null);
        String refresh = p.getString(KEY_REFRESH_TOKEN, null);
        if (TextUtils.isEmpty(access) && TextUtils.isEmpty(refresh)) {
            return OAuthLoginState.NEED_LOGIN;
        }
        if (TextUtils.isEmpty(access) || p.getLong(KEY_EXPIRES_AT, 0) <= nowSec()) {
            return TextUtils.isEmpty(refresh) ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.NEED_REFRESH_TOKEN;
        }
        return OAuthLoginState.OK;
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public String getRefreshToken(Context context) {
        return prefs(context).getString(KEY_REFRESH_TOKEN, null);
    }

    /**
     * Blocking. Issues a new access token when a refresh token exists; otherwise returns null and
     * changes nothing.
     */
    public String refreshAccessToken(Context context) {
        if (TextUtils.isEmpty(getRefreshToken(context))) {
            return null;
        }
        String access = newToken("AT");
        prefs(context).edit()
                .putString(KEY_ACCESS_TOKEN, access)
                .putLong(KEY_EXPIRES_AT, nowSec() + TOKEN_LIFETIME_SEC)
                .commit();
        return access;
    }

    /** Issues and stores a fresh token pair, as a completed login does. */
    public void issueTokens(Context context) {
        saveTokens(context, newToken("AT"), newToken("RT"), nowSec() + TOKEN_LIFETIME_SEC);
    }

    public void saveTokens(Context context, String accessToken, String refreshToken, long expiresAtEpochSec) {
        prefs(context).edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_EXPIRES_AT, expiresAtEpochSec)
                .commit();
    }

    /** Clears the tokens locally; the state becomes NEED_LOGIN. */
    public void logout(Context context) {
        prefs(context).edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRES_AT)
                .commit();
    }

    /** The helper sets it before a login (true) or a refresh (false); the stand-in only stores it. */
    public void setLoginExpected(boolean expected) {
        loginExpected = expected;
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    private static String newToken(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
