/*
 * Hosts a school web app in a WebView and adds native features around it: a four-tab footer, a
 * message badge, location and flag cookies, file upload, fullscreen video, sharing, and in-app
 * payment. onCreate seeds cookies, builds the web and chrome clients, and loads the start page.
 * After each page finishes, the client reads cookies back to update the badge, the highlighted tab
 * and the notification service state. Payment results return through the handler or through
 * onNewIntent, and both turn them into a return page on the current site directory. Back keys and
 * edge flings drive WebView history.
 */
package com.welrevan.eduease;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import welrevan.net.UpgradeHelper;
import welrevan.webkit.WebViewClientImpl;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Activity2 extends Activity
	implements View.OnClickListener, LocationListener, GestureDetector.OnGestureListener, View.OnTouchListener
{
	private LinearLayout _webContainer;
	private FrameLayout _videoContainer;
	private WebView mWebView;
	/**
	 * Pending single-Uri upload callback; set by the openFileChooser variants and cleared in
	 * onActivityResult once answered.
	 */
	private ValueCallback<Uri> mWebViewUploadFileCallback;
	/**
	 * Pending multi-Uri callback from onShowFileChooser; onActivityResult answers it only when no
	 * single-Uri callback is pending.
	 */
	private ValueCallback<Uri[]> mWebViewFilePathCallback;
	private ImageView mImgHome;
	private TextView mTxtHome;
	private ImageView mImgSubject;
	private TextView mTxtSubject;
	private ImageView mImgMessage;
	private TextView mTxtMessage;
	private TextView mMessageBadge;
	private ImageView mImgMy;
	private TextView mTxtMy;
	/**
	 * Tab icon now shown as selected, or null when the page matches no tab; updateCurTab compares
	 * against it to skip redundant updates.
	 */
	private View mCurTab;
	private View mProgressBar;
	private LinearLayout mFooter;
	private SharedPreferences mSharedPreferences;
	/**
	 * Starts at the epoch so the first back press with no history always shows the quit toast
	 * instead of exiting.
	 */
	private Date mLastBackKeyPressedTime = new Date(0);
	private PayTask mAlipayTask;
	private CookieManager mCookieManager;
	/**
	 * Created on the main thread with the activity, so payment results posted from the worker
	 * thread are handled on the UI thread.
	 */
	private MyHandler mHandler = new MyHandler();
	/**
	 * Used by onFling to tell whether a swipe began within 10 px of the left or right screen edge.
	 */
	private int mScreenWidth;
	private GestureDetector mGestureDetector;
	/**
	 * Set by waitShare and cleared in onResume, which also hides the progress bar shown while
	 * sharing.
	 */
	private boolean mIsSharing;
	/**
	 * Mirrors the receive_notify preference, which defaults to true; it is flipped from the cookie
	 * flag in onPageFinished.
	 */
	private boolean mReceiveNotify;

	/**
	 * Host of the last finished page; a change is persisted and passed to the service as its
	 * domain.
	 */
	private String mCurDomain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity2);

		_webContainer = findViewById(R.id.webContainer);
		_videoContainer = findViewById(R.id.videoContainer);
		mImgHome = findViewById(R.id.imgHome);
		mTxtHome = findViewById(R.id.txtHome);
		mImgSubject = findViewById(R.id.imgSubject);
		mTxtSubject = findViewById(R.id.txtSubject);
		mImgMessage = findViewById(R.id.imgMessage);
		mTxtMessage = findViewById(R.id.txtMessage);
		mMessageBadge = findViewById(R.id.messageBadge);
		mImgMy = findViewById(R.id.imgMy);
		mTxtMy = findViewById(R.id.txtMy);
		mProgressBar = findViewById(R.id.progressBar);
		mFooter = findViewById(R.id.footer);

		// Width is read once here, so a rotation does not update the edge zones used by onFling.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(displayMetrics);
		mScreenWidth = displayMetrics.widthPixels;

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mReceiveNotify = mSharedPreferences.getBoolean("receive_notify", true);

		mGestureDetector = new GestureDetector(this, this);

		mAlipayTask = new PayTask(this);

		mCookieManager = CookieManager.getInstance();
		// These cookies are set before the first load so the site sees them on its very first
		// request.
		mCookieManager.setCookie(".schoolsite.example", "pre_soft_mobile=1");
		mCookieManager.setCookie(".schoolsite.example", "pre_soft_version=1.100");
		mCookieManager.setCookie(".schoolsite.example", "pre_soft_police=" + mSharedPreferences.getInt("pre_soft_police", 2));

		// String.valueOf turns a null cookie string into "null", so contains is safe when no
		// cookie exists yet.
		boolean cookiePrivacy = String.valueOf(mCookieManager.getCookie(".schoolsite.example")).contains("pre_cookie_privacy=1");
		if (cookiePrivacy &&
			(checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
			 checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION}, 1);
		}
		// With no permission or no fix, the gps cookie is still written with an empty value.
		String gps_cookie = "pre_soft_gps=";
		if (checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// The passive provider returns a cached fix without starting a provider; if there is
			// none, updates are requested instead and delivered to onLocationChanged.
			Location preloc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (preloc != null) {
				gps_cookie = String.format("pre_soft_gps=%f,%f", preloc.getLatitude(), preloc.getLongitude());
			} else {
				try {
					// Asks for updates at least 900000 ms (15 minutes) apart with no minimum
					// distance, and a null looper means the calling thread's looper. A provider
					// error raises IllegalArgumentException, which is ignored, so the cookie stays
					// empty.
					locationManager.requestLocationUpdates(900000, 0, new Criteria(), this, null);
				} catch (IllegalArgumentException ex) {
				}
			}
		}
		mCookieManager.setCookie(".schoolsite.example", gps_cookie);
		CookieSyncManager.createInstance(this).sync();

		mWebView = findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setOnTouchListener(this);
		// The page can hide the footer by calling showNavigation(false). onPageStarted resets the
		// flag to true, so the request only lasts for the page that makes it, and onPageFinished
		// applies it.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showNavigation(boolean show) {
				_showNavigation = show;
			}
		}, "EdueaseHost");
		mWebView.setWebViewClient(new WebViewClientImpl() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error replaces the page with a bundled not-found page from assets.
				view.stopLoading();
				view.loadUrl("file:///android_asset/notfound.html");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				_showNavigation = true;
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				updateCurTab(url);

				String cookies;
				// Badge count comes from the cookie_news_num cookie of the finished page's host.
				// For example cookie_news_num=3 shows "3", while 0 or a missing cookie hides the
				// badge.
				String host = Uri.parse(url).getHost();
				if (host != null && !host.isEmpty()) {
					cookies = mCookieManager.getCookie(host);
					if (cookies != null) {
						Pattern pattern = Pattern.compile("cookie_news_num=(\\d+)");
						Matcher matcher = pattern.matcher(cookies);
						boolean find = matcher.find();
						if (find && Integer.valueOf(matcher.group(1)) > 0) {
							mMessageBadge.setText(matcher.group(1));
							mMessageBadge.setVisibility(View.VISIBLE);
						} else {
							mMessageBadge.setVisibility(View.GONE);
						}
					}
				}

				cookies = mCookieManager.getCookie(".schoolsite.example");
				if (cookies != null) {
					Pattern pattern = Pattern.compile("cookie_rcvmsg_flag=(\\d+)");
					Matcher matcher = pattern.matcher(cookies);
					boolean find = matcher.find();
					// A flag value of exactly 1 turns notifications off and stops the service. Any
					// other value, or a missing flag, turns them back on if they were off. Both
					// cases persist the choice.
					if (find && "cookie_rcvmsg_flag=1".equals(matcher.group())) {
						if (mReceiveNotify) {
							mReceiveNotify = false;
							mSharedPreferences.edit().putBoolean("receive_notify", false).apply();
							stopService(new Intent(Activity2.this, MainService.class));
						}
					} else if (!mReceiveNotify) {
						mReceiveNotify = true;
						mSharedPreferences.edit().putBoolean("receive_notify", true).apply();
						startService(new Intent(Activity2.this, MainService.class));
					}

					pattern = Pattern.compile("pre_cookie_privacy=(\\d+)");
					matcher = pattern.matcher(cookies);
					find = matcher.find();
					// Same check as in onCreate: once the site's privacy cookie reads 1, location
					// permission is requested if it is still missing.
					if (find && "pre_cookie_privacy=1".equals(matcher.group()) &&
						(checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						 checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
						requestPermissions(new String[]{permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION}, 1);
					}
				}

				// Only a change of host is persisted and sent to the service, so loading pages on
				// one domain does not restart it each time.
				if (host != null && !host.isEmpty() && !host.equals(mCurDomain)) {
					mCurDomain = host;
					mSharedPreferences.edit().putString("CurDomain", mCurDomain).apply();
					if (mReceiveNotify) {
						Intent intent = new Intent(Activity2.this, MainService.class);
						intent.putExtra("domain", mCurDomain);
						startService(intent);
					}
				}

				// The footer and progress bar are updated last, after all cookie handling for the
				// page is done.
				mFooter.setVisibility(_showNavigation ? View.VISIBLE : View.GONE);
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("extern:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent, getTitle()));
					return true;
				} else if (url.startsWith("share:")) {
					// The whole share: URL is handed to ShareDialog; the cancel button has no
					// listener of its own.
					ShareDialog shareDialog = new ShareDialog(Activity2.this, url);
					shareDialog.setTitle(getResources().getString(R.string.title_share));
					shareDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
					shareDialog.setView(getLayoutInflater().inflate(R.layout.dialog_share, null));
					shareDialog.show();
					return true;
				} else if (url.startsWith("wxpay:")) {
					try {
						PayReq request = new PayReq();
						//noinspection SpellCheckingInspection
						request.appId = getUrlQueryParameter(url, "appid");
						request.partnerId = getUrlQueryParameter(url, "partnerId");
						request.prepayId = getUrlQueryParameter(url, "prepayId");
						request.packageValue = URLDecoder.decode(getUrlQueryParameter(url, "package"), "UTF-8");
						request.nonceStr = getUrlQueryParameter(url, "nonceStr");
						request.timeStamp = getUrlQueryParameter(url, "timeStamp");
						request.sign = getUrlQueryParameter(url, "sign");

						IWXAPI api = WXAPIFactory.createWXAPI(view.getContext(), null);
						api.registerApp(request.appId);
						api.sendReq(request);
						return true;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					// Any other URL is offered to the Alipay PayTask. A non-empty order string
					// means it is a payment page. payV2 blocks, so it runs on a new thread, and
					// its result map goes to mHandler as message 1.
					final String orderInfo = mAlipayTask.fetchOrderInfoFromH5PayUrl(url);
					if (!TextUtils.isEmpty(orderInfo)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message message = mHandler.obtainMessage(1);
								message.obj = mAlipayTask.payV2(orderInfo, true);
								mHandler.sendMessage(message);
							}
						}).start();
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// A previous callback that was never answered gets null before the new one is
				// stored, so only one request is pending at a time.
				if (mWebViewFilePathCallback != null) {
					mWebViewFilePathCallback.onReceiveValue(null);
				}
				mWebViewFilePathCallback = filePathCallback;
				chooseFile();
				return true;
			}

			// These methods have no @Override; each stores a single-Uri callback the same way and
			// opens the same picker.
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
				if (mWebViewUploadFileCallback != null) {
					mWebViewUploadFileCallback.onReceiveValue(null);
				}
				mWebViewUploadFileCallback = uploadFile;
				chooseFile();
			}

			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
				if (mWebViewUploadFileCallback != null) {
					mWebViewUploadFileCallback.onReceiveValue(null);
				}
				mWebViewUploadFileCallback = uploadFile;
				chooseFile();
			}

			public void openFileChooser(ValueCallback<Uri> uploadFile) {
				if (mWebViewUploadFileCallback != null) {
					mWebViewUploadFileCallback.onReceiveValue(null);
				}
				mWebViewUploadFileCallback = uploadFile;
				chooseFile();
			}

			private void chooseFile() {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				// Request code 1 is the one onActivityResult matches when it delivers the chosen
				// file.
				startActivityForResult(Intent.createChooser(intent, null), 1);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Fullscreen video replaces the web container and forces landscape;
				// onHideCustomView reverses each step and returns to portrait.
				_webContainer.setVisibility(View.GONE);
				_videoContainer.addView(view);
				_videoContainer.setVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				super.onShowCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				_webContainer.setVisibility(View.VISIBLE);
				_videoContainer.setVisibility(View.GONE);
				_videoContainer.removeAllViews();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				super.onHideCustomView();
			}
		});
		// A url extra from the launching intent wins; a missing or empty one falls back to the
		// site's default mobile page.
		String url = getIntent().getStringExtra("url");
		if (url == null || url.isEmpty()) {
			url = "https://www.schoolsite.example/mob/weixin.php";
		}
		mWebView.loadUrl(url);

		new UpgradeHelper(this, "https://www.schoolsite.example/mob/soft_update.php", true).start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// WeChat pay results arrive as a new intent. The return page sits in the current page's
		// directory. For example, ".../mob/pay.php" with ErrCode -2 becomes
		// ".../mob/wxpay_app_return_url.php?errCode=-2", and a missing ErrCode gives 0.
		if ("WXPayResp".equals(intent.getStringExtra("from"))) {
			String url = mWebView.getUrl();
			Log.e("apptrace", "onNewIntent:"+url);
			url = String.format("%s/wxpay_app_return_url.php?errCode=%d", url.substring(0, url.lastIndexOf('/')), intent.getIntExtra("ErrCode", 0));
			mWebView.loadUrl(url);
		} else {
			// Other new intents only navigate if they carry a non-empty url extra.
			String url = intent.getStringExtra("url");
			if (url != null && !url.isEmpty()) {
				mWebView.loadUrl(url);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mIsSharing) {
			mIsSharing = false;
			if (mProgressBar.getVisibility() != View.GONE) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Flushes cookies to storage when the activity leaves the screen.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches both permission requests. At least one of the two results must be
		// granted, and then location is fetched the same way as in onCreate, but the cookie is
		// only written when a cached fix exists.
		if (requestCode == 1 && grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
			if (checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				Location preloc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (preloc != null) {
					String gps_cookie = String.format("pre_soft_gps=%f,%f", preloc.getLatitude(), preloc.getLongitude());
					mCookieManager.setCookie(".schoolsite.example", gps_cookie);
				} else {
					try {
						locationManager.requestLocationUpdates(900000, 0, new Criteria(), this, null);
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape (set during fullscreen video) hides the status bar; portrait restores it.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE: {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			}
			case Configuration.ORIENTATION_PORTRAIT: {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The single-Uri callback is checked first. A cancelled pick or missing data answers null,
		// and the callback is cleared so it is never answered twice.
		if (requestCode == 1) {
			if (mWebViewUploadFileCallback != null) {
				if (data != null && resultCode == Activity.RESULT_OK) {
					mWebViewUploadFileCallback.onReceiveValue(data.getData());
				} else {
					mWebViewUploadFileCallback.onReceiveValue(null);
				}
				mWebViewUploadFileCallback = null;
			} else if (mWebViewFilePathCallback != null) {
				if (data != null && resultCode == Activity.RESULT_OK) {
					mWebViewFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
				} else {
					mWebViewFilePathCallback.onReceiveValue(null);
				}
				mWebViewFilePathCallback = null;
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first walks WebView history. Without history, the first press shows a toast and is
		// consumed. A second press within 2000 ms goes to default handling. For example, presses
		// at t and t+1500 ms: the difference 1500 is not above 2000, so the second one is passed
		// on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				// Going back resets the timer, so a later exit attempt again needs two presses.
				mLastBackKeyPressedTime = new Date(0);
				mWebView.goBack();
				return true;
			} else {
				Date now = new Date();
				if (now.getTime() - mLastBackKeyPressedTime.getTime() > 2000) {
					mLastBackKeyPressedTime = now;
					Toast.makeText(this, R.string.two_back_quit, Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLocationChanged(Location location) {
		CookieManager cookieManager = CookieManager.getInstance();
		// Each location update rewrites the gps cookie as "latitude,longitude" and syncs it at
		// once.
		cookieManager.setCookie(".schoolsite.example", String.format("pre_soft_gps=%f,%f", location.getLatitude(), location.getLongitude()));
		CookieSyncManager.createInstance(this).sync();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling navigates only if it starts within 10 px of either edge, is mostly horizontal
		// (|x/y| above 3, or no vertical move), and covers more than 50 px. For example, x from 5
		// to 120 with y moving 20 gives x=115 and ratio 5.75, so it goes back.
		float y = e2.getY() - e1.getY();
		float x = e2.getX() - e1.getX();

		if ((e1.getX() < 10 || e1.getX() > mScreenWidth - 10) && (y == 0 || Math.abs(x / y) > 3)) {
			if (x > 50) {
				mWebView.goBack();
				return true;
			} else if (x < -50) {
				mWebView.goForward();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onClick(View v) {
		// Each footer item loads the site's jump page with a different type number; unknown ids do
		// nothing.
		switch (v.getId()) {
			case R.id.home: {
				mWebView.loadUrl("https://www.schoolsite.example/mob/user_jump.php?type=3");
				break;
			}
			case R.id.subject: {
				mWebView.loadUrl("https://www.schoolsite.example/mob/user_jump.php?type=4");
				break;
			}
			case R.id.message: {
				mWebView.loadUrl("https://www.schoolsite.example/mob/user_jump.php?type=1");
				break;
			}
			case R.id.my: {
				mWebView.loadUrl("https://www.schoolsite.example/mob/user_jump.php?type=2");
				break;
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returns true only when onFling consumed the gesture, since the other callbacks return
		// false; otherwise the WebView handles the touch itself.
		return mGestureDetector.onTouchEvent(motionEvent);
	}

	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				@SuppressWarnings("unchecked") Map<String, String> payResult = (Map<String, String>) message.obj;
				// A result status of "6001" just goes back in history; any other status builds a
				// return page from the result string.
				if ("6001".equals(payResult.get("resultStatus"))) {
					mWebView.goBack();
				} else {
					String return_url = mWebView.getUrl();
					String result = payResult.get("result");
					// The return page sits in the current page's directory and carries the status
					// plus four fields taken from the result text.
					return_url = String.format("%s/alipay_app_return_url.php?resultStatus=%s&out_trade_no=%s&trade_no=%s&seller_id=%s&charset=%s",
						return_url.substring(0, return_url.lastIndexOf('/')), payResult.get("resultStatus"), getParameter(result, "out_trade_no"),
						getParameter(result, "trade_no"), getParameter(result, "seller_id"), getParameter(result, "_input_charset"));
					mWebView.loadUrl(return_url);
				}
			}
		}

		/**
		 * Extracts name's value from an &-separated result string, accepting a match at the start
		 * or after '&', and strips one surrounding pair of quotes. Example: in
		 * a=1&out_trade_no="123"&b=2 the match is at 4, the value starts at 17 (a quote, so 18),
		 * ends before the quote, and gives "123". An absent name gives "".
		 */
		private String getParameter(String text, String name) {
			String value = "";
			int pos = text.indexOf(name + "=");
			// A match not preceded by '&' is part of a longer key, so the search retries with
			// "&name=" and steps past the '&'.
			if (pos > 0 && text.charAt(pos - 1) != '&') {
				pos = text.indexOf("&" + name + "=");
				if (pos != -1) {
					++pos;
				}
			}
			if (pos != -1) {
				pos += name.length() + 1;
				if (text.charAt(pos) == '"') {
					++pos;
				}
				int end = text.indexOf('&', pos);
				if (end == -1) {
					end = text.length();
				}
				if (end > pos && text.charAt(end - 1) == '"') {
					--end;
				}
				value = text.substring(pos, end);
			}
			return value;
		}
	}

	/**
	 * Shows the progress bar until the activity next resumes, which clears mIsSharing in onResume.
	 */
	public void waitShare() {
		mIsSharing = true;
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds and launches a share chooser from a share: URL. It may open a network stream and
	 * write files, so it does blocking I/O.
	 */
	private class ShareRunnable implements Runnable
	{
		private final String mUrl;

		public ShareRunnable(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			String[] shareParams = Uri.decode(mUrl.substring(6)).split("\\|");
			Intent sinaIntent, wechatTextIntent, wechatTimelineIntent, qqIntent;
			Uri shareImgPath = null;
			if (shareParams.length == 0) {
				return;
			} else if (shareParams.length == 2) {
				byte[] buffer = new byte[1024];
				FileOutputStream fos;
				InputStream is;
				String sharePic = shareParams[1];
				// The saved file keeps the image URL's extension, so the example above is stored
				// as SharePic.jpg.
				sharePic = "SharePic" + sharePic.substring(sharePic.lastIndexOf('.'));

				try {
					is = new URL(shareParams[1]).openStream();
					fos = openFileOutput(sharePic, Context.MODE_WORLD_READABLE);

					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}

					fos.close();
					is.close();

					shareImgPath = Uri.fromFile(getFileStreamPath(sharePic));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					FileOutputStream fos = openFileOutput("SharePic.png", Context.MODE_WORLD_READABLE);
					((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();

					shareImgPath = Uri.fromFile(getFileStreamPath("SharePic.png"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// If the image could not be saved, shareImgPath stays null and the intents carry a
			// null stream.
			sinaIntent = new Intent(Intent.ACTION_SEND);
			sinaIntent.setType("image/*");
			sinaIntent.putExtra(Intent.EXTRA_TEXT, shareParams[0]);
			sinaIntent.putExtra(Intent.EXTRA_STREAM, shareImgPath);
			sinaIntent.setPackage("com.sina.weibo");

			wechatTextIntent = new Intent(Intent.ACTION_SEND);
			wechatTextIntent.setType("text/plain");
			wechatTextIntent.putExtra(Intent.EXTRA_TEXT, shareParams[0]);
			wechatTextIntent.setPackage("com.tencent.mm");
			wechatTextIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

			wechatTimelineIntent = new Intent(Intent.ACTION_SEND);
			wechatTimelineIntent.setType("image/*");
			wechatTimelineIntent.putExtra("Kdescription", shareParams[0]);
			wechatTimelineIntent.putExtra(Intent.EXTRA_STREAM, shareImgPath);
			wechatTimelineIntent.setPackage("com.tencent.mm");
			wechatTimelineIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");

			qqIntent = new Intent(Intent.ACTION_SEND);
			qqIntent.setType("text/plain");
			qqIntent.putExtra(Intent.EXTRA_TEXT, shareParams[0]);
			qqIntent.setPackage("com.tencent.mobileqq");
			qqIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");

			// The first intent is the chooser's main target, and the other three are added as
			// extra initial choices.
			Intent intent = Intent.createChooser(sinaIntent, getTitle());
			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {wechatTextIntent, wechatTimelineIntent, qqIntent});
			startActivity(intent);
		}
	}

	/**
	 * Update the highlighted footer.
	 *
	 * @param url The URL of the web page which is loading.
	 */
	private void updateCurTab(String url) {
		// Rules are tried in order and the first match wins. For example ".../mob/kmdh.php?id=2"
		// selects the subject tab, and an unmatched URL gives null, which clears every tab.
		View curTab = null;
		if (url.endsWith("/mob/")) {
			curTab = mImgHome;
		} else if (url.contains("/mob/kmdh.php")) {
			curTab = mImgSubject;
		} else if (url.contains("/student_news.php") || url.contains("teacher_news.php")) {
			curTab = mImgMessage;
		} else if (url.contains("/stu/") || url.contains("/teacher/")) {
			curTab = mImgMy;
		}
		// Each icon and its label are selected together, so they always agree.
		if (curTab != mCurTab) {
			mCurTab = curTab;
			mImgHome.setSelected(mImgHome == mCurTab);
			mTxtHome.setSelected(mImgHome == mCurTab);
			mImgSubject.setSelected(mImgSubject == mCurTab);
			mTxtSubject.setSelected(mImgSubject == mCurTab);
			mImgMessage.setSelected(mImgMessage == mCurTab);
			mTxtMessage.setSelected(mImgMessage == mCurTab);
			mImgMy.setSelected(mImgMy == mCurTab);
			mTxtMy.setSelected(mImgMy == mCurTab);
		}
	}

	/**
	 * Returns the text after the first "name=" up to the next '&' or the end, or null if the name
	 * is absent. For example, from "wxpay:?appid=a1&sign=b2", "appid" gives "a1".
	 */
	private String getUrlQueryParameter(String url, String name) {
		String value = null;
		int pos = url.indexOf(name + "=");
		if (pos != -1) {
			int end = url.indexOf('&', pos);
			if (end != -1) {
				value = url.substring(pos + name.length() + 1, end);
			} else {
				value = url.substring(pos + name.length() + 1);
			}
		}
		return value;
	}

	/**
	 * Written from the page through the EdueaseHost interface and read in onPageFinished.
	 */
	private boolean _showNavigation = true;
}
