/*
 * This activity collects a stream link, a title and optional playback settings (user agent,
 * referer, origin, cookie, key and a DRM scheme picked from a dropdown) and passes them as extras
 * to PlayerActivity. On creation it binds the views, sets the ad request configuration and then
 * runs the User Messaging Platform consent flow, which initializes the Mobile Ads SDK once consent
 * is obtained or not required. A launch intent carrying a non-empty "link" extra is forwarded to
 * PlayerActivity, and this screen finishes without showing the form; otherwise a banner ad is
 * added to the form. While the activity is started, a timer task polls the active network and
 * blocks use of the app behind a dialog when the network runs over a VPN.
 */
package com.brasatec.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	
        /**
         * One Timer serves every start of the activity and is cancelled in onDestroy; a cancelled
         * Timer cannot schedule again.
         */
        private Timer _timer = new Timer();
        private Intent intent = new Intent();
        /**
         * The same Intent object is reused on every tap of the image. Its target class is set each
         * time before it is started.
         */
        private Intent privacyIntent = new Intent();
	
	private LinearLayout linear65;
	private ScrollView v_scroll;
	private ImageView imageview1;
	private TextView textview3;
	private LinearLayout linear66;
	private MaterialCardView cardview16;
	private LinearLayout ADS;
	private LinearLayout linear67;
	private TextView textview2;
	private TextInputLayout textinputlayout121;
	private TextInputLayout textinputlayout122;
	private LinearLayout linear68;
	private TextInputLayout textinputlayout125;
	private TextInputLayout textinputlayout126;
	private TextInputLayout textinputlayout127;
	private TextInputLayout textinputlayout128;
	private TextView textview8;
	private MaterialButton materialbutton1;
	private TextInputEditText edit_title;
	private TextInputEditText edit_url;
	private TextInputLayout textinputlayout123;
	private TextInputLayout textinputlayout124;
        private TextInputEditText edit_origin;
	private AutoCompleteTextView edit_scheme;
	private TextInputEditText edit_referer;
	private TextInputEditText edit_cookie;
	private TextInputEditText edit_key;
        private TextInputEditText edit_useragent;
	
	/**
	 * Holds the task created by the latest onStart, so onStop can cancel that exact task.
	 */
	private TimerTask vpn_checker;
	private RequestNetwork apiRequest;
	private RequestNetwork.RequestListener _apiRequest_request_listener;
	/**
	 * Created in initialize and replaced by a new builder on every back press.
	 */
	private AlertDialog.Builder dialog;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		// Runs before initializeLogic, which reads the edit_scheme and ADS fields that initialize
		// assigns.
		initialize(_savedInstanceState);
                java.util.List<String> testDeviceIds = java.util.Arrays.asList();
                // The request configuration is set before initializeLogic, where ads may be
                // initialized and a banner loaded, so it applies to those requests.
                com.google.android.gms.ads.RequestConfiguration configuration = new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                com.google.android.gms.ads.MobileAds.setRequestConfiguration(configuration);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear65 = findViewById(R.id.linear65);
		v_scroll = findViewById(R.id.v_scroll);
		imageview1 = findViewById(R.id.imageview1);
		textview3 = findViewById(R.id.textview3);
		linear66 = findViewById(R.id.linear66);
		cardview16 = findViewById(R.id.cardview16);
		ADS = findViewById(R.id.ADS);
		linear67 = findViewById(R.id.linear67);
		textview2 = findViewById(R.id.textview2);
		textinputlayout121 = findViewById(R.id.textinputlayout121);
		textinputlayout122 = findViewById(R.id.textinputlayout122);
		linear68 = findViewById(R.id.linear68);
		textinputlayout125 = findViewById(R.id.textinputlayout125);
		textinputlayout126 = findViewById(R.id.textinputlayout126);
		textinputlayout127 = findViewById(R.id.textinputlayout127);
		textinputlayout128 = findViewById(R.id.textinputlayout128);
		textview8 = findViewById(R.id.textview8);
		materialbutton1 = findViewById(R.id.materialbutton1);
		edit_title = findViewById(R.id.edit_title);
		edit_url = findViewById(R.id.edit_url);
		textinputlayout123 = findViewById(R.id.textinputlayout123);
		textinputlayout124 = findViewById(R.id.textinputlayout124);
                edit_origin = findViewById(R.id.edit_origin);
		edit_referer = findViewById(R.id.edit_referer);  
		edit_cookie = findViewById(R.id.edit_cookie);
		edit_key = findViewById(R.id.edit_key);
                edit_useragent = findViewById(R.id.edit_useragent);
		edit_scheme = findViewById(R.id.edit_scheme);
		apiRequest = new RequestNetwork(this);
		dialog = new AlertDialog.Builder(this);
		
		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				privacyIntent.setClass(getApplicationContext(), PrivacyActivity.class);
				startActivity(privacyIntent);
			}
		});
		
		// Every field is read and trimmed on each tap. Only the link and title are required, and
		// all other values are passed on even when they are empty strings.
		materialbutton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
			    String url = edit_url.getText().toString().trim();
			    String title = edit_title.getText().toString().trim();
			    String ua = edit_useragent.getText().toString().trim();
			    String ref = edit_referer.getText().toString().trim();
                            String origin = edit_origin.getText().toString().trim();
			    String cookie = edit_cookie.getText().toString().trim();
			    String key = edit_key.getText().toString().trim();
			    String sc = edit_scheme.getText().toString().trim();

			    // The link is checked first, so when both fields are blank only the link warning
			    // appears. Each failed check returns before any activity is started.
			    if (url.isEmpty()) {
			        Toast.makeText(getApplicationContext(), "⚠️ الرجاء إدخال رابط البث (URL)", Toast.LENGTH_SHORT).show();
				return;
			    }
			    if (title.isEmpty()) {
			        Toast.makeText(getApplicationContext(), "⚠️ الرجاء إدخال عنوان للقناة", Toast.LENGTH_SHORT).show();
				return;
			    }

			    // The form sends the keys "useragent" and "scheme", the same keys the forwarding
			    // path below writes for PlayerActivity.
			    Intent in = new Intent();
			    in.putExtra("title", title);
			    in.putExtra("link", url);

			    in.putExtra("useragent", ua);
			    in.putExtra("referer", ref);
                            in.putExtra("origin", origin);
			    in.putExtra("cookie", cookie);
			    in.putExtra("key", key);
			    in.putExtra("scheme", sc);

			    in.setClass(getApplicationContext(), PlayerActivity.class);
			    startActivity(in);
			}
		});
		
		_apiRequest_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				
			}
		};
	}
	
	private void initializeLogic() {
                // Default parameters are used, with no debug settings and no age flag.
                com.google.android.ump.ConsentRequestParameters params = new com.google.android.ump.ConsentRequestParameters.Builder().build();
                
                final com.google.android.ump.ConsentInformation consentInformation = com.google.android.ump.UserMessagingPlatform.getConsentInformation(this);

                // The update runs asynchronously. The form is loaded only after it succeeds and
                // reports that a form is available, and an update failure is ignored.
                consentInformation.requestConsentInfoUpdate(this, params, new com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                        public void onConsentInfoUpdateSuccess() {
            // The consent information state was updated.
            // You are now ready to check if a form is available.
                			if (consentInformation.isConsentFormAvailable()) {
                                    com.google.android.ump.UserMessagingPlatform.loadConsentForm(MainActivity.this, new com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadSuccessListener(){
                            @Override
                            public void onConsentFormLoadSuccess(com.google.android.ump.ConsentForm consentForm) {
                              // The consent form was loaded.
                              // Form can be shown immediately or stored for later.
                              if (consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.REQUIRED) {
                                // The form is shown only when the status is REQUIRED. After the
                                // user dismisses it, the status is read again, and ads are
                                // initialized only if consent was obtained or was not required.
                                // The error passed to the dismiss callback is not examined.
                                consentForm.show(MainActivity.this, new com.google.android.ump.ConsentForm.OnConsentFormDismissedListener() {
                                  @Override  
                                  public void onConsentFormDismissed(com.google.android.ump.FormError formError) {

                                    if (consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED
                                    ||  consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                                      // Google Mobile Ads SDK can request ads.
                                      com.google.android.gms.ads.MobileAds.initialize(MainActivity.this);
                                    }

                                  }
                                });
                              } else if (consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED
                                  ||  consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED) {

                                // A form can load while consent is already settled. In that case
                                // ads are initialized at once, without showing the form.
                                com.google.android.gms.ads.MobileAds.initialize(MainActivity.this);

                              }
                            }
                          },
                          new com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                            @Override
                            public void onConsentFormLoadFailure(com.google.android.ump.FormError formError) {

                            }
                          });
                			}

                            }
                  }, new com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(com.google.android.ump.FormError formError) {

                    }
                  });

                // This check runs right after the asynchronous update is requested, so it reads
                // the status held at that moment, which can come from an earlier session. On a
                // first run the callbacks above can start ads instead.
                if (consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED || consentInformation.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    com.google.android.gms.ads.MobileAds.initialize(MainActivity.this);
                }

                String[] SCHEMES = {"widevine", "playready", "clearkey"};
                ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, SCHEMES);
                edit_scheme.setAdapter(adapter);

                // إضافة OnClickListener لإظهار القائمة عند الضغط
			    edit_scheme.setOnClickListener(new android.view.View.OnClickListener() {
			    @Override
			    public void onClick(android.view.View v) {
				// An AutoCompleteTextView normally lists suggestions only after some text is
				// typed. Calling showDropDown on a tap opens the three schemes at once.
				edit_scheme.showDropDown();
			    }
			});

                // Panning keeps the focused field visible above the keyboard without resizing the
                // layout.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                
                // This adapter replaces the one set above, so the dropdown shows this list.
                String[] SCHEME1 = {"widevine", "playready", "clearkey"};
                ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,SCHEME1);

			    // تعيين المهايئ لـ edit_scheme
			    edit_scheme.setAdapter(adapter1);
                // A view keeps a single click listener, so this one replaces the earlier listener.
                // It also checks the view type before opening the dropdown.
                edit_scheme.setOnClickListener(new android.view.View.OnClickListener() {
			    @Override
			    public void onClick(android.view.View v) {
			        if (v instanceof AutoCompleteTextView) {
			            ((AutoCompleteTextView) v).showDropDown();
			    }
			}
		});
                // The scroll view is looked up again by id, and the touch listener is attached
                // only when it exists.
                if (findViewById(R.id.v_scroll) != null) {
			    findViewById(R.id.v_scroll).setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(android.view.View _view, android.view.MotionEvent _motionEvent) {
					// دالة لإخفاء الكيبورد (Keyboard)
					android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is hidden only when some view has focus, because its window
					// token is needed to close it.
					android.view.View currentView = getCurrentFocus();
					if (currentView != null && imm != null) {
					    imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
					}
					// Returning false leaves the touch unconsumed, so the scroll view still
					// scrolls while the keyboard closes.
					return false;
				}
			    });
			}
               
                // This local variable holds the launch intent and hides the field of the same name
                // within this method.
                Intent intent = getIntent();
                
                // The banner goes on the form only when the form stays on screen, not on a launch
                // that forwards a link and closes it.
                if (intent == null || intent.getStringExtra("link") == null || intent.getStringExtra("link").equals("")) {
                    // The banner is built in code and added to the ADS container. The request is
                    // sent right after the view is attached.
                    AdView adView = new AdView(this);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    ADS.addView(adView);AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                
                // Forwarding path. A launch with extras but with a null or empty "link" returns
                // here and leaves the form on screen. This is the last step of the method, so
                // nothing else is skipped.
                if (intent != null && intent.getExtras() != null) {
			    String link = intent.getStringExtra("link");

			    if (link == null || link.equals("")) {
				// لا شيء... يمكن إظهار واجهة التطبيق العادية أو رسالة
				return;
			    }

			    // إعداد Intent للـ PlayerActivity
			    Intent playerIntent = new Intent(this, PlayerActivity.class);

			    // الرابط الأساسي
			    playerIntent.putExtra("link", link);

			    // قراءة الخيارات الفردية من الـ Intent الوارد
			    String scheme = intent.getStringExtra("playready");
			    // Incoming keys are mapped to the keys PlayerActivity reads: "playready" becomes
			    // "scheme" and "user_agent" becomes "useragent". Key, referer, origin and cookie
			    // keep their names.
			    String key = intent.getStringExtra("key");
			    String ua = intent.getStringExtra("user_agent");
			    String ref = intent.getStringExtra("referer");
                            String origin = intent.getStringExtra("origin");
			    String cookie = intent.getStringExtra("cookie");

			    // Absent extras are left out rather than sent as empty strings, so PlayerActivity
			    // sees them as missing. This differs from the form path, which always sends every
			    // key.
			    if (scheme != null) playerIntent.putExtra("scheme", scheme);
			    if (key != null) playerIntent.putExtra("key", key);
			    if (ua != null) playerIntent.putExtra("useragent", ua);
			    if (ref != null) playerIntent.putExtra("referer", ref);
                            if (origin != null) playerIntent.putExtra("origin", origin);
			    if (cookie != null) playerIntent.putExtra("cookie", cookie);

			    // إرسال إلى PlayerActivity
			    startActivity(playerIntent);

			    // إنهاء MainActivity حتى لا تظهر الواجهة
			    finish();
			}
                
                
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Timer tasks run on the Timer's own thread. The check is posted to the UI thread because
		// it builds and shows a dialog.
		vpn_checker = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
						android.net.Network nw = cm.getActiveNetwork();
						// With no active network there is nothing to test, and the task stays
						// scheduled for the next tick.
						if (nw == null) return;

						android.net.NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
						boolean isVpn = (actNw != null) && actNw.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN);
						if (isVpn) {
							// The task is cancelled before the dialog is shown, so later ticks do
							// not open more dialogs on top of it.
							vpn_checker.cancel();
							final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
							dialog.setTitle("تنبيه");
							dialog.setMessage("يجب إيقاف الـ VPN لاستخدام التطبيق.");
							dialog.setCancelable(false); // يمنع إغلاق النافذة بالنقر خارجها
							dialog.setPositiveButton("إغلاق التطبيق", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface _dialog, int _which) {
									finishAffinity(); // يغلق التطبيق كله
								}
							});
							dialog.create().show();
						}
					}
				});
			}
		};
		// The first check runs after 1 ms and then every 800 ms. Each onStart makes a new task on
		// the one shared Timer, and onStop cancels it, so checks run only while the form is started.
		_timer.scheduleAtFixedRate(vpn_checker, 1, 800);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStart always runs before onStop, so vpn_checker is already set here.
		vpn_checker.cancel();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer ends its thread. This runs last, because the activity is going
		// away.
		_timer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		// A fresh builder with the Holo light theme is made on every back press. The default back
		// behaviour is not called, so the activity closes only through the Yes button.
		dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setTitle("Exit");
		dialog.setMessage("》 Exit the app ? 《");
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				SketchwareUtil.showMessage(getApplicationContext(), "Ext");
				// finishAffinity closes this activity and the activities below it in the same task
				// that share its affinity.
				MainActivity.this.finishAffinity();
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				dialog.setCancelable(false);
				SketchwareUtil.showMessage(getApplicationContext(), "Home");
			}
		});
		dialog.create().show();
	}
	
	@Deprecated
	public void showMessage(String _s) {
		// Uses the application context, so the toast does not depend on this activity staying
		// alive.
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		// Fills the array with the view's x and y in window coordinates, meaning relative to the
		// window and not to the screen.
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive. For min 2 and max 5, nextInt(4) yields 0 to 3, and adding 2
		// gives 2 to 5. If max is below min, the bound is not positive and nextInt throws
		// IllegalArgumentException.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// The sparse array can hold positions whose value is false, so each entry is tested before
		// its key is added. For example, checked rows 0 and 3 give [0.0, 3.0].
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels with the current display density. For example, 16 dp at density
		// 2.0 gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		// Reads the current display metrics, so the width changes with orientation.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
}
