package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager and its login service: a login signs in one
 * stand-in user with a fresh random token and the asked permissions, and answers like the login
 * activity would, through the registered CallbackManager.
 */
public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    static final String STAND_IN_USER_ID = "100000000000001";

    private static LoginManager instance;
    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(callback);
    }

    public void logInWithPublishPermissions(Collection<String> permissions) {
        Intent data = new Intent();
        data.putExtra("user_id", STAND_IN_USER_ID);
        data.putExtra("access_token", UUID.randomUUID().toString().replace("-", ""));
        data.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
