/*
 * Plays one stream whose link, title, HTTP headers and DRM settings all arrive as intent extras.
 * onCreate first builds an HTTP data source factory from the header extras and wraps it in a media
 * source factory. It attaches a DRM session manager to that media source factory only when both a
 * scheme and a key are given and the scheme maps to a DRM UUID. It then builds the player with a
 * track selector that it shares with TrackSelectionHelper, wires the quality and audio buttons to
 * the helper, and hands the link to the helper last. onDestroy releases the player that onCreate
 * built.
 */
package com.brasatec.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;
import java.util.UUID;

public class PlayerActivity extends AppCompatActivity {

	private ExoPlayer player;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.player);
		Intent in = getIntent();
		PlayerView playerView = findViewById(R.id.player_view);
		((TextView) findViewById(R.id.player_title)).setText(in.getStringExtra("title"));

		DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
		// given treats a null extra and an empty one alike, so an empty field from the form leaves
		// the user agent unset here.
		if (given(in.getStringExtra("useragent"))) httpFactory.setUserAgent(in.getStringExtra("useragent"));
		HashMap<String, String> headers = new HashMap<>();
		if (given(in.getStringExtra("referer"))) headers.put("Referer", in.getStringExtra("referer"));
		if (given(in.getStringExtra("origin"))) headers.put("Origin", in.getStringExtra("origin"));
		if (given(in.getStringExtra("cookie"))) headers.put("Cookie", in.getStringExtra("cookie"));
		// These properties go on every request made by sources from this factory, including
		// licence requests of the HTTP DRM callback below, which receives the same factory.
		httpFactory.setDefaultRequestProperties(headers);

		DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpFactory);
		String scheme = in.getStringExtra("scheme");
		String key = in.getStringExtra("key");
		// Both extras must be present. Util.getDrmUuid maps a scheme name such as widevine,
		// playready or clearkey, or a UUID string, to a UUID and gives null otherwise, in which
		// case playback runs without DRM.
		UUID drmUuid = given(scheme) && given(key) ? Util.getDrmUuid(scheme) : null;
		if (drmUuid != null) {
			MediaDrmCallback callback;
			if (C.CLEARKEY_UUID.equals(drmUuid)) {
				// The ClearKey content key is given as kid:key in hex and answered on the device.
				String[] kidAndKey = key.split(":");
				// Each hex half becomes base64url without padding inside a ClearKey licence JSON,
				// which is answered locally for each key request; for example, key 0123:4567 gives
				// kid ASM and k RWc.
				callback = new LocalMediaDrmCallback(Util.getUtf8Bytes("{\"keys\":[{\"kty\":\"oct\",\"kid\":\""
						+ base64Url(kidAndKey[0]) + "\",\"k\":\"" + base64Url(kidAndKey[1]) + "\"}],\"type\":\"temporary\"}"));
			} else {
				// For Widevine and PlayReady the key is the licence server's URL.
				callback = new HttpMediaDrmCallback(key, httpFactory);
			}
			DrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
					.setUuidAndExoMediaDrmProvider(drmUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
					.build(callback);
			// The provider ignores the media item, so every item shares this one session manager.
			mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
		}

		DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
		player = new ExoPlayer.Builder(this)
				.setTrackSelector(trackSelector)
				.setMediaSourceFactory(mediaSourceFactory)
				.build();
		// The helper needs the player and the selector built first, and it gets the same selector
		// the player uses.
		TrackSelectionHelper helper = new TrackSelectionHelper(this, playerView, player, trackSelector);
		findViewById(R.id.button_quality).setOnClickListener(_view -> helper.showTrackSelection());
		findViewById(R.id.button_audio).setOnClickListener(_view -> helper.showAudioTrackSelection());
		helper.initializePlayer(in.getStringExtra("link"));
	}

	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}

	/**
	 * A string of only spaces counts as given.
	 */
	private static boolean given(String _value) {
		return _value != null && !_value.isEmpty();
	}

	/**
	 * Hex digits become bytes, then base64url with no padding and no line breaks, as the ClearKey
	 * JSON above needs.
	 */
	private static String base64Url(String _hex) {
		return Base64.encodeToString(Util.getBytesFromHexString(_hex), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
