package com.syrabex.eyescan.server_requests;

import com.google.api.client.util.Key;

/**
 * The JSON bodies the app exchanges with its server.
 */
public class RestApi {

    /**
     * Who asks: the server knows a user by e-mail and the MD5 of the password.
     */
    public static class UserData {
        @Key
        public String name;
        @Key
        public String email;
        @Key
        public String password;

        public UserData(String name, String email, String md5) {
            this.name = name;
            this.email = email;
            this.password = md5;
        }
    }

    /**
     * One scan to be mailed; the image travels as Base64.
     */
    public static class MailData {
        @Key
        public String sender;
        @Key
        public String recipient;
        @Key
        public String name;
        @Key("birth_date")
        public String birthDate;
        @Key("date_time")
        public String dateTime;
        @Key
        public String result;
        @Key
        public String image;

        public MailData(String sender, String recipient, String name, String birthDate,
                        String dateTime, String result, String imageBase64) {
            this.sender = sender;
            this.recipient = recipient;
            this.name = name;
            this.birthDate = birthDate;
            this.dateTime = dateTime;
            this.result = result;
            this.image = imageBase64;
        }
    }

    /**
     * The server's answer to every action.
     */
    public static class RequestResult {
        @Key
        public boolean result;
        @Key
        public String errors;
        @Key
        public String token;
        @Key
        public boolean subscribe_valid;
        @Key
        public String subscribtion_type;
    }
}
