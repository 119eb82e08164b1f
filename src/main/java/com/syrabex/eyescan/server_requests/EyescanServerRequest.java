package com.syrabex.eyescan.server_requests;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the mails, the user and the token as JSON to the server's address for the action ("mail",
 * "restore") and reads its answer.
 */
public class EyescanServerRequest extends GoogleHttpClientSpiceRequest<RestApi.RequestResult> {
    /**
     * The server's address; each action is a path below it.
     */
    public static String SERVER_URL = "http://localhost:8080/";

    private final Map<String, Object> mBody = new HashMap<>();
    private final String mAction;

    public EyescanServerRequest(RestApi.MailData[] mails, RestApi.UserData user, String action, String token) {
        super(RestApi.RequestResult.class);
        mAction = action;
        mBody.put("mails", mails);
        mBody.put("user", user);
        mBody.put("token", token);
    }

    @Override
    public RestApi.RequestResult loadDataFromNetwork() throws Exception {
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        HttpRequest request = getHttpRequestFactory().buildPostRequest(
                new GenericUrl(SERVER_URL + mAction), new JsonHttpContent(jsonFactory, mBody));
        request.setParser(jsonFactory.createJsonObjectParser());
        return request.execute().parseAs(RestApi.RequestResult.class);
    }
}
