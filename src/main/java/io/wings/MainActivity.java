/*
 * Runs a game hosted in a full-screen WebView and lays native overlays over it: a main menu, touch
 * controls, a continue screen, a please-wait screen and connection info. Native code sends
 * commands into the page as JavaScript through evaluateJavaScript. The page answers through the
 * JS_messageHandlers bridge, whose callbacks move onto the UI thread and update the shared boolean
 * flags. A connection starts only once the server address has been fetched and the page has
 * loaded, in whichever order these arrive. Touches on the root layout become joystick and shooting
 * state that is pushed to the page on every handled event.
 */
package io.wings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Created in onStop to finish the activity after a minute in the background, and cancelled in
	 * onStart or onDestroy.
	 */
	private ScheduledExecutorService _finishActivityScheduler;

	private static final String WEBSITE_ADDRESS = "http://arcade.example/mobiledevtest";

	/**
	 * Connection and screen state shared by the UI handlers and the page callbacks; all writes
	 * happen on the UI thread. _loaded means the page reported didLoad; _connecting and _connected
	 * block duplicate connect calls; _clickedPlay records that the player asked to play before a
	 * connection existed.
	 */
	private boolean _webViewLoading = false;
	private boolean _webViewActive = false;
	private boolean _loaded = false;
	private boolean _connecting = false;
	private boolean _connected = false;
	private boolean _clickedPlay = false;
	private boolean _inGame = false;

	private WebView _webView;

	public void onClickBackground(View ignore) {
		hideSoftKeyboard();
		goFullScreen();
	}

	public void onClickNicknameText(View ignore) {
		// The delay lets the soft keyboard open before the system bars are hidden again.
		dispatchAfter(1.0f, () -> goFullScreen());
	}

	public void onActionNicknameText(View v) {
		onClickPlayOnline(v);
	}

	/**
	 * If a connection already exists the game is shown and entered at once. Otherwise the
	 * connection overlay is shown and didConnect enters the game later, because _clickedPlay is
	 * set here.
	 */
	public void onClickPlayOnline(View v) {
		hideSoftKeyboard();
		goFullScreen();
		_clickedPlay = true;

		//if there is a connection to the game server:
		if (_connected) {
			enableView(_inputView);
			enableWebView();
			enterGame();

			// else if no connection to game server is estabilished:
		} else {
			showConnectionInfo();
			connect();
		}
	}

	private void enterGame() {
		debug("Entering game!");
		// JSONObject.quote turns the nickname into a quoted, escaped JavaScript string literal, so
		// a nickname such as He"y becomes "He\"y" and cannot break the call.
		evaluateJavaScript("enterGame(" + JSONObject.quote(_nicknameText.getText().toString()) + ");");
	}

	private void fetchServer() {
		// The fetch callback may arrive off the UI thread, so serverReceived is posted back to it
		// before any view or flag is touched.
		MasterConnection.fetchServer(() -> {
			this.runOnUiThread(() -> {
				serverReceived();
			});
		});
	}

	private void serverReceived() {
		debug("serverReceived: " + MasterConnection.roomAddress);
		connect();
	}

	private void connect() {
		// The guard makes connect idempotent and order-independent. It is called after the address
		// arrives, after didLoad, on retries and on Play, but it only acts when the address and
		// the page are both ready and no attempt is running or done.
		if (!MasterConnection.addressReceived || !_loaded || _connecting || _connected) {
			debug("Not connecting " + _connecting + ", " + _clickedPlay);
			return;
		}

		debug("CONNECTING NOW!...");
		_connecting = true;

		String connectJS = "connectToServer(" + JSONObject.quote(String.valueOf(MasterConnection.roomAddress)) + ");";
		debug("ConnectJS: " + connectJS);
		evaluateJavaScript(connectJS);
	}

	private void disconnect() {
		debug("Calling disconnect. " + _connecting);
		if (_connected) {
			evaluateJavaScript("disconnect();");
		}
	}

	private static void debug(String text) {
	}

	static JSONObject parseJson(String jsonString) {
		// Any parse failure yields null, so callers must handle a null object.
		try {
			return new JSONObject(jsonString);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Exposed to the page as "messageHandlers". The bridge invokes these methods on a thread other
	 * than the UI thread, so each one posts its work to the UI thread before touching views or
	 * flags.
	 */
	public class JS_messageHandlers
	{
		@JavascriptInterface
		public void didLoad(String ignore) {
			runOnUiThread(() -> {
				debug("didLoad " + ignore);

				_loaded = true;
				connect();
			});
		}

		@JavascriptInterface
		public void connectionClosed(String message) {
			runOnUiThread(() -> {
				debug("connectionClosed " + message);

				// A drop during play sends the player back to the connection overlay. A drop while
				// the continue countdown runs cancels the countdown and closes the continue view.
				if (_inGame) {
					_inGame = false;
					showConnectionInfo();
				}
				if (continueIsCounting()) {
					resetContinueCountdown();
					hideContinueView();
				}

				disableInput();

				// Every fifth consecutive drop (counter values 5, 10, 15…) fetches a fresh server
				// address. The flags are cleared before the retry that follows one second later,
				// so the connect guard lets it through.
				_reconnectCounter++;
				if (_reconnectCounter % 5 == 0) {
					fetchServer();
				}

				_connected = false;
				_connecting = false;

				dispatchAfter(1.0f, () -> { connect(); });
			});
		}

		@JavascriptInterface
		public void didConnect(String message) {
			runOnUiThread(() -> {
				debug("didConnect " + message);

				hideConnectionInfo();

				_connected = true;
				_connecting = false;
				_admobInterstitial.fetchAd();

				// If the player has not pressed Play, the connection stays open while the game
				// view stays hidden and paused.
				if (_clickedPlay) {
					enableView(_inputView);
					enableWebView();
					enterGame();
				} else {
					disableView(_inputView);
					disableWebView();
				}
			});
		}

		@JavascriptInterface
		public void didEnterGame(String ignore) {
			runOnUiThread(() -> {
				debug("didEnterGame " + ignore);

				_clickedPlay = false;
				_inGame = true;
				enableInput();
			});
		}

		@JavascriptInterface
		public void wasKilled(String jsonString) {
			runOnUiThread(() -> {
				debug("wasKilled " + jsonString);
				JSONObject json = parseJson(jsonString);

				// If the payload is not valid JSON, parseJson returns null and getInt throws. The
				// exception is caught, so the score falls back to 0.
				int score = 0;
				try {
					score = json.getInt("score");
				} catch (Exception e) {
					e.printStackTrace();
				}
				_lastScore = score;

				disableInput();

				// When an interstitial is shown, the callback set in onCreate opens the continue
				// screen after the ad. Otherwise the continue screen opens directly.
				if (_admobInterstitial.canDisplayAd() && !Store.isRemoveAdsPurchased()) {
					dispatchAfter(0.5f, () -> { _admobInterstitial.displayAd(); });
				} else {
					showContinueScreen();
				}

				_admobInterstitial.decreaseCounter();
			});
		}
	}

	private void continueClicked() {
		hideContinueView();
		enterGame();
	}

	/**
	 * Returns to the main menu: the connection is closed, a new server address is fetched, and
	 * every game overlay is hidden. _connected is cleared here so the next Play goes through
	 * showConnectionInfo and connect.
	 */
	private void continueTimedOut() {
		_inGame = false;
		disconnect();
		fetchServer();

		hideContinueView();
		disableWebView();

		disableView(_inputView);
		disableView(_connectionInfoView);

		_clickedPlay = false;
		_connected = false;
	}

	private void handleWebViewLoadingError(String url) {
		// Only a failure of the main page triggers a reload. Errors from sub-resources carry other
		// URLs and are ignored. Clearing _webViewLoading lets loadWebView pass its guard again.
		if (WEBSITE_ADDRESS.equals(url)) {
			_webViewLoading = false;
			dispatchAfter(1.0f, () -> { loadWebView(); });
		}
	}

	private void continueCountdownTick() {
		debug("continueCountdownTick");

		// Starting from 10, the label shows 9 at 1 s and 0 at 10 s. At 11 s the number reaches -1
		// and the countdown times out.
		_countdownNumber--;

		// Stop if countdown run out or continue view clicked.
		if (_countdownNumber < 0 || _countdownScheduler == null) {
			resetContinueCountdown();

			continueTimedOut();

		} else {
			_countdownLabel.setText("" + _countdownNumber);
			// Each tick schedules the next one on the single-thread scheduler and hops back to the
			// UI thread to update the label.
			_countdownScheduler.schedule(() -> {
				runOnUiThread(() -> {
					continueCountdownTick();
				});
			}, 1000, TimeUnit.MILLISECONDS);
		}
	}

	private void startContinueCountdown() {
		// Relies on resetContinueCountdown or the field initializer having set the number back to
		// 10.
		_countdownLabel.setText("" + _countdownNumber);
		_countdownScheduler = Executors.newScheduledThreadPool(1);
		_countdownScheduler.schedule(() -> {
			runOnUiThread(() -> {
				continueCountdownTick();
			});
		}, 1000, TimeUnit.MILLISECONDS);
	}

	private void resetContinueCountdown() {
		_countdownNumber = 10;
		if (_countdownScheduler != null) {
			_countdownScheduler.shutdownNow();
			_countdownScheduler = null;
		}
	}

	private void loadWebView() {
		// Loads the page only once. _webViewLoading blocks repeat requests while a load is in
		// flight, and _loaded blocks them after didLoad.
		if (!_loaded && !_webViewLoading) {
			_webViewLoading = true;
			_webView.loadUrl(WEBSITE_ADDRESS);
		}
	}

	@Override
	public void onBackPressed() {
		if (_connectionInfoView.isEnabled()) {
			onClickConnectingCancelButton(null);
		} else if (_continueView.isEnabled()) {
			onClickContinueLeaveButton(null);
		} else if (!_webView.isEnabled()) {
			moveTaskToBack(false);
		}
	}

	public void onClickConnectingCancelButton(View ignore) {
		cancelConnecting();
	}

	private void cancelConnecting() {
		continueTimedOut();
	}

	private boolean continueIsCounting() {
		return _countdownScheduler != null;
	}

	public void onClickContinueButton(View ignore) {
		resetContinueCountdown();
		continueClicked();
	}

	public void onClickContinueLeaveButton(View ignore) {
		resetContinueCountdown();
		continueTimedOut();
	}

	private void showContinueScreen() {
		_scoreLabel.setText("" + _lastScore);
		enableView(_continueView);
		startContinueCountdown();
	}

	void goFullScreen() {
		// Builds the immersive flags by API level. Older devices can only hide the navigation bar.
		// Jelly Bean adds fullscreen and stable layout flags, and KitKat makes the mode sticky.
		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after dialogs or app switches, and the system bars may have been restored
		// by then.
		if (hasFocus) {
			goFullScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Store.init(this);
		SharedPreferences defaultPreferences = getPreferences(MODE_PRIVATE);

		// The root layout sees every touch before its children, forwards it to onInputTouchEvent,
		// and then returns the default result. The overlays therefore still receive the same
		// events.
		_rootView = new RelativeLayout(this) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				onInputTouchEvent(event);
				return super.onInterceptTouchEvent(event);
			}
		};

		setContentView(_rootView);

		// Started before the page loads, so the address request and the page load run in parallel.
		// connect waits for both.
		fetchServer();

		// Create view group parameters.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;

		// Create main menu overlay
		_mainMenuView = getLayoutInflater().inflate(R.layout.main_menu, null);
		// Children of the RelativeLayout are stacked in the order added: main menu at the bottom,
		// then the web view, controls, continue screen, please-wait, and connection info on top.
		_rootView.addView(_mainMenuView, params);

		_nicknameText = _mainMenuView.findViewById(R.id.nicknameText);
		_nicknameText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				onActionNicknameText(v);
				return true;
			}
			return false;
		});

		_removeAdsButton = _mainMenuView.findViewById(R.id.removeAdsButton);
		// The remove-ads button is shown only if an earlier notifyAdsEnabled stored true under
		// "adsie".
		if (!defaultPreferences.getBoolean("adsie", false)) {
			disableView(_removeAdsButton);
		}

		_webView = new WebView(this);
		_rootView.addView(_webView, params);
		_webView.setLayoutParams(params);
		_webView.setFocusable(false);
		_webView.setFocusableInTouchMode(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setVerticalScrollBarEnabled(false);

		WebSettings webSettings = _webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBlockNetworkLoads(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setDefaultFontSize(24);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The older error callback is handled only below Marshmallow and the request-based
				// one only from Marshmallow on, so each failure is processed once.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					handleWebViewLoadingError(failingUrl);
				}
			}

			@Override
			public void onReceivedError(final WebView view, final WebResourceRequest req, WebResourceError rerr) {
				super.onReceivedError(view, req, rerr);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					handleWebViewLoadingError(req.getUrl().toString());
				}
			}
		});
		// The bridge must be registered before loadWebView, so the page can call didLoad.
		_webView.addJavascriptInterface(new JS_messageHandlers(), "messageHandlers");
		loadWebView();

		// Create input overlay.
		_inputView = getLayoutInflater().inflate(R.layout.game_ui, null);
		_rootView.addView(_inputView, params);

		_joystickInImage = _inputView.findViewById(R.id.joystickIn);
		_joystickOutImage = _inputView.findViewById(R.id.joystickOut);
		_cursorImage = _inputView.findViewById(R.id.shoot);
		_tutorialView = _inputView.findViewById(R.id.tutorial);

		_tutorialDone = defaultPreferences.getBoolean("tutorialDone", false);
		// Once the tutorial is finished it is removed from the hierarchy. Otherwise it stays
		// hidden until enableInput fades it in.
		if (_tutorialDone) {
			((ViewManager)_tutorialView.getParent()).removeView(_tutorialView);
		} else {
			disableView(_tutorialView);
		}

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		_viewWidth = size.x;
		_viewHeight = size.y;
		// Controls sit at 16% and 84% of the width and 70% of the height. On a 1920x1080 display
		// the joystick centre is at (307, 756) and the shoot button at (1612, 756).
		_joystickX = (int) (_viewWidth * 0.16f);
		_joystickY = (int) (_viewHeight * 0.70f);
		setViewCenterPosition(_joystickOutImage, _joystickX, _joystickY);
		setViewCenterPosition(_joystickInImage, _joystickX, _joystickY);
		int cursorX = (int) (_viewWidth * 0.84f);
		int cursorY = (int) (_viewHeight * 0.70f);
		setViewCenterPosition(_cursorImage, cursorX, cursorY);
		_joystickOutImage.setAlpha(0.0f);
		_joystickInImage.setAlpha(0.0f);
		_cursorImage.setAlpha(0.0f);

		// Create continue overlay.
		_continueView = getLayoutInflater().inflate(R.layout.continue_menu, null);
		_rootView.addView(_continueView, params);

		_countdownLabel = _continueView.findViewById(R.id.countdownLabel);
		_scoreLabel = _continueView.findViewById(R.id.scoreLabel);

		// Create waiting for server overlay.
		_pleaseWaitView = getLayoutInflater().inflate(R.layout.waiting_menu, null);
		_rootView.addView(_pleaseWaitView, params);

		// Create connection info overlay.
		_connectionInfoView = getLayoutInflater().inflate(R.layout.connection_info_menu, null);
		_rootView.addView(_connectionInfoView, params);

		// set initial visibilities
		enableView(_mainMenuView);
		disableView(_webView);
		disableView(_inputView);
		disableView(_continueView);
		disableView(_pleaseWaitView);
		disableView(_connectionInfoView);

		_admobInterstitial = new AdmobInterstitial(this);
		// The continue screen opens after an interstitial through this callback, mirroring the
		// direct branch in wasKilled.
		_admobInterstitial.setCallback(() -> showContinueScreen());
	}

	@Override
	protected void onDestroy() {
		debug("onDestroy");

		((ViewManager)_webView.getParent()).removeView(_webView);
		_webView.destroy();

		if (_finishActivityScheduler != null) {
			_finishActivityScheduler.shutdownNow();
			_finishActivityScheduler = null;
		}

		Store.destroy();
		super.onDestroy();
	}

	public void onInputTouchEvent(MotionEvent event) {
		if (!_inputEnabled) {
			return;
		}

		// Controls are updated and sent to the page only for events that changed or belong to a
		// tracked pointer. Once more than 100 such events have been handled, the tutorial is
		// marked done.
		if (processTouchEvent(event)) {
			updateControls();

			if (!_tutorialDone) {
				_fadeCounter++;
				if (_fadeCounter > 100) {
					finishTutorial();
				}
			}
		}
	}

	private void finishTutorial() {
		_tutorialDone = true;
		// Stored in the activity preferences, so onCreate removes the tutorial on later launches.
		SharedPreferences.Editor defaultPreferencesEditor = getPreferences(MODE_PRIVATE).edit();
		defaultPreferencesEditor.putBoolean("tutorialDone", _tutorialDone);
		defaultPreferencesEditor.apply();
		fadeView(_tutorialView, false, 0.5f);
	}

	@Override
	protected void onPause() {
		debug("onPause");
		super.onPause();

		if (_webViewActive) {
			pauseWebView();
			_webViewActive = true;
		}
	}

	@Override
	protected void onResume() {
		debug("onResume");
		super.onResume();

		if (_webViewActive) {
			resumeWebView();
		}
	}

	@Override
	protected void onStart() {
		debug("onStart");
		super.onStart();

		_webView.resumeTimers();

		if (_finishActivityScheduler != null) {
			_finishActivityScheduler.shutdownNow();
			_finishActivityScheduler = null;
		}
	}

	@Override
	protected void onStop() {
		debug("onStop");
		super.onStop();

		// Pausing timers stops page JavaScript timers while the activity is in the background. If
		// the activity stays stopped for 60 s it finishes, and onStart cancels that.
		_webView.pauseTimers();

		_finishActivityScheduler = Executors.newScheduledThreadPool(1);
		_finishActivityScheduler.schedule(() -> {
			debug("Finishing due to inactivity");
			finish();
		}, 60000, TimeUnit.MILLISECONDS);
	}

	private View _mainMenuView;
	private View _inputView;
	private View _continueView;
	private View _pleaseWaitView;
	private View _connectionInfoView;

	public void enableWebView() {
		enableView(_webView);
		resumeWebView();
	}

	public void disableWebView() {
		pauseWebView();
		disableView(_webView);
	}

	public void pauseWebView() {
		// The page gets a blur before the WebView is paused and a focus after it resumes.
		// _webViewActive tracks which of the two happened last, and onPause and onResume read it.
		evaluateJavaScript("window.onblur();");
		_webView.onPause();
		_webViewActive = false;
	}

	public void resumeWebView() {
		_webView.onResume();
		evaluateJavaScript("window.onfocus();");
		_webViewActive = true;
	}

	private RelativeLayout _rootView;

	private TextView _countdownLabel;
	private TextView _scoreLabel;
	private EditText _nicknameText;
	private View _removeAdsButton;

	private ScheduledExecutorService _countdownScheduler;
	private AdmobInterstitial _admobInterstitial;

	private int _countdownNumber = 10;
	private int _lastScore = 0;
	private int _reconnectCounter = 0;

	private int _fadeCounter = 0;
	private boolean _tutorialDone = false;
	private boolean _inputEnabled = false;
	private boolean _joystickOn = false;
	private boolean _shootingOn = false;
	private int _joystickPointerIndex;
	private int _shootingPointerIndex;
	private int _joystickX;
	private int _joystickY;
	private int _viewWidth;
	private int _viewHeight;
	private float _angle = 0.0f;

	private View _cursorImage;
	private View _joystickOutImage;
	private View _joystickInImage;
	private View _tutorialView;

	private void hideSoftKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// If no view has focus, getCurrentFocus returns null. The resulting exception is
			// caught and logged, so the call never throws.
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			Log.d("MainActivity", "hideSoftKeyboard", e);
		}
	}

	void setViewCenterPosition(View view, int centerX, int centerY) {
		// The cast requires the view to sit in a FrameLayout. The view is sized to a fixed
		// 1000x1000 and offset by half that size. A centre of (307, 756) gives margins of (-193,
		// 256).
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.width = 1000;
		params.height = 1000;
		params.leftMargin = centerX - (params.width / 2);
		params.topMargin = centerY - (params.height / 2);
		view.setLayoutParams(params);
	}

	public void hidePleaseWait() {
		disableView(_pleaseWaitView);
	}

	public void showPleaseWait() {
		enableView(_pleaseWaitView);
	}

	public void dispatchAfter(float delaySeconds, Runnable runnable) {
		// The delay is converted to whole milliseconds: 1.0 gives 1000 and 0.5 gives 500. Values
		// that round to zero or below, such as 0.0005, are posted to the UI thread at once without
		// a thread.
		int delayMillis = (int) (delaySeconds * 1000.0f);
		if (delayMillis > 0) {
			new Thread() {
				@Override
				public void run() {
					try {
						// An interruption only shortens the wait; the runnable still runs.
						Thread.sleep(delayMillis);
					} catch (InterruptedException ignored) {
					}
					runOnUiThread(runnable);
				}
			}.start();
		} else {
			runOnUiThread(runnable);
		}
	}

	private void showConnectionInfo() {
		enableView(_connectionInfoView);
	}

	private void hideConnectionInfo() {
		disableView(_connectionInfoView);
	}

	/**
	 * Hides all controls and clears the pressed states, so a touch that was held when input stops
	 * does not carry into the next game.
	 */
	private void disableInput() {
		_inputEnabled = false;
		_shootingOn = false;
		_joystickOn = false;
		_joystickOutImage.setAlpha(0.0f);
		_joystickInImage.setAlpha(0.0f);
		_cursorImage.setAlpha(0.0f);
	}

	private void enableInput() {
		_inputEnabled = true;

		// The inner knob is re-centred in case it was left offset when input was last disabled.
		setViewCenterPosition(_joystickInImage, _joystickX, _joystickY);
		_joystickOutImage.setAlpha(1.0f);
		_joystickInImage.setAlpha(1.0f);
		_cursorImage.setAlpha(1.0f);

		if (!_tutorialDone) {
			displayTutorial();
		}
	}

	private void displayTutorial() {
		fadeView(_tutorialView, true, 0.5f);
	}

	private void hideContinueView() {
		disableView(_continueView);
	}

	private void enableView(View view) {
		enableView(view, true);
	}

	private void disableView(View view) {
		enableView(view, false);
	}

	/**
	 * Hidden views keep their layout space (INVISIBLE rather than GONE). Setting alpha to 0 or 1
	 * keeps fadeView's later animations starting from a known value.
	 */
	private void enableView(final View view, boolean enable) {
		view.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		view.setEnabled(enable);
		view.setAlpha(enable ? 1.0f : 0.0f);
	}

	private void fadeView(final View view, final boolean enabled, float fadeDuration) {
		// Durations at or below 10 ms skip the animation. Otherwise the view stays visible and
		// enabled while its alpha animates, and enableView sets the final visibility when the
		// animation ends. A duration of 0.5 runs for 500 ms.
		if (fadeDuration <= 0.01f) {
			enableView(view, enabled);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);

			int durationMillis = (int)(fadeDuration * 1000);
			view.animate()
				.setDuration(durationMillis)
				.alpha(enabled ? 1.0f : 0.0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						enableView(view, enabled);
					}
				});
		}
	}

	public boolean processTouchEvent(MotionEvent event) {

		// getActionIndex gives the index of the pointer that went down or up, and is used for
		// moves as well.
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		float x = event.getX(index);
		float y = event.getY(index);

		switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// A down on the left half claims the joystick and a down on the right half claims
				// shooting, each only if it is free. A touch exactly at the midline, or on a half
				// already claimed, is not handled and returns false.
				if (!_joystickOn && x < _viewWidth / 2.0f) {
					_joystickOn = true;
					_joystickPointerIndex = index;
					break;
				}
				if (!_shootingOn && x > _viewWidth / 2.0f) {
					_shootingOn = true;
					_shootingPointerIndex = index;
					break;
				}
				return false;

			case MotionEvent.ACTION_POINTER_UP:
				if (index == _joystickPointerIndex) {
					_joystickOn = false;
					return true;
				}
				if (index == _shootingPointerIndex) {
					_shootingOn = false;
					return true;
				}
				return false;

			// The last finger lifting clears both controls regardless of index.
			case MotionEvent.ACTION_UP:
				_joystickOn = false;
				_shootingOn = false;
				return true;

			default:
				break;
		}

		if (_joystickOn && index == _joystickPointerIndex) {
			float dx = x - _joystickX;
			float dy = y - _joystickY;
			float distSq = (dx * dx) + (dy * dy);

			// The angle is rotated by a quarter turn, and leftward touches (dx < 0) add a further
			// half turn. For dx=10, dy=-10: atan(1)=0.785, giving 2.356. For dx=-10, dy=-10:
			// atan(-1)=-0.785, giving 3.927.
			double angle = Math.atan(-dy / dx);
			_angle = (float) (dx < 0 ? angle + Math.PI + Math.PI / 2 : angle + Math.PI / 2);
			// The knob follows the finger within a 90 px radius. Beyond that it is clamped to the
			// rim along the same direction: dx=120, dy=160 gives dist 200 and a knob offset of
			// (54, 72).
			if (distSq < 90 * 90) {
				setViewCenterPosition(_joystickInImage, (int) x, (int) y);
			} else {
				double dist = Math.sqrt(distSq);
				setViewCenterPosition(_joystickInImage, (int) (_joystickX + dx / dist * 90), (int) (dy / dist * 90 + _joystickY));
			}
			return true;
		}

		return _shootingOn && index == _shootingPointerIndex;
	}

	void updateControls() {
		// Controls are drawn fully opaque at rest and half transparent while pressed. A released
		// joystick snaps back to its centre.
		if (!_joystickOn) {
			setViewCenterPosition(_joystickInImage, _joystickX, _joystickY);
			_joystickInImage.setAlpha(1.0f);
			_joystickOutImage.setAlpha(1.0f);
		} else {
			_joystickInImage.setAlpha(0.5f);
			_joystickOutImage.setAlpha(0.5f);
		}

		if (!_shootingOn) {
			_cursorImage.setAlpha(1.0f);
		} else {
			_cursorImage.setAlpha(0.5f);
		}

		// Locale.US keeps the decimal point a dot in any device locale, for example
		// "setInput(2.36, 1, 0);".
		evaluateJavaScript(String.format(Locale.US, "setInput(%.2f, %d, %d);",
			_angle, (_joystickOn ? 1 : 0), (_shootingOn ? 1 : 0)));
	}

	private void evaluateJavaScript(String script) {
		// From KitKat on, evaluateJavascript runs the script with no result callback. Older
		// versions run it through a javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			_webView.evaluateJavascript(script, null);
		} else {
			_webView.loadUrl("javascript:" + script);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The Store gets the first chance at the result. Unhandled results go to the default
		// handling.
		boolean processed = Store.onActivityResult(requestCode, resultCode, data);
		if (processed) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/* Store */

	public void onClickRemoveAdsButton(View ignore) {
		if (Store.isRemoveAdsPurchased()) {
			// If the purchase is already owned, the button is hidden and the stored flag cleared
			// before the dialog is shown.
			notifyAdsEnabled(false);
			new AlertDialog.Builder(this)
				.setTitle("Oops!")
				.setMessage("Remove Ads In-App is already purchased")
				.setNeutralButton("OK", null)
				.create().show();

		} else {
			Store.purchaseRemoveAds();
		}
	}

	public void notifyAdsEnabled(final boolean enabled) {
		// Ads count as enabled only when the caller enables them and the remove-ads purchase is
		// not owned. The result drives the button and is saved under "adsie", which onCreate
		// reads.
		final boolean adsEnabled = enabled && !Store.isRemoveAdsPurchased();
		if (adsEnabled) {
			enableView(_removeAdsButton);
		} else {
			disableView(_removeAdsButton);
		}

		// Store ads enabled in shared preferences for future reference.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putBoolean("adsie", adsEnabled);
		editor.apply();
	}

}
