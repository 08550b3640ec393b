/*
 * Drives MainActivity under Robolectric and checks what the form does through the views it finds
 * by id and the intents, toasts and dialogs that Robolectric records. launch runs an activity
 * through its whole setup, and type fills fields directly. Each test therefore starts from a
 * freshly shown form and then clicks, reads the next started intent, or idles the main looper to
 * let posted work run. The VPN tests change the shadow connectivity state before or while a form
 * is alive. showsADialog then picks out the dialogs that belong to one activity.
 */
package com.brasatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start, postCreate, resume and becoming visible,
     * so its startup work has run before the test looks.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Text is set directly, without key events or focus changes.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void openingShowsTheFormWithTheSchemeList() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        AutoCompleteTextView scheme = activity.findViewById(R.id.edit_scheme);
        assertEquals(3, scheme.getAdapter().getCount());
        assertEquals("playready", scheme.getAdapter().getItem(1));
        assertFalse(activity.isFinishing());
        // Opened from the launcher action, the form puts an AdView into ADS; the forwarding test
        // below shows ADS left empty.
        assertTrue(((LinearLayout) activity.findViewById(R.id.ADS)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void playSendsEveryFieldToThePlayer() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The spaces around the URL are typed on purpose: the forwarded link arrives trimmed.
        type(activity, R.id.edit_url, " http://127.0.0.1/live.m3u8 ");
        type(activity, R.id.edit_title, "News");
        type(activity, R.id.edit_useragent, "UA/1");
        type(activity, R.id.edit_referer, "http://ref/");
        type(activity, R.id.edit_cookie, "a=b");
        type(activity, R.id.edit_key, "http://licence/");
        // The scheme is free text here and is passed on unchanged, though it is not one of the
        // dropdown entries.
        type(activity, R.id.edit_scheme, "my-scheme");
        activity.findViewById(R.id.materialbutton1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1/live.m3u8", started.getStringExtra("link"));
        assertEquals("News", started.getStringExtra("title"));
        assertEquals("UA/1", started.getStringExtra("useragent"));
        assertEquals("http://ref/", started.getStringExtra("referer"));
        // Origin was never typed, and the play button forwards an empty string rather than leaving
        // the extra out; the link-launch test shows the opposite for referer.
        assertEquals("", started.getStringExtra("origin"));
        assertEquals("a=b", started.getStringExtra("cookie"));
        assertEquals("http://licence/", started.getStringExtra("key"));
        assertEquals("my-scheme", started.getStringExtra("scheme"));
    }

    @Test
    public void playWarnsForTheUrlFirstThenForTheTitle() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // A URL of only spaces counts as none, so the first click stops at the first check with
        // its toast.
        type(activity, R.id.edit_url, "  ");
        activity.findViewById(R.id.materialbutton1).performClick();
        assertEquals("⚠️ الرجاء إدخال رابط البث (URL)", ShadowToast.getTextOfLatestToast());

        // With a URL but an empty title, the second click shows a different toast, and neither
        // click starts an activity.
        type(activity, R.id.edit_url, "http://127.0.0.1/live.m3u8");
        activity.findViewById(R.id.materialbutton1).performClick();
        assertEquals("⚠️ الرجاء إدخال عنوان للقناة", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingTheSchemeFieldShowsTheList() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        AutoCompleteTextView scheme = activity.findViewById(R.id.edit_scheme);
        // A click on the field itself opens its dropdown without any typing.
        scheme.performClick();
        assertTrue(scheme.isPopupShowing());
    }

    @Test
    public void privacyPictureOpensThePrivacyScreen() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.imageview1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
        // PrivacyActivity sets a bare TextView as its content view, so that view is the first
        // child of the content frame.
        TextView statement = (TextView) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(privacy.getString(R.string.privacy_statement), statement.getText().toString());
    }

    @Test
    public void launchWithALinkForwardsToThePlayerAndCloses() {
        // The extras here are named user_agent and playready, and the form forwards them as
        // useragent and scheme; key keeps its name.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .putExtra("link", "http://127.0.0.1/live.m3u8")
                .putExtra("user_agent", "UA/2")
                .putExtra("playready", "widevine")
                .putExtra("key", "http://licence/");
        MainActivity activity = launch(intent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1/live.m3u8", started.getStringExtra("link"));
        assertEquals("UA/2", started.getStringExtra("useragent"));
        assertEquals("widevine", started.getStringExtra("scheme"));
        assertEquals("http://licence/", started.getStringExtra("key"));
        // An extra missing from the incoming intent is left out of the forwarded one, unlike the
        // empty strings the play button sends.
        assertFalse(started.hasExtra("referer"));
        assertTrue(activity.isFinishing());
        // Forwarding closes the form at once, and no AdView is added to ADS.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ADS)).getChildCount());
    }

    @Test
    public void launchWithAnEmptyLinkKeepsTheForm() {
        // An empty link counts as none: nothing is forwarded, the form stays, and the ad is added
        // as usual.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).putExtra("link", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(((LinearLayout) activity.findViewById(R.id.ADS)).getChildAt(0) instanceof AdView);
    }

    private static void connectThroughAVpn() {
        // From here on, the shadow ConnectivityManager reports VPN transport for the active
        // network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
    }

    @Test
    public void vpnBringsADialogThatClosesTheApp() throws InterruptedException {
        connectThroughAVpn();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The check is given 100 ms of real time, then anything it posted to the main looper is
        // run.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be cancelled, so only its positive button, which finishes the form,
        // closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vpnChecksStopWithTheFormAndStartAgainWithIt() throws InterruptedException {
        ActivityController<MainActivity> form = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The form is paused and stopped before the VPN appears, and a full second later it still
        // has no dialog of its own, so a stopped form does not check.
        form.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        connectThroughAVpn();
        Thread.sleep(1000);
        assertFalse(showsADialog(form.get()));

        // start alone, without resume, brings the checks back, and the dialog appears within 100
        // ms.
        form.start();
        Thread.sleep(100);
        assertTrue(showsADialog(form.get()));
    }

    // Forms of earlier tests are never stopped, so their checks may show dialogs too.
    private static boolean showsADialog(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the activity it belongs to, so the base context is compared
            // rather than the context itself.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity) return true;
        }
        return false;
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        // Back opens a confirmation dialog: the negative button shows one toast and keeps the
        // form, and the positive button shows another and finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ext", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchingTheScrollViewHidesTheKeyboard() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View field = activity.findViewById(R.id.edit_url);
        // Focus and a visible keyboard are set up through the shadows first, so the assertion
        // shows that the touch hides the keyboard, not that it never appeared.
        shadowOf(activity).setCurrentFocus(field);
        imm.showSoftInput(field, 0);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) inside the scroll view is dispatched, with no move or up
        // event after it.
        activity.findViewById(R.id.v_scroll).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void publicHelpersRun() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.showMessage("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The test accepts both bounds, 2 and 5, as results.
        int random = activity.getRandom(2, 5);
        assertTrue(random >= 2 && random <= 5);
        // getDip scales by screen density: 16 gives 16 at density 1.0 and 32 at density 2.0.
        assertEquals(16 * activity.getResources().getDisplayMetrics().density, activity.getDip(16), 0.001);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.getDisplayWidthPixels());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, activity.getDisplayHeightPixels());
        int[] location = new int[2];
        activity.findViewById(R.id.materialbutton1).getLocationInWindow(location);
        // getLocationX and getLocationY match window coordinates as given by getLocationInWindow.
        assertEquals(location[0], activity.getLocationX(activity.findViewById(R.id.materialbutton1)));
        assertEquals(location[1], activity.getLocationY(activity.findViewById(R.id.materialbutton1)));

        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d"}));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemChecked(1, true);
        list.setItemChecked(3, true);
        list.setItemChecked(3, false);
        list.setItemChecked(2, true);
        // Rows 1 and 3 are checked, then 3 is unchecked and 2 checked, so 1 and 2 remain; they
        // come back as doubles in ascending order.
        assertEquals(Arrays.asList(1.0, 2.0), activity.getCheckedItemPositionsToArray(list));
    }
}
