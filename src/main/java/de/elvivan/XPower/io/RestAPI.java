package de.elvivan.XPower.io;

import android.app.Activity;
import android.util.Log;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the factory server whose base address is the string resource rest_api_base_url. Each
 * request runs on its own started thread; once it has ended, code holds the HTTP status (-1 when
 * the server could not be reached) and response the answer's body (or the error's text).
 */
public class RestAPI {

    public int code;
    public String response;

    /**
     * Asks for the pedal's record: model, firmware value, calibrationFixed and calibration.
     */
    public Thread requestDeviceInfo(String serialNumber, String modelNumber, int firmware, int firmwareLevel) {
        return request(MainModel.getInstance().mainActivity, "GET", "devices/" + encode(serialNumber)
                + "?model=" + encode(modelNumber) + "&firmware=" + firmware + "&level=" + firmwareLevel, null);
    }

    /**
     * Posts one history entry: {"operation": 0 firmware | 1 calibration, "data": {...}}.
     */
    public Thread requestLogHistory(String serialNumber, String modelNumber, JSONObject history) {
        JSONObject body = new JSONObject();
        try {
            body.put("model", modelNumber);
            body.put("operation", history.get("operation"));
            body.put("data", history.get("data"));
        } catch (JSONException e) {
            Log.e("RestAPI", e.getMessage());
        }
        return request(MainModel.getInstance().mainActivity, "POST", "devices/" + encode(serialNumber) + "/history", body);
    }

    /**
     * Uploads a log from the user to a support address, with the pedals' data.
     */
    public Thread requestSendLog(String userEmail, String supportEmail, String message, String[] pedalData, Activity activity) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", userEmail);
            body.put("supportEmail", supportEmail);
            body.put("message", message);
            JSONArray data = new JSONArray();
            for (String value : pedalData) {
                data.put(value == null ? JSONObject.NULL : value);
            }
            body.put("pedalData", data);
        } catch (JSONException e) {
            Log.e("RestAPI", e.getMessage());
        }
        return request(activity, "POST", "logs", body);
    }

    private Thread request(Activity activity, String method, String path, JSONObject body) {
        String baseUrl = activity.getString(R.string.rest_api_base_url);
        Thread thread = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                response = is == null ? "" : read(is);
                code = status;
            } catch (IOException e) {
                code = -1;
                response = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        thread.start();
        return thread;
    }

    private static String read(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
