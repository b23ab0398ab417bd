/*
 * Stand-in for the Facebook SDK's LoginButton: a click logs in through LoginManager with the read
 * permissions set, then calls the click listener the app set.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
	private List<String> permissions = Collections.emptyList();
	private OnClickListener appListener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions((Activity) getContext(), permissions);
				if (appListener != null)
					appListener.onClick(v);
			}
		});
	}

	// The stand-in has one way to log in (a dialog, as SUPPRESS_SSO asks), so there is nothing to choose.
	public void setLoginBehavior(LoginBehavior loginBehavior) {
	}

	public void setReadPermissions(String... permissions) {
		this.permissions = Arrays.asList(permissions);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		appListener = listener;
	}
}
