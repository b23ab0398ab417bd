/* Stand-in for the Facebook SDK's LoginBehavior (early 4.x name). */
package com.facebook.login;

public enum LoginBehavior {
	SUPPRESS_SSO
}
