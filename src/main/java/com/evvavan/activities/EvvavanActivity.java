/*
 * Runs a three-page home screen: a pager inside a vertical scroll view whose own scrolling is
 * switched off. Swipes on that view and taps on three header tiles scroll it fully up or down and
 * choose a page. Fragments are added to the adapter only in InitialisePagingTask's onPostExecute,
 * which runs after onCreate returns, so any loop over the adapter before then reaches only items
 * the adapter already held. Activity results, broadcast receivers and the stats request pass their
 * data to the fragments by looping over the adapter and matching each fragment's exact class.
 * Receivers and location updates are started in onResume and stopped in onPause.
 */
package com.evvavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.adapters.EvvavanFragmentPagerAdapter;
import com.evvavan.data.Receipt;
import com.evvavan.fragments.CircularsFragment;
import com.evvavan.fragments.CouponsFragment;
import com.evvavan.fragments.ReceiptsListFragment;
import com.evvavan.ui.LockableScrollView;
import com.evvavan.ui.NonSwipeableViewPager;
import com.evvavan.ui.ScrollViewListener;
import com.evvavan.util.DataUpdateReceiver;
import com.evvavan.util.IOnScrollEvents;
import com.evvavan.util.LogManager;
import com.evvavan.util.PushReceiver;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.UIHelper;
import com.evvavan.util.tracking.TrackedFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen with three pages in a pager inside a vertical scroll view: coupons at 0, circulars
 * at 1 and receipts at 2. ScrollPosition is SCROLL_UP when the screen is scrolled up and
 * SCROLL_DOWN when it is scrolled down.
 */
public class EvvavanActivity extends TrackedFragmentActivity implements IOnScrollEvents {
	/**
	 * Dialog ids handled by onCreateDialog: 0 builds the log-collection progress dialog, 1 builds
	 * the failure alert, and any other id yields null.
	 */
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 0;
	protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 1;
	/**
	 * Holds the header and the pager; because onCreate disables its scrolling, it moves only
	 * through fullScroll in ScrollFragmentsTask.
	 */
	private LockableScrollView Scroller;
	private ViewPager pager;
	/**
	 * Last direction applied by ScrollFragmentsTask and compared with SCROLL_UP and SCROLL_DOWN;
	 * onCreate sets it to 0 and only a finished scroll task changes it after that.
	 */
	private int ScrollPosition;
	/**
	 * Page that InitialisePagingTask opens on, and afterwards the page last selected; LoadPage
	 * keeps it in step with the pager.
	 */
	private int pagingCurrentIndex;
	private EvvavanFragmentPagerAdapter evvavanFragmentPagerAdapter;
	private RelativeLayout couponSavingRelativeLayout;
	private RelativeLayout circularSavingRelativeLayout;
	private RelativeLayout receiptsNumberRelativeLayout;
	private PushReceiver pushReceiver;
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Request code for the settings screen and for the coupon screen, which CouponsFragment starts
	 * with the same value 0. The scan screen uses the literal 1, so the codes must stay distinct
	 * for onActivityResult to route results.
	 */
	protected static final int CREATE_REQUEST_CODE = 0;
	/**
	 * Y of the last ACTION_DOWN on the scroller; it is reset to 0 after each ACTION_UP, and the
	 * touch listener compares it with the lift point.
	 */
	private float touchEventY;
	/**
	 * Shared helper set in onCreate; the user, location, database and version calls in this class
	 * go through it, so it must be assigned before they run.
	 */
	EvvavanUtils SU;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saverrlayout);
		// get singleton
		SU = EvvavanUtils.Instance(this);
		touchEventY = 0;
		ScrollPosition = 0;

		// Optional extra naming the page to open on; only the value "ReceiptsListFragment" has an
		// effect, and it selects index 2.
		final String openOnPage = getIntent().getStringExtra("openOnPage");

		pagingCurrentIndex = 0;

		pager = (ViewPager) super.findViewById(R.id.layoutswitcher);
		// With three pages, a limit of 2 keeps all three pages attached wherever the pager stands.
		pager.setOffscreenPageLimit(2);

		evvavanFragmentPagerAdapter = new EvvavanFragmentPagerAdapter(
				super.getSupportFragmentManager());
		pager.setAdapter(evvavanFragmentPagerAdapter);

		Scroller = (LockableScrollView) findViewById(R.id.scroll);
		// Manual scrolling is off, and the touch listener below turns vertical swipes into full
		// scrolls instead.
		Scroller.setScrollingEnabled(false);

		Scroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Example: a touch down at y=300 and up at y=200 moves 100, which is above the 10
				// pixel threshold; the finger moved up the screen, so the view scrolls down. A
				// lift at y=295 moves 5 and does nothing.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Vertical swipe distance decides the scroll direction
					if (Math.abs(event.getY() - touchEventY) > 10.0F) {
						if (touchEventY > event.getY()) {
							scrollDown();
						} else {
							scrollUp();
						}
					}
					touchEventY = 0;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchEventY = event.getY();
				}

				// Returning true consumes every event, so the scroll view never handles the
				// gesture itself.
				return true;
			}
		});

		ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(EvvavanActivity.this,
						SettingsActivity.class);
				startActivityForResult(intent, CREATE_REQUEST_CODE);
			}
		});

		ImageButton btnScan = (ImageButton) findViewById(R.id.scanButton);
		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EvvavanActivity.this,
						ScanActivity.class);
				// Code 1 sends a successful scan to the receipt-reload branch of onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		couponSavingRelativeLayout = (RelativeLayout) findViewById(R.id.couponSavingRelativeLayout);
		// Each header tile selects its page and then scrolls down to the pager; the indices 0, 1
		// and 2 match the order in which initialisePaging adds the fragments.
		couponSavingRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
				scrollDown();
			}
		});

		circularSavingRelativeLayout = (RelativeLayout) findViewById(R.id.circularSavingRelativeLayout);
		circularSavingRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
				scrollDown();
			}
		});

		receiptsNumberRelativeLayout = (RelativeLayout) findViewById(R.id.receiptsNumberRelativeLayout);
		receiptsNumberRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(2, true);
				scrollDown();
			}
		});

		SetLayoutToFitScreen();
		// Runs before InitialisePagingTask adds the fragments, so its loop reaches only items the
		// adapter already holds, but the ticker request at its end is still sent.
		ReloadReceipts(false);

		// The task does no background work; it only defers initialisePaging to onPostExecute,
		// which runs on the main thread after onCreate has returned.
		InitialisePagingTask initialisePagingTask = new InitialisePagingTask();
		initialisePagingTask.execute("");

		// Show any message that had to be posted to the user
		if (!SU.GetCurrentUser().getIsSupported()
				&& SU.GetCurrentUser().getSupportedText() != null) {
			// The dialog is built from usermessagelayout, which supplies both the message view and
			// the OK button, and OK only dismisses it.
			AlertDialog.Builder popupBuilder = new AlertDialog.Builder(this);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout) li.inflate(
					R.layout.usermessagelayout, null);
			TextView tv = (TextView) rl.findViewById(R.id.userMessageTextView);
			tv.setText(SU.GetCurrentUser().getSupportedText());
			popupBuilder.setView(rl);
			final Dialog dlg = popupBuilder.create();
			ImageButton okBtn = (ImageButton) rl.findViewById(R.id.btnOK);
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			dlg.show();
		}

		// Open on the receipts page when the launching intent asks for it
		if (openOnPage != null) {
			if (openOnPage.equals("ReceiptsListFragment")) {
				// Setting the index after the task is started still takes effect, because the
				// task's onPostExecute cannot run before onCreate returns and it reads this value
				// then.
				pagingCurrentIndex = 2;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result that comes back from a child activity
		switch (requestCode) {
		case CREATE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// Only the coupon screen answers RESULT_OK, with its extras holding a "Coupon" int.
				// Otherwise getExtras() returns null and this throws.
				int CouponID = intent.getExtras().getInt("Coupon");

				// Fragments are matched with getClass() ==, so only an exact CouponsFragment
				// receives the coupon and a subclass would not.
				for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
					if (evvavanFragmentPagerAdapter.getItem(i).getClass() == CouponsFragment.class) {
						((CouponsFragment) evvavanFragmentPagerAdapter.getItem(i))
								.SendCouponMessage(CouponID);
					}
				}
			}
			break;
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// ReloadCoupons is called inside this loop, once for each adapter item, after that
				// item is checked for the receipts class.
				for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
					if (evvavanFragmentPagerAdapter.getItem(i).getClass() == ReceiptsListFragment.class) {
						((ReceiptsListFragment) evvavanFragmentPagerAdapter
								.getItem(i)).ReloadReceipts(true);
					}
					ReloadCoupons();
				}
				// A successful scan ends with the screen scrolled down on the receipts page; the
				// scroll itself is deferred through ScrollFragmentsTask.
				scrollDown();
				pager.setCurrentItem(2, true);
			}
			break;
		}
	}

	private void SetLayoutToFitScreen() {
		// The status bar is taken as 25dp rounded up; for example, density 1.5 gives ceil(37.5) =
		// 38 pixels.
		int statusBarHeight = (int) Math.ceil((25 * this.getResources()
				.getDisplayMetrics().density));

		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		int OtherContainersHeight = 0;

		LinearLayout tickerLinearLayout = (LinearLayout) findViewById(R.id.tickerLinearLayout);
		ImageButton btnScan = (ImageButton) findViewById(R.id.scanButton);
		RelativeLayout headerRelativeLayout = (RelativeLayout) findViewById(R.id.headerRelativeLayout);

		ViewGroup.LayoutParams scanBtnParams = btnScan.getLayoutParams();
		ViewGroup.LayoutParams tickerLinearLayoutParams = tickerLinearLayout
				.getLayoutParams();
		ViewGroup.LayoutParams headerImageViewParams = headerRelativeLayout
				.getLayoutParams();
		ViewGroup.LayoutParams pagerParams = pager.getLayoutParams();
		// The collapsed pager strip is 30 percent of the screen height, for example 240 of 800
		// pixels.
		int viewPagerCollapsedHeight = (int) (height * 0.3);

		// Sums everything stacked around the scan button: the status bar, the header and ticker
		// heights with their vertical margins, and the button's own vertical margins.
		OtherContainersHeight += statusBarHeight;
		OtherContainersHeight += ((RelativeLayout.LayoutParams) headerImageViewParams).topMargin;
		OtherContainersHeight += headerImageViewParams.height;
		OtherContainersHeight += ((RelativeLayout.LayoutParams) headerImageViewParams).bottomMargin;
		OtherContainersHeight += ((RelativeLayout.LayoutParams) scanBtnParams).topMargin;
		OtherContainersHeight += ((RelativeLayout.LayoutParams) scanBtnParams).bottomMargin;
		OtherContainersHeight += ((RelativeLayout.LayoutParams) tickerLinearLayoutParams).topMargin;
		OtherContainersHeight += tickerLinearLayoutParams.height;
		OtherContainersHeight += ((RelativeLayout.LayoutParams) tickerLinearLayoutParams).bottomMargin;

		// The scan button stays square and takes the smaller of the width and the leftover height.
		// Example: height 800 minus 200 of containers minus a 240 strip leaves 360. With width 320
		// the button gets 318 plus its side margins and relativeLayout1 takes the spare 40; with
		// width 480 the else branch gives 358 plus side margins.
		if (height - OtherContainersHeight - viewPagerCollapsedHeight > width) {
			scanBtnParams.height = (width - 2)
					+ ((RelativeLayout.LayoutParams) scanBtnParams).rightMargin
					+ ((RelativeLayout.LayoutParams) scanBtnParams).leftMargin;
			scanBtnParams.width = (width - 2)
					+ ((RelativeLayout.LayoutParams) scanBtnParams).rightMargin
					+ ((RelativeLayout.LayoutParams) scanBtnParams).leftMargin;

			RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
			ViewGroup.LayoutParams lp = relativeLayout1.getLayoutParams();
			lp.height = height - OtherContainersHeight - viewPagerCollapsedHeight - width;
			relativeLayout1.setLayoutParams(lp);
		} else {
			scanBtnParams.height = (height
					- OtherContainersHeight - viewPagerCollapsedHeight - 2)
					+ ((RelativeLayout.LayoutParams) scanBtnParams).rightMargin
					+ ((RelativeLayout.LayoutParams) scanBtnParams).leftMargin;
			scanBtnParams.width = (height
					- OtherContainersHeight - viewPagerCollapsedHeight - 2)
					+ ((RelativeLayout.LayoutParams) scanBtnParams).rightMargin
					+ ((RelativeLayout.LayoutParams) scanBtnParams).leftMargin;
		}

		// The button's vertical margins are added back because OtherContainersHeight already
		// counted them.
		pagerParams.height = (height - OtherContainersHeight)
				+ ((RelativeLayout.LayoutParams) scanBtnParams).topMargin
				+ ((RelativeLayout.LayoutParams) scanBtnParams).bottomMargin;

		// The params objects were changed in place above, and setLayoutParams applies the new
		// sizes.
		pager.setLayoutParams(pagerParams);
		btnScan.setLayoutParams(scanBtnParams);
	}

	/**
	 * The order of addItem fixes the page indices used elsewhere: coupons at 0, circulars at 1 and
	 * receipts at 2, matching the header tiles and HighlightSelection.
	 */
	private void initialisePaging() {
		CouponsFragment couponsFragment = (CouponsFragment) CouponsFragment.instantiate(
				this, CouponsFragment.class.getName());
		CircularsFragment circularsFragment = (CircularsFragment) CircularsFragment
				.instantiate(this, CircularsFragment.class.getName());
		ReceiptsListFragment receiptsListFragment = (ReceiptsListFragment) Fragment
				.instantiate(this, ReceiptsListFragment.class.getName());

		evvavanFragmentPagerAdapter.addItem(couponsFragment);
		evvavanFragmentPagerAdapter.addItem(circularsFragment);
		evvavanFragmentPagerAdapter.addItem(receiptsListFragment);

		// Only onPageSelected acts, so a swipe and setCurrentItem both update the index and the
		// header highlight.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				LoadPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void LoadPage(int position) {
		pagingCurrentIndex = position;
		HighlightSelection(pagingCurrentIndex);
	}

	/**
	 * First resets all three tiles to the default background, brown text and white shadow, then
	 * switches the tile at position to the selected background with white text and black shadow; a
	 * position outside 0 to 2 leaves no tile highlighted.
	 */
	private void HighlightSelection(int position) {
		RelativeLayout couponSelectedRelativeLayout = (RelativeLayout) findViewById(R.id.couponSelectedRelativeLayout);
		RelativeLayout circularSelectedRelativeLayout = (RelativeLayout) findViewById(R.id.circularSelectedRelativeLayout);
		RelativeLayout receiptSelectedRelativeLayout = (RelativeLayout) findViewById(R.id.receiptSelectedRelativeLayout);

		couponSelectedRelativeLayout.setVisibility(View.INVISIBLE);
		circularSelectedRelativeLayout.setVisibility(View.INVISIBLE);
		receiptSelectedRelativeLayout.setVisibility(View.INVISIBLE);

		RelativeLayout couponSavingRelativeLayout = (RelativeLayout) findViewById(R.id.couponSavingRelativeLayout);
		RelativeLayout circularSavingRelativeLayout = (RelativeLayout) findViewById(R.id.circularSavingRelativeLayout);
		RelativeLayout receiptsNumberRelativeLayout = (RelativeLayout) findViewById(R.id.receiptsNumberRelativeLayout);

		TextView couponsSavingTitle = (TextView) findViewById(R.id.couponsSavingTitle);
		TextView couponsSavingTextView = (TextView) findViewById(R.id.couponsSavingTextView);
		TextView circularsSavingTitle = (TextView) findViewById(R.id.circularsSavingTitle);
		TextView circularsSavingTextView = (TextView) findViewById(R.id.circularsSavingTextView);
		TextView receiptsNumberTitle = (TextView) findViewById(R.id.receiptsNumberTitle);
		TextView receiptsNumberTextView = (TextView) findViewById(R.id.receiptsNumberTextView);

		couponSavingRelativeLayout
				.setBackgroundResource(R.drawable.menu_repeat_default);
		circularSavingRelativeLayout
				.setBackgroundResource(R.drawable.menu_repeat_default);
		receiptsNumberRelativeLayout
				.setBackgroundResource(R.drawable.menu_repeat_default);

		int brown = this.getResources().getColor(R.color.brown);
		int black = this.getResources().getColor(R.color.black);
		int white = this.getResources().getColor(R.color.white);

		couponsSavingTitle.setTextColor(brown);
		couponsSavingTitle.setShadowLayer(2, 0, 1, white);
		couponsSavingTextView.setTextColor(brown);
		couponsSavingTextView.setShadowLayer(2, 0, 1, white);
		circularsSavingTitle.setTextColor(brown);
		circularsSavingTitle.setShadowLayer(2, 0, 1, white);
		circularsSavingTextView.setTextColor(brown);
		circularsSavingTextView.setShadowLayer(2, 0, 1, white);
		receiptsNumberTitle.setTextColor(brown);
		receiptsNumberTitle.setShadowLayer(2, 0, 1, white);
		receiptsNumberTextView.setTextColor(brown);
		receiptsNumberTextView.setShadowLayer(2, 0, 1, white);

		switch (position) {
		case 0:
			couponSelectedRelativeLayout.setVisibility(View.VISIBLE);
			couponSavingRelativeLayout
					.setBackgroundResource(R.drawable.menu_repeat_selected);

			couponsSavingTitle.setTextColor(white);
			couponsSavingTitle.setShadowLayer(2, 0, 1, black);
			couponsSavingTextView.setTextColor(white);
			couponsSavingTextView.setShadowLayer(2, 0, 1, black);
			break;
		case 1:
			circularSelectedRelativeLayout.setVisibility(View.VISIBLE);
			circularSavingRelativeLayout
					.setBackgroundResource(R.drawable.menu_repeat_selected);

			circularsSavingTitle.setTextColor(white);
			circularsSavingTitle.setShadowLayer(2, 0, 1, black);
			circularsSavingTextView.setTextColor(white);
			circularsSavingTextView.setShadowLayer(2, 0, 1, black);
			break;
		case 2:
			receiptSelectedRelativeLayout.setVisibility(View.VISIBLE);
			receiptsNumberRelativeLayout
					.setBackgroundResource(R.drawable.menu_repeat_selected);

			receiptsNumberTitle.setTextColor(white);
			receiptsNumberTitle.setShadowLayer(2, 0, 1, black);
			receiptsNumberTextView.setTextColor(white);
			receiptsNumberTextView.setShadowLayer(2, 0, 1, black);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SU.GetDataHelper().CloseDB();
		// Close the receiver
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
		// Close the receiver
		if (dataUpdateReceiver != null) {
			unregisterReceiver(dataUpdateReceiver);
			dataUpdateReceiver = null;
		}

		SU.RemoveLocationUpdates();
		UIHelper.killApp(true);
	}

	@Override
	protected void onResume() {
		// Create a receiver
		if (pushReceiver == null) {
			pushReceiver = new PushReceiver(this);
			registerReceiver(pushReceiver, new PushReceiver.PushFilter());
		}
		// Create a receiver
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver(this);
			// DataUpdateReceiver receives broadcasts whose action is this service name string.
			IntentFilter intentFilter = new IntentFilter(
					"com.evvavan.services.ReceiptUploadService");
			registerReceiver(dataUpdateReceiver, intentFilter);
		}

		SU.RequestLocationUpdates(false);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Close the receiver
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
		// Close the receiver
		if (dataUpdateReceiver != null) {
			unregisterReceiver(dataUpdateReceiver);
			dataUpdateReceiver = null;
		}
		SU.RemoveLocationUpdates();
	}

	@Override
	public void onBackPressed() {
		// Back first scrolls a scrolled-down screen up; only when the screen is already scrolled
		// up does it stop location updates and finish.
		if (ScrollPosition == SCROLL_UP) {
			SU.RemoveLocationUpdates();
			finish();
		} else {
			scrollUp();
		}
	}

	@Override
	public void ReloadTickerData(int receiptEventCode) {
		GetUserStatsTickerDataTask getUserStatsTickerDataTask = new GetUserStatsTickerDataTask();
		getUserStatsTickerDataTask.execute(receiptEventCode);
	}

	@Override
	public void ReloadCoupons() {
		// Asks each CouponsFragment in the adapter to fetch its data again; if there is none,
		// nothing happens.
		for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
			if (evvavanFragmentPagerAdapter.getItem(i).getClass() == CouponsFragment.class) {
				((CouponsFragment) evvavanFragmentPagerAdapter.getItem(i))
						.RetreiveData();
			}
		}
	}

	protected void PopulateUserStatsTickerData(String jSonData) {
		// Expects a reply shaped
		// {"data":{"stats":{"CouponsTotalValue","CircularsTotalValue","NumberOfScans"}}}. A null
		// reply or one without stats changes nothing; a parse or lookup failure is logged, and any
		// text set before the failure stays.
		if (jSonData != null) {
			try {
				JSONObject jsonData = new JSONObject(jSonData)
						.getJSONObject("data");
				// Check that result is expected
				if (jsonData != null) {
					if (jsonData.has("stats")) {
						JSONObject Stats = jsonData.getJSONObject("stats");

						TextView couponsSavingTextView = (TextView) findViewById(R.id.couponsSavingTextView);
						TextView circularsSavingTextView = (TextView) findViewById(R.id.circularsSavingTextView);
						TextView receiptsNumberTextView = (TextView) findViewById(R.id.receiptsNumberTextView);

						// Shown with grouping and no decimals; for example, 1234.56 becomes
						// "$1,235 in Savings" in a locale that groups with commas.
						couponsSavingTextView.setText(String.format(
								"$%1$,.0f in Savings",
								Stats.getDouble("CouponsTotalValue")));
						circularsSavingTextView.setText(String.format(
								"$%1$,.0f in Savings",
								Stats.getDouble("CircularsTotalValue")));
						// The count and suffix are joined first; for example, 12 scans shows "12
						// Scanned".
						receiptsNumberTextView.setText(String.valueOf(Stats
								.getInt("NumberOfScans")
								+ " Scanned"));
					}
				}

			} catch (JSONException e) {
				LogManager.Error("PopulateUserStatsTickerData", e);
			} catch (Exception e) {
				LogManager.Error("PopulateUserStatsTickerData", e);
			}
		}
	}

	private class GetUserStatsTickerDataTask extends
			AsyncTask<Integer, Void, String> {

		/**
		 * Builds {"data":{"userguid","lat","lon","radius","eventtype"}} and sends it on the
		 * background thread. eventtype is added only when an event code is passed, which
		 * ReloadTickerData always does. If building fails, the error is logged and whatever was
		 * built is still sent.
		 */
		protected String doInBackground(Integer... eventCodes) {
			JSONObject jObject = new JSONObject();
			try {
				JSONObject json = new JSONObject();
				json.put("userguid", SU.GetCurrentUser().getUserGUID());
				json.put("lat", SU.GetLatitude());
				json.put("lon", SU.GetLongitude());
				json.put("radius", SU.GetStoreLocateRadius());
				if (eventCodes.length > 0) {
					json.put("eventtype", eventCodes[0]);
				}
				jObject.put("data", json);
			} catch (JSONException e) {
				e.printStackTrace();
				LogManager.Error("GetUserStatsTickerDataTask", e);
			}

			// Perform the http request
			return EvvavanUtils
					.HTTPRequest("GetUserStats",
							"http://tempuri.org/IEvvavanService/GetUserStats",
							jObject.toString());
		}

		/**
		 * Runs on the main thread, so it can update the ticker views; the result can be null and
		 * is passed on unchanged.
		 */
		protected void onPostExecute(String result) {
			LogManager.Info("GetUserStatsTickerDataTask - " + result);
			PopulateUserStatsTickerData(result);
		}
	}

	private class InitialisePagingTask extends
			AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			return "";
		}

		protected void onPostExecute(String result) {
			LogManager.Info("InitialisePagingTask - " + result);
			// The pager reads its adapter and listener on the main thread, so they are set here.
			initialisePaging();
			// setCurrentItem calls onPageSelected only when the page changes, so LoadPage is
			// called directly to highlight the start page even when it is page 0.
			pager.setCurrentItem(pagingCurrentIndex, true);
			LoadPage(pagingCurrentIndex);
		}
	}

	/**
	 * doInBackground only echoes the argument. The scroll itself happens in onPostExecute, on the
	 * main thread after the current event finishes. SCROLL_DOWN scrolls down and any other value
	 * scrolls up.
	 */
	private class ScrollFragmentsTask extends
			AsyncTask<Integer, Void, Integer> {

		protected Integer doInBackground(Integer... scrollPositions) {
			return scrollPositions[0];
		}

		protected void onPostExecute(Integer scrollPosition) {
			LogManager.Info("ScrollFragmentsTask - " + ScrollPosition);
			// scroll the home screen fully down or up
			Scroller.fullScroll((scrollPosition == SCROLL_DOWN) ? View.FOCUS_DOWN
					: View.FOCUS_UP);

			// Stored only after the scroll, so GetScrollPosition keeps reporting the previous
			// direction until this runs.
			ScrollPosition = scrollPosition;

			// Every adapter item is cast to ScrollViewListener, so each page fragment must
			// implement it or this throws a ClassCastException.
			for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
				((ScrollViewListener) evvavanFragmentPagerAdapter.getItem(i))
						.UpdateScrolledLayout(ScrollPosition);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.buttonFeedback:
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);

			// Spaces are replaced with %20 before parsing, so the subject becomes
			// Evvavan%20Feedback; the user GUID follows the blank lines of the body.
			String uriText = "mailto:support@feedback.example" + "?subject="
					+ "Evvavan Feedback" + "&body="
					+ "Dear Evvavan,\n\n\n\n\n\n\n\n\n"
					+ SU.GetCurrentUser().getUserGUID();

			uriText = uriText.replace(" ", "%20");
			Uri uri = Uri.parse(uriText);

			intent.setData(uri);

			startActivity(Intent.createChooser(intent, "Send mail..."));
			break;
		case R.id.buttonAbout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Evvavan")
					.setMessage("Version " + SU.GetClientVersion())
					.setCancelable(true);

			builder.show();
			break;
		case R.id.share:
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			// Add data to the intent, the receiving app will decide what to do
			// with it.
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Evvavan is awesome");
			shareIntent
					.putExtra(Intent.EXTRA_TEXT,	"I love this app and you will too!\nhttp://share.example/app");

			startActivity(Intent.createChooser(shareIntent,
					"How shall you spread the word?"));
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS_COLLECTING_LOG:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Progress");
			pd.setMessage("Collecting logs...\nThis may take a minute or so");
			pd.setIndeterminate(true);
			dialog = pd;
			break;
		case DIALOG_FAILED_TO_COLLECT_LOGS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error").setMessage("Failed to collect logs.")
					.setNegativeButton("OK", null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Passes the receipt's upload state to each exact ReceiptsListFragment in the adapter; if no
	 * such fragment is present, nothing happens.
	 */
	public void RefreshReceiptUploadProgress(Receipt rcpt) {
		for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
			if (evvavanFragmentPagerAdapter.getItem(i).getClass() == ReceiptsListFragment.class) {
				((ReceiptsListFragment) evvavanFragmentPagerAdapter.getItem(i))
						.RefreshReceiptUploadProgress(rcpt);
			}
		}
	}

	/**
	 * Does the same forwarding, with the receipt id, status and upload progress passed as separate
	 * values.
	 */
	public void RefreshReceiptUploadProgress(int receiptid, int status,
			int uploadProgress) {
		for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
			if (evvavanFragmentPagerAdapter.getItem(i).getClass() == ReceiptsListFragment.class) {
				((ReceiptsListFragment) evvavanFragmentPagerAdapter.getItem(i))
						.RefreshReceiptUploadProgress(receiptid, status,
								uploadProgress);
			}
		}
	}

	/**
	 * With true, coupons and circulars fetch again and the receipts list reloads with gallery
	 * progress shown; with false, only the receipts list reloads. The ticker is refreshed with
	 * event code 0 in both cases.
	 */
	public void ReloadReceipts(boolean ShowGalleryProgress) {
		for (int i = 0; i < evvavanFragmentPagerAdapter.getCount(); i++) {
			if (ShowGalleryProgress) {
				if (evvavanFragmentPagerAdapter.getItem(i).getClass() == CouponsFragment.class) {
					((CouponsFragment) evvavanFragmentPagerAdapter.getItem(i))
							.RetreiveData();
				}
				if (evvavanFragmentPagerAdapter.getItem(i).getClass() == CircularsFragment.class) {
					((CircularsFragment) evvavanFragmentPagerAdapter.getItem(i))
							.RetreiveData();
				}
			}
			if (evvavanFragmentPagerAdapter.getItem(i).getClass() == ReceiptsListFragment.class) {
				((ReceiptsListFragment) evvavanFragmentPagerAdapter.getItem(i))
						.ReloadReceipts(ShowGalleryProgress);
			}
		}
		ReloadTickerData(0);
	}

	@Override
	public void scrollUp() {
		// The scroll is deferred to ScrollFragmentsTask.onPostExecute, so callers see the new
		// position only after that has run.
		ScrollFragmentsTask scrollFragmentsTask = new ScrollFragmentsTask();
		scrollFragmentsTask.execute(SCROLL_UP);
	}

	@Override
	public void scrollDown() {
		ScrollFragmentsTask scrollFragmentsTask = new ScrollFragmentsTask();
		scrollFragmentsTask.execute(SCROLL_DOWN);
	}

	@Override
	public int GetScrollPosition() {
		return ScrollPosition;
	}

	@Override
	public void setSwipe(boolean swipe) {
		// This cast needs the layout's layoutswitcher view to be a NonSwipeableViewPager; it is
		// the same view that onCreate stores in pager.
		NonSwipeableViewPager layoutswitcher = (NonSwipeableViewPager) findViewById(R.id.layoutswitcher);
		layoutswitcher.setSwipe(swipe);

	}
}
