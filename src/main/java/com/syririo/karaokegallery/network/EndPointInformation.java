/*
 * Holds the service addresses for user, record and country requests. It also provides server(),
 * which swaps a URL's scheme and host for a configured target.
 */
package com.syririo.karaokegallery.network;

public class EndPointInformation {
	/** The one server setting: when the system property "karaoke.server" (e.g. http://127.0.0.1:8088)
	 * is set, every address the app names is sent there instead of its own host. */
	public static String server(String url) {
		String server = System.getProperty("karaoke.server");
		return server == null || url == null ? url : url.replaceFirst("^[a-z]+://[^/]*", server);
	}

	/**
	 * These constants are full addresses, and server() changes them only if a caller passes them
	 * through it.
	 */
	public static String ENDPOINT_URL_USER_REGISTER = "https://www.karaoke-service.example/ADMService/registeruser";

	public static String ENDPOINT_URL_USER_PROFILE = "https://www.karaoke-service.example/ADMService/userprofile/v2";

	public static String ENDPOINT_URL_USER_SIGNOUT = "https://www.karaoke-service.example/ADMService/signoutuser";

	public static String ENDPOINT_URL_RECORD = "https://www.karaoke-service.example/ADMService/record";
	
	public static String ENDPOINT_URL_CLICKED_SONG = "https://www.karaoke-service.example/ADMService/record/click";

	public static String ENDPOINT_URL_LIKE_SONG = "https://www.karaoke-service.example/ADMService/record/like";
	
	public static String ENDPOINT_URL_QUERY_COUNTRY = "http://www.karaoke-service.example/audiorecorder/queryCountry";

	/**
	 * Appends the token as the 8dudeToken query parameter, concatenated exactly as given.
	 */
	public static String getProfileGetUrl(String dude8Token) {
		return ENDPOINT_URL_USER_PROFILE + "?8dudeToken=" + dude8Token;
	}

	public static String getProfilePostUrl() {
		return ENDPOINT_URL_USER_PROFILE;
	}
}
