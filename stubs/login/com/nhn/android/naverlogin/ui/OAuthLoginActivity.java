// Stand-in for the outside sign-in library (not fetched): its login screen. It has no layout; it
// issues a token pair locally, stores it, reports success to OAuthLogin.loginHandler and finishes.
package com.nhn.android.naverlogin.ui;

import android.app.Activity;
import android.os.Bundle;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

public class OAuthLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OAuthLogin.getInstance().issueTokens(this);
        runOnUiThread(() -> {
            finish();
            OAuthLoginHandler handler = OAuthLogin.loginHandler;
            if (handler != null) {
                handler.run(true);
            }
        });
    }
}
