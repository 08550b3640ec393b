package com.brasatec.player;

import android.app.Activity;

import java.util.HashMap;

public class RequestNetwork {

	private final Activity activity;

	public RequestNetwork(Activity activity) {
		this.activity = activity;
	}

	public interface RequestListener {
		void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

		void onErrorResponse(String tag, String message);
	}
}
