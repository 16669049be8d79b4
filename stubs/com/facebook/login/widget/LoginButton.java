package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's LoginButton: a button that, when clicked, logs in through
 * LoginManager asking for the publish permissions set on it.
 */
public class LoginButton extends Button {
    private List<String> publishPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithPublishPermissions(publishPermissions);
            }
        });
    }

    public void setPublishPermissions(List<String> permissions) {
        publishPermissions = permissions;
    }
}
