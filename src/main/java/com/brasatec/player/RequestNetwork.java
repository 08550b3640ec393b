/*
 * The constructor takes an Activity and keeps nothing; the class only declares a listener for
 * tagged responses and errors.
 */
package com.brasatec.player;

import android.app.Activity;

import java.util.HashMap;

public class RequestNetwork {

	public RequestNetwork(Activity activity) {
	}

	public interface RequestListener {
		void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

		void onErrorResponse(String tag, String message);
	}
}
