/* Stand-in for the Facebook SDK's FacebookException (the app only reads its message). */
package com.facebook;

public class FacebookException extends RuntimeException {
}
