package com.daldedor.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Google {

	private static final String TAG_NAME = "com.daldedor.lib.Google";
	public static final String API_KEY = "YOUR_API_KEY";
	private static final String API_URL = "https://www.googleapis.com/urlshortener/v1/url?key=" + API_KEY;
	
	/**
	 * Returns an URL that has been shortened using Google's URL Shortener API v1
	 * @param strLongURL The URL which should be shortened.
	 * @return The shortened URL (or blank, if unsuccessful).
	 */
	public static String shortenURL(String strLongURL) {

		// Any failure, including a null response or a reply without "id", ends in the blank return
		// below. Callers cannot tell the causes apart.
		HttpClient objClient;
		HttpResponse objResponse;

		HttpPost objPost;
		StringEntity objSE;

		objPost = new HttpPost(API_URL);

		// Set the connection timeout, to prevent the process hanging if the connection isn't found:
		HttpParams objParams = new BasicHttpParams();
		// Both timeouts are 10000 ms (10 s): one to establish the connection, one to wait for
		// data.
		HttpConnectionParams.setConnectionTimeout(objParams, 10000);
		HttpConnectionParams.setSoTimeout(objParams, 10000);

		// Create new client with the parameters:
		objClient = new DefaultHttpClient(objParams);

		objPost.setHeader("Content-Type", "application/json");

		// Attempt to shorten the URL:
		try {

			// JSONObject.quote escapes quotes and backslashes in the URL, so the request body
			// stays valid JSON.
			objSE = new StringEntity("{\"longUrl\": " + JSONObject.quote(strLongURL) + "}");
			objPost.setEntity(objSE);
			objResponse = objClient.execute(objPost);

			if (objResponse != null){
				BufferedReader objReader = new BufferedReader(new InputStreamReader(objResponse.getEntity().getContent(), "UTF-8"));
				StringBuilder objBuilder = new StringBuilder();
				// Lines are rejoined with "\n". Line breaks are whitespace to the JSON parser, so
				// the parsed result is unchanged.
				for (String strLine = null; (strLine = objReader.readLine()) != null;) {
					objBuilder.append(strLine).append("\n");
				}
				JSONObject objJSONObject = new JSONObject(objBuilder.toString());
				// getString throws JSONException when "id" is absent. That is logged below and ""
				// is returned.
				return objJSONObject.getString("id");
			}
		} catch (JSONException e) {
			Log.e(TAG_NAME, "Error encoding/decoding JSON object");
			StackTraceLogger.logExceptionStackTrace(e, TAG_NAME);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG_NAME, "Error encoding JSON");
		} catch (ClientProtocolException e) {
			Log.e(TAG_NAME, "Error executing POST (protocol)");
		} catch (IOException e) {
			Log.e(TAG_NAME, "Error executing POST (io)");
		} finally {
			// Closes the response's stream and the connection with the client
			objClient.getConnectionManager().shutdown();
		}
		return "";
	}

}
