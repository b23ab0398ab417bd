/* Stand-in for the Facebook SDK's LoginResult; the app reads the granted token as AccessToken.getCurrentAccessToken(). */
package com.facebook.login;

public class LoginResult {
	LoginResult() {
	}
}
