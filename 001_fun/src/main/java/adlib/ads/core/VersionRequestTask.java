/*
 * Runs one GET to requestUrl?version=<app version> and reads the whole body as one JSON object.
 * For each public AdConfig field, if the JSON has a key of that name, its int value is set on the
 * static field. A non-200 status, an unreadable body or any exception ends the run with a log
 * line, and the fields already set keep their new values.
 */
package adlib.ads.core;

import android.util.Log;

import com.tallalia.dsad.DsAd;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Asks the settings server for the ad settings of this app version and puts each AdConfig field
 * that the JSON answer names into AdConfig. Without an answer AdConfig keeps what it holds.
 */
public class VersionRequestTask implements Runnable {
  private final String requestUrl;
  private final String appVersion;

  public VersionRequestTask(String requestUrl, String appVersion) {
    this.requestUrl = requestUrl;
    this.appVersion = appVersion;
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    try {
      // A null version is sent as an empty value; DsAdTest sees "version=1.0" for its app.
      String version = URLEncoder.encode(appVersion == null ? "" : appVersion, "UTF-8");
      connection = (HttpURLConnection) new URL(requestUrl + "?version=" + version).openConnection();
      // 5000 ms to connect and 5000 ms per read, so a silent server cannot hold this run for long.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      // Anything but 200, a 404 from the test server included, leaves AdConfig unchanged.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        Log.d(DsAd.TAG, "version request answered " + connection.getResponseCode());
        return;
      }
      String body;
      try (InputStream in = connection.getInputStream()) {
        // The "\\A" delimiter makes the whole stream one token. An empty body throws instead, and
        // the catch below logs it.
        body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
      }
      JSONObject settings = new JSONObject(body);
      // getFields returns the public fields, all static ints, so setInt takes null as the object.
      // A value that is not an int throws and stops the loop partway, in an order getFields does
      // not fix.
      for (Field field : AdConfig.class.getFields()) {
        if (settings.has(field.getName())) {
          field.setInt(null, settings.getInt(field.getName()));
        }
      }
    } catch (Exception e) {
      Log.d(DsAd.TAG, "version request failed: " + e);
    } finally {
      // The connection is closed on every path, also after an early return or an exception.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
