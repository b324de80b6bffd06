/*
 * Opens the login screen through the router with a flag marking that it came from the splash, then
 * finishes at once, so the splash never stays in the back stack.
 */
package com.selrelor.airfilter.home;

import android.os.Bundle;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.router.Router;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigateToLogin();

        finish();
    }

    private void navigateToLogin() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(LoginActivity.FROM_SPLASH_EXTRA,true);
        Router.build("reemake://page/login").withExtras(bundle).navigate(this);
    }
}
