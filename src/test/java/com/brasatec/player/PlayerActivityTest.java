/*
 * Runs PlayerActivity with a real ExoPlayer against a local HTTP server that serves small HLS
 * playlists, then checks request headers, the player's release, the chosen audio track and the
 * quality and audio dialogs. serve starts the server before each test and records each request's
 * headers by path, and stop shuts the server down afterwards. play, open, choose and chosen turn a
 * test's steps into a launch, a button click, a row click and a look at the player's track
 * overrides. waitUntil advances both the real clock and Robolectric's main looper until the
 * awaited state is reached.
 */
package com.brasatec.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * One six-second segment and an end tag, so every media playlist is complete at once.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
    /**
     * One audio rendition in group aud; the format arguments are its name, its language code and
     * its channel count.
     */
    private static final String AUDIO = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"%s\",LANGUAGE=\"%s\",CHANNELS=\"%s\",URI=\"a.m3u8\"\n";
    /**
     * Four renditions, two of them Arabic and differing only in channel count, and two video
     * variants: 640x360 at 800000 bit/s and 1280x720 at 2500000 bit/s.
     */
    private static final String WITH_AUDIO = "#EXTM3U\n"
            + String.format(AUDIO, "English", "en", "2") + String.format(AUDIO, "Arabic mono", "ar", "1")
            + String.format(AUDIO, "Arabic", "ar", "2") + String.format(AUDIO, "French", "fr", "2")
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\nv1.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\nv2.m3u8\n";
    /**
     * A single variant with only a video codec and no audio group, for the case with no audio to
     * choose.
     */
    private static final String VIDEO_ONLY = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e\"\nv.m3u8\n";

    private HttpServer server;
    /**
     * A concurrent map is used because the server's handler threads write while the test thread
     * reads; a later request to the same path replaces the earlier headers.
     */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and link reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path alone decides the answer: /main.m3u8 gets the master with audio,
            // /video.m3u8 the video-only master, every other .m3u8 path the same media playlist,
            // and anything else, such as seg0.ts, an empty body.
            String path = exchange.getRequestURI().getPath();
            requests.put(path, exchange.getRequestHeaders());
            // Segments are served empty: the player becomes ready only once its first segment is loaded.
            String body = path.equals("/main.m3u8") ? WITH_AUDIO : path.equals("/video.m3u8") ? VIDEO_ONLY : path.endsWith(".m3u8") ? MEDIA : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body follows, while 0 would mean a chunked
            // body of unknown length, so empty answers use -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String link(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, run before the final assertion fails
        // the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // ExoPlayer's playback thread runs on Robolectric's clock, so the clock is moved on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ExoPlayer player(PlayerActivity activity) {
        // The activity's PlayerView holds the player, so tests reach the player through the view.
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /** Opens the player on a stream and waits until its tracks are known and, with audio, the helper chose one. */
    private PlayerActivity play(String path, boolean withAudio) throws InterruptedException {
        // Only a title and a link are given, so no headers or DRM are set up.
        Intent intent = new Intent().putExtra("title", "News").putExtra("link", link(path));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // With audio, the wait ends once some audio override exists in the player's parameters;
        // without audio, it ends once any tracks are known.
        waitUntil(() -> withAudio ? chosen(player(activity), C.TRACK_TYPE_AUDIO) != null : !player(activity).getCurrentTracks().isEmpty());
        return activity;
    }

    private static AlertDialog open(PlayerActivity activity, int button) {
        activity.findViewById(button).performClick();
        // The dialog is taken as the latest one shown, which the click has just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    private static TrackSelectionOverride chosen(ExoPlayer player, int trackType) {
        // Returns the first override of the given track type, or null while none is set.
        for (TrackSelectionOverride override : player.getTrackSelectionParameters().overrides.values()) {
            if (override.getType() == trackType) return override;
        }
        return null;
    }

    private static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The clicked row's view is made fresh from the adapter, and the position also serves as
        // the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void formOpensThePlayerThatSendsTheHeadersAndReleasesOnClose() throws Exception {
        // This test covers the full path: fields are typed on the form, its Play click's intent
        // opens the player, and the master playlist request must carry each typed header.
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) form.findViewById(R.id.edit_url)).setText(link("/main.m3u8"));
        ((TextView) form.findViewById(R.id.edit_title)).setText("News");
        ((TextView) form.findViewById(R.id.edit_useragent)).setText("TestAgent/1.0");
        ((TextView) form.findViewById(R.id.edit_referer)).setText("http://referer.test/");
        ((TextView) form.findViewById(R.id.edit_origin)).setText("http://origin.test");
        ((TextView) form.findViewById(R.id.edit_cookie)).setText("session=42");
        form.findViewById(R.id.materialbutton1).performClick();

        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        PlayerActivity activity = controller.get();
        assertEquals("News", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        // The wait lasts until the server has recorded a request for the master playlist.
        waitUntil(() -> requests.containsKey("/main.m3u8"));
        Headers headers = requests.get("/main.m3u8");
        assertEquals("TestAgent/1.0", headers.getFirst("User-Agent"));
        assertEquals("http://referer.test/", headers.getFirst("Referer"));
        assertEquals("http://origin.test", headers.getFirst("Origin"));
        assertEquals("session=42", headers.getFirst("Cookie"));

        // The player is fetched while the activity is alive, then checked once destroy has run.
        ExoPlayer player = player(activity);
        controller.pause().stop().destroy();
        assertTrue(player.isReleased());
    }

    @Test
    public void readyPlayerTakesTheArabicStereoTrack() throws Exception {
        // play has already waited for an audio override; of the two Arabic renditions, the stereo
        // one is the one chosen.
        ExoPlayer player = player(play("/main.m3u8", true));
        TrackSelectionOverride audio = chosen(player, C.TRACK_TYPE_AUDIO);
        Format format = audio.mediaTrackGroup.getFormat(audio.trackIndices.get(0));
        assertEquals("ar", format.language);
        assertEquals(2, format.channelCount);
    }

    @Test
    public void qualityDialogListsResolutionsAndAppliesTheChoice() throws Exception {
        PlayerActivity activity = play("/main.m3u8", true);
        AlertDialog dialog = open(activity, R.id.button_quality);
        // Automatique comes first, then each variant labelled by its height plus p and its
        // bandwidth in thousands as kbps: 640x360 at 800000 gives 360p (800 kbps).
        assertArrayEquals(new Object[] {"Automatique", "360p (800 kbps)", "720p (2500 kbps)"}, items(dialog).toArray());

        // Row 2 is the 720p variant; choosing it sets a video override and shows the choice in a
        // toast.
        choose(dialog, 2);
        TrackSelectionOverride video = chosen(player(activity), C.TRACK_TYPE_VIDEO);
        assertEquals(720, video.mediaTrackGroup.getFormat(video.trackIndices.get(0)).height);
        assertEquals("Sélectionné : 720p (2500 kbps)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioDialogListsTracksAndAppliesTheChoice() throws Exception {
        PlayerActivity activity = play("/main.m3u8", true);
        AlertDialog dialog = open(activity, R.id.button_audio);
        // Each rendition is listed in playlist order after Automatique, as a language name
        // followed by a mono or stereo word taken from its channel count.
        assertArrayEquals(new Object[] {"Automatique", "Anglais, Stéréo", "Arabe, Mono", "Arabe, Stéréo", "Français, Stéréo"},
                items(dialog).toArray());

        // Row 1 is the English rendition.
        choose(dialog, 1);
        TrackSelectionOverride audio = chosen(player(activity), C.TRACK_TYPE_AUDIO);
        assertEquals("en", audio.mediaTrackGroup.getFormat(audio.trackIndices.get(0)).language);
    }

    @Test
    public void audioButtonWithoutAudioTracksSaysSo() throws Exception {
        // The video-only stream has no audio group, so play waits only for the tracks to be known;
        // the audio button then answers with a toast.
        PlayerActivity activity = play("/video.m3u8", false);
        activity.findViewById(R.id.button_audio).performClick();
        assertEquals("Aucune autre piste audio disponible.", ShadowToast.getTextOfLatestToast());
    }
}
