package com.syrabex.eyescan.server;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrabex.eyescan.utils.Md5;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's server, which is outside code and can't be had. It does the server's part
 * of the two actions the app posts as JSON: "mail" (checks the user by e-mail and MD5 password; a
 * first mail from an unknown e-mail registers it) and "restore" (gives a known user a new
 * password). Users live in memory; instead of mailing, each mail is written into an outbox folder
 * as a text file, with its decoded image beside it. No one is ever a paying subscriber.
 * Run: EyescanServer &lt;port&gt; &lt;outbox folder&gt;
 */
public class EyescanServer {
    private final JsonFactory mJson = JacksonFactory.getDefaultInstance();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final File mOutbox;
    private HttpServer mServer;

    public EyescanServer(File outbox) {
        mOutbox = outbox;
    }

    public static void main(String[] args) throws IOException {
        EyescanServer server = new EyescanServer(new File(args[1]));
        server.start(Integer.parseInt(args[0]));
        System.out.println("Server stand-in at " + server.getUrl() + ", outbox " + args[1]);
    }

    /**
     * Serves on this machine's loopback address; port 0 picks a free port.
     */
    public void start(int port) throws IOException {
        mOutbox.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GenericJson body = mJson.fromInputStream(exchange.getRequestBody(), GenericJson.class);
                String action = exchange.getHttpContext().getPath().substring(1);
                byte[] answer = mJson.toByteArray(answer(action, body));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        };
        mServer.createContext("/mail", handler);
        mServer.createContext("/restore", handler);
        mServer.start();
    }

    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    @SuppressWarnings("unchecked")
    private GenericJson answer(String action, GenericJson body) throws IOException {
        Map<String, Object> user = (Map<String, Object>) body.get("user");
        String email = user == null ? null : (String) user.get("email");
        String md5 = user == null ? null : (String) user.get("password");
        String known = email == null ? null : mPasswords.get(email);
        GenericJson answer = new GenericJson();

        if (action.equals("restore") && known != null) {
            // The app's passwords are four digits.
            String password = String.format("%04d", mRandom.nextInt(10000));
            mPasswords.put(email, Md5.encodeMd5(password));
            writeMail(email, "Your new EyeScan password", "Your new password: " + password + "\n", null);
        } else if (action.equals("mail") && email != null && md5 != null
                && (known == null || known.equalsIgnoreCase(md5))) {
            mPasswords.put(email, md5);
            if (!mTokens.containsKey(email)) {
                mTokens.put(email, new BigInteger(130, mRandom).toString(32));
            }
            List<Map<String, Object>> mails = (List<Map<String, Object>>) body.get("mails");
            for (Map<String, Object> mail : mails) {
                writeMail((String) mail.get("recipient"), "EyeScan result from " + mail.get("sender"),
                        "Name: " + mail.get("name") + "\nBirth date: " + mail.get("birth_date")
                                + "\nScanned: " + mail.get("date_time") + "\nResult: " + mail.get("result")
                                + "\nSent by: " + email + "\n",
                        Base64.getMimeDecoder().decode((String) mail.get("image")));
            }
            answer.set("token", mTokens.get(email));
        } else {
            answer.set("errors", known == null ? "Unknown user" : "Wrong password");
        }
        answer.set("result", !answer.containsKey("errors"));
        answer.set("subscribe_valid", false);
        return answer;
    }

    /**
     * Writes mail-*.txt and, with an image, mail-*.jpg of the same name.
     */
    private void writeMail(String to, String subject, String text, byte[] image) throws IOException {
        File mail = File.createTempFile("mail-", ".txt", mOutbox);
        FileUtils.writeStringToFile(mail, "To: " + to + "\nSubject: " + subject + "\n\n" + text, "UTF-8");
        if (image != null) {
            FileUtils.writeByteArrayToFile(new File(mOutbox, mail.getName().replace(".txt", ".jpg")), image);
        }
    }
}
