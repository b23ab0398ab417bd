/*
 * Hosts the app's main screen: three swipeable list tabs kept in step with action-bar tabs, a left
 * sliding menu that shows the signed-in user and navigates elsewhere, and the ad and offer-wall
 * earning setup. onCreate builds the pager, tabs, receivers and sliding menu, then decides through
 * initEarningComponent whether ads start at all. The stored login token is the shared state read
 * by the header, the menu's first row and the subscription check. Offer-wall setup waits on a
 * country lookup; only after it completes are coin totals fetched, and they return through the
 * points callbacks, which post a refresh of the coins label.
 */
package com.syririo.karaokegallery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import org.json.JSONObject;
import com.syririo.common.BaseActivity;
import com.syririo.common.Config;
import com.syririo.common.FileUtil;
import com.syririo.common.GoogleAdReceiver;
import com.syririo.common.GoogleAdmob;
import com.syririo.common.GoogleAnalyticsManager;
import com.syririo.common.OfferWallAdsMgr;
import com.syririo.karaokegallery.aboutme.AboutMe;
import com.syririo.karaokegallery.aboutme.ImageDownloader;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.login.SignOut8dude;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.plazza.MusicPlazzaActivity;
import com.syririo.karaokegallery.purchase.GooglePlayPurchase;
import com.syririo.karaokegallery.purchase.PurchaseActivity;
import com.syririo.karaokegallery.purchase.SubscriptionStatus;
import com.syririo.karaokegallery.sharing.FacebookAgent;
import com.syririo.karaokegallery.songlist.MyDownloadListFragment;
import com.syririo.karaokegallery.songlist.MyRecordListFragment;
import com.syririo.karaokegallery.songlist.SearchActivity;
import com.syririo.karaokegallery.songlist.SongDownloadingManager;
import com.syririo.karaokegallery.tvmhandler.credentialRequester;
import com.facebook.FacebookSdk;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.Locale;

/**
 * Serves as its own tab listener, pager listener and receiver of points callbacks from both
 * offer-wall libraries, so those callbacks can reach the slide-menu views directly.
 */
public class HomeActivity extends BaseActivity implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener, UpdatePointsNotifier, TapjoyNotifier,
		TapjoySpendPointsNotifier {

	public static final int REQUEST_CODE_SETTINGS = 10001;
	public static final int REQUEST_CODE_LOGIN = 10002;
	public static final String EXTRA_TAB = "extra_tab";
	public static final int TAB_BROWSE = 0;
	public static final int TAB_MY_DOWNLOAD = 1;
	public static final int TAB_MY_RECORD = 2;
	/**
	 * Analytics page names indexed by tab position, so their order must match the TAB_ constants
	 * and the order tabs are added in onCreate.
	 */
	private String[] tabPageName = { "home_category", "my_download",
			"my_record" };
	private ActionBar actionBar = null;
	private ViewPager mViewPager;
	private SlidingMenu slidingmenu = null;
	private ListView slideMenuList = null;
	private ImageView slideMenuHeadImg = null;
	private TextView slideMenuRegNameTv = null;
	private TextView slideMenuEmailTv = null;
	private TextView slideMenuUserCoinsTv = null;
	private SlideMenuListViewAdapter slideMenuListAdapter = null;
	private HomeBrowseFragment mHomeBrowseFragment;
	private MyDownloadListFragment mMyDownloadFragment;
	private MyRecordListFragment mMyRecordFragment;
	private HeadsetStateReceiver mHeadsetReceiver;
	private DetectUSB mUSBReceiver;
	/**
	 * Set only in GETRequestListener's finally block; onResume checks it so points are never
	 * requested before an offer wall has been initialized.
	 */
	private boolean offerWallIsinitialized = false;
	/**
	 * Reads the current coin total from OfferWallAdsMgr and writes it to the slide-menu label; it
	 * is posted through userCoinHandler rather than run inside the callbacks.
	 */
	private final Runnable mUpdateCoinsUI = new Runnable() {
		public void run() {
			int coins = OfferWallAdsMgr.queryPoints(HomeActivity.this);
			slideMenuUserCoinsTv.setText("" + coins);
		}
	};
	private GoogleAdmob googleAd = null;
	private GoogleAdReceiver mAdReceiver = null;
	/**
	 * Ensures the zero-point Tapjoy spend in getUpdatePoints happens at most once per activity
	 * instance.
	 */
	private boolean initTapJoyPoint = false;



	/**
	 * Reopens the home screen on the given tab; CLEAR_TOP removes activities stacked above it, and
	 * the extra is read back in onNewIntent.
	 */
	public static final void BackToHomeTab(Context context, int tab) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TAB, tab);
		context.startActivity(intent);
	}
	
	/**
	 * Builds one fragment per tab position, storing each new instance in its field as it is
	 * created; the pager calls getItem only when it needs a fresh fragment for a position.
	 */
	public class HomePagerAdapter extends FragmentPagerAdapter {

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 return null, which getCount's fixed value of 3 keeps from
			// happening.
			ListFragment fragment = null;
			switch (position) {
			case TAB_BROWSE:
				fragment = mHomeBrowseFragment = new HomeBrowseFragment();
				break;
			case TAB_MY_DOWNLOAD:
				fragment = mMyDownloadFragment = new MyDownloadListFragment();
				break;
			case TAB_MY_RECORD:
				fragment = mMyRecordFragment = new MyRecordListFragment();
				break;
			default:
				break;
			}
			return fragment;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_tabs);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The page listener is this activity, so swipes reach onPageSelected and keep the
		// action-bar tab selection in step.
		mViewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(this);

		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tabs are added in the same order as TAB_BROWSE, TAB_MY_DOWNLOAD and TAB_MY_RECORD,
		// because tab position and pager position are used interchangeably.
		actionBar.addTab(actionBar.newTab().setText(R.string.home_tab_browse)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.home_tab_my_downloads)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.home_tab_my_records).setTabListener(this));
		
		//Singleton of downloading manager, initialize it in Main Thread
		SongDownloadingManager.getInstance();

		// Both receivers registered here are unregistered unconditionally in onDestroy.
		IntentFilter receiverFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		mHeadsetReceiver = new HeadsetStateReceiver();
		registerReceiver(mHeadsetReceiver, receiverFilter);
		
		// Order matters: initSlideMenu attaches the menu layout and looks up the header views,
		// which setSlideMenuContent and updateSlidingMenuHeader then rely on.
		initSlideMenu();
		setSlideMenuContent();
		updateSlidingMenuHeader();

		IntentFilter usbfilter = new IntentFilter("android.intent.action.UMS_CONNECTED");
		usbfilter.addAction("android.intent.action.UMS_DISCONNECTED");
		usbfilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		usbfilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		usbfilter.addAction("android.intent.action.BATTERY_CHANGED");
		usbfilter.addAction("android.intent.action.HDMI_PLUGGED");
		mUSBReceiver = new DetectUSB();
		registerReceiver(mUSBReceiver, usbfilter);
		@SuppressWarnings("unused")
		credentialRequester CR = new credentialRequester(getBaseContext());

		// Runs after the sliding menu exists; it may end with ads disabled and no offer wall set
		// up at all.
		initEarningComponent();
		
		//For facebook sharing
		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	private void initEarningComponent() {
		
		// Ads start enabled and are only switched off below, so every path that does not return
		// early reaches initAds.
		GoogleAdmob.enableAds();
		
		if (GoogleAdmob.isGooglePlayServiceAvailable(this)) {
			// if Login user has not subscribed, check subscription status
			String token = LoginTokenUtil.getLoginToken(this);
			if (token != null && !token.isEmpty()) {
				updateSubscribeStatus();
			
				boolean isSubscribed = LoginTokenUtil.getTokenSubscribeValue(this);
				// Reads the subscription flag already stored with the token; updateSubscribeStatus
				// is asynchronous and can only update ad state later.
				if (isSubscribed) {
					GoogleAdmob.disableAds();
					return;
				}
			} 
		}
		else {
			// Always disable ad if Google Play service is not available
			GoogleAdmob.disableAds();
		}
		// Reached when the user is not signed in, signed in but not subscribed, or when Play
		// services are missing; in that last case ads were disabled but the offer wall and ad
		// receiver are still set up.
		initAds();
	}

	private void initAds() {
		// Starts the country lookup whose response decides which offer wall to initialize.
		initOfferWallWithCountry();

		// A second run, after signing in, releases the first ad view and receiver.
		if (googleAd != null) {
			googleAd.destroy();
		}
		googleAd = new GoogleAdmob(this, R.id.google_ad);

		if (mAdReceiver != null) {
			unregisterReceiver(mAdReceiver);
		}
		mAdReceiver = new GoogleAdReceiver();

		registerReceiver(mAdReceiver, new IntentFilter(
				"com.syririo.karaokegallery.GoogleAd"));
		
		OfferWallAdsMgr.cleanPreviousAdClickQuota(this);
	}

	private void initSlideMenu() {
		slidingmenu = new SlidingMenu(this);
		slidingmenu.setMode(SlidingMenu.LEFT);
		slidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingmenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingmenu.setShadowDrawable(R.drawable.shadow);
		slidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingmenu.setFadeDegree(0.35f);
		// The menu must be attached and its layout set before the findViewById calls below can
		// find the header views.
		slidingmenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingmenu.setMenu(R.layout.slide_menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		slidingmenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				updateMenuLoginStatus();
			}
		});
		slideMenuHeadImg = (ImageView) findViewById(R.id.head_image);
		slideMenuRegNameTv = (TextView) findViewById(R.id.user_name);
		slideMenuEmailTv = (TextView) findViewById(R.id.user_email);
		slideMenuUserCoinsTv = (TextView) findViewById(R.id.user_coins);
	}

	private void setSlideMenuContent() {
		slideMenuList = (ListView) findViewById(R.id.slide_menu_list);
		
		slideMenuListAdapter = new SlideMenuListViewAdapter(slideMenuList.getContext());
		slideMenuList.setAdapter(slideMenuListAdapter);
		updateMenuLoginStatus();
		// The item id, not the adapter position, selects the action in slideMenuListItemClicked.
		slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				slideMenuListItemClicked((int)id);
			}
		});
		findViewById(R.id.head_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.head_layout:
						String token = LoginTokenUtil.getLoginToken(HomeActivity.this);
						// Only a signed-in user can open AboutMe; request code 0x1001 makes
						// onActivityResult refresh the header when it returns.
						if (token != null && !token.equals("")) {
							Intent i = new Intent();
							i.setClass(HomeActivity.this, AboutMe.class);
							startActivityForResult(i, AboutMe.ABOUTME_REQUEST_CODE);	
						} else {
							Toast.makeText(HomeActivity.this, R.string.sliding_menu_login_token_null, Toast.LENGTH_SHORT).show();
						}
				}
			}
		});
	}
	private void updateMenuLoginStatus() {
		String token = LoginTokenUtil.getLoginToken(HomeActivity.this);
		if (token != null && !token.equals("")) {
			// Switches row 0 to its logout title when a token exists; it never switches back to
			// login, which is left to the logout path.
			ChangeLoginState(0, false);
		} 
	}
	private void slideMenuListItemClicked(int menuId) {
		switch(menuId) {
			case 0:
				String token = LoginTokenUtil.getLoginToken(HomeActivity.this);
				//Logout, clear regInfo and update header view
				if (token != null && !token.equals("")) {
					// Signs out with the current token before clearing it locally, then resets row
					// 0 to the login title and redraws the header in guest form.
					SignOut8dude.SignOUt(this, token);
					ChangeLoginState(0, true);
					LoginTokenUtil.clear(this);
					Toast.makeText(this, R.string.logout_success, Toast.LENGTH_LONG).show();
					updateSlidingMenuHeader();;
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivityForResult(intent, REQUEST_CODE_LOGIN);
				}
				break;
			case 1:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SETTINGS);
				break;
			case 2:
				 Intent i = new Intent(this,MusicPlazzaActivity.class); 
				 startActivity(i);
				break;
			case 3:
				intent = new Intent(this, SearchActivity.class);
				intent.putExtra("type", "search");
				startActivity(intent);
				break;
			case 4:
				OfferWallAdsMgr.openOfferWall(this);
				break;
			case 5:
				intent = new Intent(this, PurchaseActivity.class);
				startActivity(intent);
				break;
			case 6:
				intent = new Intent(this, NotificationsActivity.class);
				startActivity(intent);
				break;
			case 7:
				intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				break;
			case 8:
				finish();
				break;
		}
	}
	
	/**
	 * Rewrites the given menu row with the login icon and a title chosen by isShowLogin: true
	 * shows the login text, false shows the logout text.
	 */
	private void ChangeLoginState(int menuId, boolean isShowLogin) {
		String title;
		if (isShowLogin) {
			title = getResources().getString(R.string.login_title);
		} else {
			title = getResources().getString(R.string.logout_title);
		}
		slideMenuListAdapter.updateAdapterData(menuId, R.drawable.slide_login, title);
		slideMenuListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		int tab = intent.getIntExtra(EXTRA_TAB, -1);
		// Only tab values 0 to 2 are applied; the default of -1 means the intent carried no tab
		// request and is ignored.
		if (tab >= 0 && tab <= 2) {
			getSupportActionBar().setSelectedNavigationItem(tab);
		}
	}

	@Override
	protected void onResume() {
		
		// Skipped until the country lookup has finished and an offer wall exists.
		if (offerWallIsinitialized) getOfferWallPoints();

		// googleAd stays null when initAds never ran, such as for subscribed users.
		if (googleAd != null) {
			if (GoogleAdmob.isAdsEnabled()) {
				googleAd.resume();
			}
			else {
				googleAd.setGone();
			}
		}

		super.onResume();
		
		GoogleAnalyticsManager.getInstance().trackPageView("home");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {
			// Both the home item and the menu switch toggle the sliding menu; after opening, row 0
			// is refreshed from the current token.
			case android.R.id.home:
				slidingmenu.toggle();
				if (slidingmenu.isMenuShowing()) {
					updateMenuLoginStatus();
				}
				break;
			case R.id.slide_menu_switch:
				slidingmenu.toggle();
				if (slidingmenu.isMenuShowing()) {
					updateMenuLoginStatus();
				}
				break;
			case R.id.menu_search:
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("type", "search");
				startActivity(intent);	
				break;
			default:
				ret =  super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}
	/**
	 * Fills the header from the JSON login token, falling back to guest text and the default image
	 * when no token is stored.
	 */
	private void updateSlidingMenuHeader() {
		String token = LoginTokenUtil.getLoginToken(this);
		if (token != null && !token.equals("")) {
			//login 
			JSONObject tokenObj;
			try {
				tokenObj = new JSONObject(token.trim());
				String userEmail = tokenObj.getString("email");
				String un = tokenObj.getString("regName");
				String regName;
				// An empty regName is shown as "user".
				if (un == null || un.equalsIgnoreCase("")) {
					regName = "user";
				} else {
					regName = un;
				}
				String regType = tokenObj.getString("regType");
				String headImage = null;
				if (tokenObj.has("headImageUrl")) {
					headImage = tokenObj.getString("headImageUrl");
				}
				slideMenuRegNameTv.setText(regName);
				slideMenuEmailTv.setText(userEmail);
				
				String meFolderPath = AboutMe.getPropertyFolderPath(regType, userEmail);
				String imgPath = meFolderPath + "/" + "myportrait.jpg";
				// A portrait already saved in the user's folder is shown directly; otherwise, when
				// the token has headImageUrl, the folder is created and ImageDownloader fetches it.
				if (FileUtil.isExistFile(imgPath)) {
					slideMenuHeadImg.setImageBitmap(BitmapFactory.decodeFile(imgPath));
				} else if (headImage != null) {
					FileUtil.createDirectories(meFolderPath);
					new ImageDownloader(this,slideMenuHeadImg, imgPath).execute(headImage);
				}	
			} catch (Exception e) {
				// Any failure reading the token, such as a missing email, regName or regType key,
				// signs the user out and clears the token, then the method calls itself to redraw
				// the header from whatever token remains after clearing.
				e.printStackTrace();
				SignOut8dude.SignOUt(this, token);
				ChangeLoginState(0, true);
				LoginTokenUtil.clear(this);
				updateSlidingMenuHeader();
			}
		} else {
			//guest
			slideMenuHeadImg.setImageResource(R.drawable.karaoke2);
			slideMenuRegNameTv.setText(R.string.slidemenu_default_user);
			slideMenuEmailTv.setText(R.string.slidemenu_default_email);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// to support facebook sharing
		FacebookAgent.onShareResult(requestCode, resultCode, data);
		
		// Facebook share results are forwarded first for every request code, before the activity's
		// own handling.
		switch (requestCode) {
			case AboutMe.ABOUTME_REQUEST_CODE:
				updateSlidingMenuHeader();
				break;
			case REQUEST_CODE_SETTINGS:
				// Result code 2 from settings finishes and relaunches this activity; the case has
				// no break, so control continues into the login check below, which acts only on
				// result code 65281.
				if (resultCode == SettingsActivity.RESULT_LOCAL_CHANGED) {
					
					Log.e("locale", "changed");
					finish();
					Intent intent = new Intent(this, HomeActivity.class);
					startActivity(intent);
				}
			case REQUEST_CODE_LOGIN:
				// After a successful login the menu shows logout, the header is redrawn and the
				// earning setup runs again, so a newly signed-in subscriber can have ads disabled.
				if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
					ChangeLoginState(0, false);
					updateSlidingMenuHeader();
					
					initEarningComponent();
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	/**
	 * Pager swipes select the matching tab, and selecting a tab moves the pager, so either input
	 * keeps both views on the same position.
	 */
	@Override
	public void onPageSelected(int position) {
		getSupportActionBar().setSelectedNavigationItem(position);
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		//GA	
		GoogleAnalyticsManager.getInstance().trackPageView(tabPageName[tab.getPosition()]);
		
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	protected void onPause() {
		if (googleAd != null) {
			googleAd.pause();
		}

		super.onPause();
	}
	@Override
	protected void onDestroy() {

		// The offer wall and ad view are torn down before the superclass call; the receivers are
		// unregistered after it.
		OfferWallAdsMgr.cleanOfferWall(this);

		if (googleAd != null) {
			googleAd.destroy();
		}

		super.onDestroy();

		unregisterReceiver(mUSBReceiver);
		unregisterReceiver(mHeadsetReceiver);
		
		// mAdReceiver is only created in initAds, so it is null when ads were never set up.
		if (mAdReceiver != null) {
			unregisterReceiver(mAdReceiver);
		}
	}

	private class GETRequestListener implements HttpRequestTask.HttpRequestTaskListener {

		@Override
		public void ServerResponse(String jsonStr) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				String country = json.getString("country");
				
				Log.d("Get Country", "------------------------------------- country is "+country);

				// Chooses the offer wall from the reported country: exactly "China" picks the
				// Chinese wall, any name containing "Taiwan" does not, "Hong Kong" or other names
				// containing "China" pick it unless the default locale is US, UK, English or
				// Canada, and every other country does not.
				if (country.equalsIgnoreCase("China")) {
					OfferWallAdsMgr.setChineseOfferWall(true);
				}
				else if (country.contains("Taiwan")) {
					OfferWallAdsMgr.setChineseOfferWall(false);
				}
				else if (country.contains("Hong Kong") || country.contains("China")) {
					Locale defaultLocal = Locale.getDefault();
					if (defaultLocal.equals(Locale.US)
							|| defaultLocal.equals(Locale.UK)
							|| defaultLocal.equals(Locale.ENGLISH)
							|| defaultLocal.equals(Locale.CANADA)) {
						OfferWallAdsMgr.setChineseOfferWall(false);
					}
					else {
						OfferWallAdsMgr.setChineseOfferWall(true);
					}
				}
				else {
					OfferWallAdsMgr.setChineseOfferWall(false);
				}
				
			} catch (Exception e) {
				// A failed request or unparsable response falls back to the Chinese offer wall.
				OfferWallAdsMgr.setChineseOfferWall(true);
				e.printStackTrace();
			}
			finally {
				// Runs whether or not parsing succeeded, so the offer wall is always initialized,
				// the flag set, and a first points request made once the lookup answers.
				OfferWallAdsMgr.initOfferWall(HomeActivity.this);
				offerWallIsinitialized = true;
				getOfferWallPoints();
				Log.d("getContry","$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$4" + OfferWallAdsMgr.isChinese());	
			}
		}
	}

	//coins and points handlers for the offer walls
	public final static Handler userCoinHandler = new Handler();

	/**
	 * Called by either offer-wall library with the latest total, which is stored through
	 * OfferWallAdsMgr before the coins label is refreshed.
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
        
		// For the non-Chinese wall, the first update also spends zero Tapjoy points with this
		// activity as notifier, so the total comes back again through getSpendPointsResponse.
		if (!initTapJoyPoint && !OfferWallAdsMgr.isChinese()) {
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(0, this);
			initTapJoyPoint = true;
		}

		OfferWallAdsMgr.updatePoints(pointTotal, this);
		userCoinHandler.post(mUpdateCoinsUI);

	}

	@Override
	public void getUpdatePointsFailed(String error) {
	}
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		
		OfferWallAdsMgr.updatePoints(pointTotal, this);
		userCoinHandler.post(mUpdateCoinsUI);
	}
	@Override
	public void getSpendPointsResponseFailed(String error) {
		if (Config.debug) Log.i("SongListAdapter", "Failed to spend points, " + error);
	}

	/**
	 * Lets other code request a coins-label refresh without new data; it shows whatever total
	 * OfferWallAdsMgr holds.
	 */
	public void updatePointUI() {
		userCoinHandler.post(mUpdateCoinsUI);
	}

	
	/**
	 * Asks the wall chosen by the country lookup for its total; the answer arrives through
	 * getUpdatePoints or getUpdatePointsFailed.
	 */
	private void getOfferWallPoints() {

		if (OfferWallAdsMgr.isChinese()) {
			AppConnect.getInstance(this).getPoints(this);
		}
		else {
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		}
	}

	private void initOfferWallWithCountry() {

		// Update Country
		HttpRequestTask hr = new HttpRequestTask(this);
        // The listener receives the JSON response and completes offer-wall setup, so nothing here
        // waits for the request.
        hr.addListener(new GETRequestListener());
        hr.setTaskProperty("GET");
        hr.execute(EndPointInformation.ENDPOINT_URL_QUERY_COUNTRY);
	}

	private void updateSubscribeStatus() {

		new GooglePlayPurchase(this, new GooglePlayPurchase.OnSubscriptionListener() {

			@Override
			public void OnSubscriptionFinished(boolean isSuccess,
					SubscriptionStatus status) {			
			}

			@Override
			public void OnQueryInventoryFinished(boolean isSuccess,
					SubscriptionStatus status) {
				
				// Nothing happens when the inventory query fails or returns no status; an active
				// subscription disables ads.
				if(isSuccess && status != null) {
					//if the user has already subscribed, hide ad
					if(status.isSubscribed()){
						GoogleAdmob.disableAds();
					}
					else {
						//check the subscribed account with the logined account
						String account = LoginTokenUtil.getCurrentGoogleAccount(HomeActivity.this);
						// When not subscribed, the current Google account is compared with the
						// subscriptionAccount stored in the login token, which is empty when that
						// key is absent.
						String subscriptionAccount = null;
						try {
							JSONObject json = new JSONObject(LoginTokenUtil.getLoginToken(HomeActivity.this));
							subscriptionAccount = json.optString("subscriptionAccount");
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						
						//if the user has canceled the subscription, update the status
						if(account.equals(subscriptionAccount)) {
						
							// If the accounts match, the server profile is posted with subscribed
							// set to false, identified by the 8dude token; a JSON error aborts
							// without posting.
							JSONObject json;
							try {
								json = new JSONObject();
								json.put("8dudeToken", LoginTokenUtil.get8dudeToken(HomeActivity.this));
								json.put("subscribed", false);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							HttpRequestTask hr = new HttpRequestTask(HomeActivity.this);
							// The POST has no listener, so its response is not processed here.
							hr.setTaskProperty(json.toString(), "POST");
					        hr.execute(EndPointInformation.getProfilePostUrl());
						}
					}
				}
			}
		});
	}

}
