/*
 * Sends form-encoded requests through BumpHttpClient and turns the JSON replies into success or
 * error callbacks. requestWebApi treats a reply as successful only when its success field is the
 * string "true". Otherwise it raises the reply's message, its error, or "unknown error", in that
 * order. getItems posts terminal_key=<key> and passes the reply's data array back as JSON text.
 */
package com.lorvador.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiWrapper {
	public static final String RESULT_ERROR = "error";
	public static final String RESULT_MESSAGE = "message";
	public static final String RESULT_DATA = "data";
	public static final String RESULT_COMPLETE = "true";
	public static final String RESULT_ID = "id";
	public static final String RESULT_NAME = "name";
	public static final String RESULT_NAME_EN = "name_en";
	public static final String RESULT_NAME_LOCALE = "locale";
	public static final String ITEM_TERMINAL_KEY = "terminal_key";
	public static final String ITEM_STATUS = "success";
	public static final String MODE_ID = "mode_id";
	public static final String LEVEL_INPUT = "level_input";
	public static final String LEVEL_UNIT = "level_unit";
	
	/**
	 * For example, key "name" with model "User" gives "data[User][name]".
	 */
	public String getParameterKey(String key, String model) {
		return String.format("data[%s][%s]",model, key);
	}
	
	private void requestWebApi(
			String url, StringBuilder parameter, OnResultListener callback) {
		BumpHttpClient client = new BumpHttpClient();
		client.setOnFinish(new BumpHttpClient.OnFinishListener(){

			@Override
			public void done(JSONObject result) {
				try {
					// A reply with no success field throws JSONException, which is passed to the
					// callback as the error.
					if (RESULT_COMPLETE.equals(
							result.getString(ITEM_STATUS))) {
						if(callback != null)
							callback.success(result);
					} else {
						if(callback == null)
							return;
						if(result.has(RESULT_MESSAGE))
							callback.raise(
									new Exception(result.getString(RESULT_MESSAGE)));
						else if(result.has(RESULT_ERROR))
							callback.raise(
									new Exception(result.getString(RESULT_ERROR)));
						else
							callback.raise(new Exception("unknown error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(callback != null)
						callback.raise(e);
				}
			}
			
		});
		// Errors reported by the client itself, as distinct from replies, go to the same listener.
		client.setOnError(callback);
		client.start(url, parameter.toString());
	}

	public void getItems(String url, String terminalKey, 
			final OnResult callback) {
		StringBuilder parameter = new StringBuilder();
		parameter.append(ITEM_TERMINAL_KEY);
		parameter.append("=");
		parameter.append(terminalKey);
		requestWebApi(url, parameter, new OnResultListener() {
			
			@Override
			public void success(JSONObject result) {
				try {
					// A reply with no data array raises JSONException, which goes to the
					// callback's error.
					JSONArray data = result.getJSONArray(RESULT_DATA);
					callback.success(data.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					callback.error(e);
				}
			}
			
			@Override
			public void raise(Exception ex) {
				callback.error(ex);
			}
		});
	}
}
