package com.syririo.tvmclient;

/** HTTP status and body of one call to the token vending machine. */
public class Response {
    public static final Response SUCCESSFUL = new Response(200, "");

    private final int responseCode;
    private final String responseMessage;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public boolean requestWasSuccessful() {
        return responseCode == 200;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
