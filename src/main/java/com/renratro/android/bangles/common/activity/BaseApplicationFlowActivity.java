/*
 * Runs a server-defined onboarding flow in one activity. Once the programmatically built layout
 * first lays out, a background task downloads the named flow through the application's
 * JabberService and then shows its screens one at a time. Each screen shows body text and one or
 * two buttons, each bound to a transition string. A click splits that string on underscores into a
 * static list of steps, processed from a static position. Numeric steps jump to another screen or
 * end the flow; named steps launch a sub-activity that advances by messaging mHandler through a
 * Messenger or by returning a result here.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.domain.ApplicationFlow;
import com.renratro.android.sync.domain.ApplicationScreen;
import com.renratro.android.sync.domain.ApplicationTransition;
import com.renratro.android.sync.exception.AppFlowDownloadException;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Implements both listeners itself, so one instance handles clicks on all three buttons and the
 * single post-layout start of the download.
 */
public abstract class BaseApplicationFlowActivity extends Activity implements View.OnClickListener, //
		ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = BaseApplicationFlowActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult; onActivityResult reacts only to LOGIN, EMAIL and
	 * PASSWORD, so SECURITY and TANDC results change nothing here.
	 */
	public static final int REQUEST_CHOOSE_PIN = 100;
	public static final int REQUEST_LOGIN = 101;
	public static final int REQUEST_EMAIL = 102;
	public static final int REQUEST_PASSWORD = 103;
	public static final int REQUEST_SECURITY = 104;
	public static final int REQUEST_TANDC = 105;
	/**
	 * Key for a Messenger that wraps mHandler, letting each launched activity send
	 * MESSAGE_TRANSITION_FORWARD or MESSAGE_TRANSITION_BACKWARD back to this flow.
	 */
	public static final String EXTRA_HANDLER = "handler";
	public static final int RESULT_SUCCESS = 200;
	public static final int RESULT_CANCEL = 201;

	/**
	 * Set as this activity's result by steps -4 and -5; it has the same value as
	 * REQUEST_CHOOSE_PIN but is used as a result code, not a request code.
	 */
	public static final int RESULT_CODE_CLOSE = 100;

	/**
	 * These ids are both the keys onClick switches on and the anchors named by the RelativeLayout
	 * BELOW and ABOVE rules, so each must stay unique within the layout.
	 */
	private static final int TEXTVIEW_ID = 6001;
	private static final int BUTTON_CENTER_ID = 6002;
	private static final int BUTTON_LEFT_ID = 6003;
	private static final int BUTTON_RIGHT_ID = 6004;
	private static final int SCROLL_VIEW_ID = 6005;
	private static final int BUTTON_GROUP_ID = 6006;
	private static final int HEADER_ID = 6000;

	public static final int MESSAGE_TRANSITION_FORWARD = 2001;
	public static final int MESSAGE_TRANSITION_BACKWARD = 2002;

	protected RelativeLayout mRootView;
	private ImageView mHeader;
	private TextView mTextView;
	private Button mButtonCenter;
	private Button mButtonLeft;
	private Button mButtonRight;
	private LinearLayout mButtonGroups;
	private ScrollView mScrollView;
	protected ApplicationPreferences mAppPreferences;
	private static Logger s_logger = LoggerFactory.getLogger(BaseApplicationFlowActivity.class);
	/**
	 * Static, so every instance shares the step list and position, and getSpecialTransitionScreen
	 * can read them without an instance; each click replaces the list and rewinds the position to
	 * 0.
	 */
	private static final List<String> sTransitions = new ArrayList<String>();
	private static int sTransitionPosition = 0;
	// Members
	private ApplicationFlow sAppFlow;
	/**
	 * Index into sScreenList; starts at 0 for the first screen and is later set from numeric
	 * transition steps.
	 */
	private int sScreenPosition = 0;
	private List<ApplicationScreen> sScreenList;
	/**
	 * Defaults to true and is overwritten by the "newUser" extra of a successful login, email or
	 * password result, then forwarded to the submit activity.
	 */
	private boolean mNewUser = true;
	protected boolean mUsesEmail = false;
	protected boolean mUsesAccountId = false;
	private ApplicationFlowTask mFlowTask;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Turn off the window's title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prepareViews();
		setContentView(mRootView);

		// The download is deferred until the first layout pass, when the root view is attached and
		// the progress dialog has a window to show over.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mAppPreferences = new ApplicationPreferences(getApplicationContext());
	}

	public void onGlobalLayout() {
		// Removing the listener first keeps later layout passes, caused by text or visibility
		// changes, from starting another download.
		mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		mFlowTask = new ApplicationFlowTask(this);
		mFlowTask.execute();
	}

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, which is the only other place the progress
		// dialog is dismissed, so it is closed here.
		if (mFlowTask != null) {
			mFlowTask.cancel(false);
			if (mFlowTask.mProgressDialog != null) {
				mFlowTask.mProgressDialog.dismiss();
			}
		}
		super.onDestroy();
	}

	protected void prepareViews() {
		mRootView = new RelativeLayout(this);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mRootView.setBackgroundResource(getBackgroundResource());

		// Converts dp to pixels as dp * density + 0.5, truncated: at density 1.5, 20dp gives 30.5
		// and becomes 30px, while 10dp gives 15px.
		float scale = getResources().getDisplayMetrics().density;

		mHeader = new ImageView(this);
		mHeader.setId(HEADER_ID);
		LayoutParams headerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		headerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mHeader.setLayoutParams(headerLayout);
		mHeader.setBackgroundResource(getHeaderImage());
		mRootView.addView(mHeader);

		// Pinned to the bottom and hidden until a screen with exactly two transitions shows it.
		mButtonGroups = new LinearLayout(this);
		mButtonGroups.setId(BUTTON_GROUP_ID);
		mButtonGroups.setVisibility(View.INVISIBLE);
		mButtonGroups.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams buttonGroupsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonGroupsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonGroupsLayout.setMargins((int) (20 * scale + 0.5f), 0, (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
		mButtonGroups.setLayoutParams(buttonGroupsLayout);
		mButtonGroups.setVisibility(View.INVISIBLE);

		mButtonLeft = new Button(this);
		mButtonLeft.setId(BUTTON_LEFT_ID);
		mButtonLeft.setBackgroundResource(getButtonBackgroundResource());
		mButtonLeft.setTextColor(getButtonTextColor());
		mButtonLeft.setTextSize(getTextSize());
		LinearLayout.LayoutParams buttonLeftLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Both side buttons use weight 1, so they split the row's width equally.
		buttonLeftLayout.weight = 1;
		buttonLeftLayout.setMargins(0, 0, (int) (10 * scale + 0.5f), 0);
		mButtonLeft.setLayoutParams(buttonLeftLayout);
		mButtonGroups.addView(mButtonLeft);

		mButtonRight = new Button(this);
		mButtonRight.setId(BUTTON_RIGHT_ID);
		mButtonRight.setBackgroundResource(getButtonBackgroundResource());
		mButtonRight.setTextColor(getButtonTextColor());
		mButtonRight.setTextSize(getTextSize());
		LinearLayout.LayoutParams buttonRightLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		buttonRightLayout.weight = 1;
		buttonRightLayout.setMargins((int) (10 * scale + 0.5f), 0, 0, 0);
		mButtonRight.setLayoutParams(buttonRightLayout);
		mButtonGroups.addView(mButtonRight);

		mRootView.addView(mButtonGroups);

		mScrollView = new ScrollView(this);
		mScrollView.setId(SCROLL_VIEW_ID);

		LayoutParams scrollViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The scroll view fills the space between the header and the button row; the center button
		// sits below it rather than inside the row.
		scrollViewLayout.addRule(RelativeLayout.BELOW, HEADER_ID);
		scrollViewLayout.addRule(RelativeLayout.ABOVE, BUTTON_GROUP_ID);
		mScrollView.setLayoutParams(scrollViewLayout);
		mRootView.addView(mScrollView);

		mTextView = new TextView(this);
		mTextView.setId(TEXTVIEW_ID);
		LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mTextView.setLayoutParams(textViewLayout);
		mTextView.setPadding((int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (20 * scale + 0.5f),
				(int) (10 * scale + 0.5f));
		mTextView.setTextSize(getTextSize());
		mTextView.setTextColor(Color.BLACK);
		mTextView.setTypeface(android.graphics.Typeface.SANS_SERIF);
		// Detects URLs, email addresses and phone numbers in plain-text bodies and makes them
		// links.
		mTextView.setAutoLinkMask(Linkify.ALL);
		mTextView.setVisibility(View.INVISIBLE);
		mScrollView.addView(mTextView);

		mButtonCenter = new Button(this);
		mButtonCenter.setId(BUTTON_CENTER_ID);
		mButtonCenter.setBackgroundResource(getButtonBackgroundResource());
		mButtonCenter.setTextColor(getButtonTextColor());
		mButtonCenter.setTextSize(getTextSize());
		mButtonCenter.setMinimumWidth((int) (100 * scale + 0.5f));
		mButtonCenter.setVisibility(View.INVISIBLE);
		LayoutParams buttonCenterLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonCenterLayout.addRule(RelativeLayout.BELOW, SCROLL_VIEW_ID);
		buttonCenterLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonCenterLayout.setMargins((int) (20 * scale + 0.5f), 0, (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
		mButtonCenter.setLayoutParams(buttonCenterLayout);
		mButtonCenter.setVisibility(View.INVISIBLE);
		mRootView.addView(mButtonCenter);

		mButtonCenter.setOnClickListener(this);
		mButtonLeft.setOnClickListener(this);
		mButtonRight.setOnClickListener(this);
	}

	/**
	 * The default is 20 scaled pixels, applied to the body text and to all three buttons;
	 * subclasses override it to change every size at once.
	 */
	protected int getTextSize() {
		return 20;
	}

	protected ImageView getHeader() {
		return mHeader;
	}

	protected View getRootView() {
		return mRootView;
	}

	/**
	 * Renders the screen at sScreenPosition. The body is parsed as HTML only when the regex finds
	 * a bare opening tag such as "<b>"; tags like "<br/>" or "<a href=...>" do not match, so a
	 * body containing only those is shown as plain text.
	 */
	private void manageScreen() {
		if (sScreenPosition == -2) {
			finish();
		}

		ApplicationScreen screen = sScreenList.get(sScreenPosition);
		List<ApplicationTransition> transitions = screen.getTransitions();
		String body = screen.getBody();
		Spanned spannedBody = Html.fromHtml(body);
		Pattern html = Pattern.compile("<[A-Za-z0-9]+>");
		Matcher matcher = html.matcher(body);
		if (matcher.find()) {
			mTextView.setText(spannedBody);
		} else {
			mTextView.setText(body);
		}
		mTextView.setVisibility(View.VISIBLE);

		// Only one or two transitions are handled; any other count leaves the buttons' text, tags
		// and visibility as the previous screen set them.
		int size = transitions.size();

		if (size == 1) {
			ApplicationTransition transition = transitions.get(0);
			mButtonCenter.setText(transition.getDescription());
			mButtonCenter.setTag(transition);
			mButtonGroups.setVisibility(View.INVISIBLE);
			mButtonCenter.setVisibility(View.VISIBLE);
		} else if (size == 2) {
			ApplicationTransition left = transitions.get(0);
			ApplicationTransition right = transitions.get(1);
			mButtonLeft.setText(left.getDescription());
			mButtonLeft.setTag(left);
			mButtonRight.setText(right.getDescription());
			mButtonRight.setTag(right);
			mButtonGroups.setVisibility(View.VISIBLE);
			mButtonCenter.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Response 2000 means success: it records newUser, marks login complete, jumps to the last
	 * step and runs it. For example, with steps ["LOGIN","-2"] a successful login moves to step 1
	 * and launches the submit activity. A cancel from email (RESULT_CANCEL, 201) or password
	 * (Activity.RESULT_CANCELED) rewinds the steps and redraws the current screen.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent result) {
		boolean shouldChangeScreen = false;
		switch (requestCode) {
			case REQUEST_LOGIN:
				switch (responseCode) {
					case 2000:
						// A 2000 response is read as carrying a result intent; a missing "newUser"
						// extra counts as a new user.
						mNewUser = result.getBooleanExtra("newUser", true);
						shouldChangeScreen = true;
						mAppPreferences.setLoginComplete(true);
						processLastTransition();
						break;
					default:
						break;
				}
				break;
			case REQUEST_EMAIL:
				switch (responseCode) {
					case RESULT_CANCEL:
						resetTransition();
						break;
					case 2000:
						mNewUser = result.getBooleanExtra("newUser", true);
						shouldChangeScreen = true;
						mAppPreferences.setLoginComplete(true);
						processLastTransition();
						break;
					default:
						break;
				}
				break;
			case REQUEST_PASSWORD:
				switch (responseCode) {
					case 2000:
						mNewUser = result.getBooleanExtra("newUser", true);
						shouldChangeScreen = true;
						mAppPreferences.setLoginComplete(true);
						processLastTransition();
						break;
					case RESULT_CANCELED:
						resetTransition();
						break;
				}
				break;
		}
		if (shouldChangeScreen) {
			processTransitionScreen(this);
		}
	}

	/**
	 * Reads the transition that manageScreen stored in the clicked button's tag. A value of
	 * "EMAIL_PASSWORD_-2" becomes the steps ["EMAIL","PASSWORD","-2"], and processing starts at
	 * "EMAIL"; a value of "3" is a single step that jumps to screen 3.
	 */
	public void onClick(View view) {
		ApplicationTransition transition = null;
		switch (view.getId()) {
			case BUTTON_CENTER_ID:
				transition = (ApplicationTransition) mButtonCenter.getTag();
				break;
			case BUTTON_LEFT_ID:
				transition = (ApplicationTransition) mButtonLeft.getTag();
				break;
			case BUTTON_RIGHT_ID:
				transition = (ApplicationTransition) mButtonRight.getTag();
				break;
		}

		String[] transitions = transition.getTransition().split("_");
		sTransitions.clear();
		sTransitionPosition = 0;
		for (int i = 0; i < transitions.length; i++) {
			String screen = transitions[i];
			sTransitions.add(screen);
		}

		processTransitionScreen(this);
	}

	/**
	 * Keeps the step list, rewinds it to its first step and redraws the screen at sScreenPosition,
	 * leaving the user where they were before the click.
	 */
	private void resetTransition() {
		sTransitionPosition = 0;
		refreshScreen();
	}

	/**
	 * Skips straight to the final step, the one that follows a completed sub-activity; with three
	 * steps the position becomes 2.
	 */
	private void processLastTransition() {
		sTransitionPosition = sTransitions.size() - 1;
	}

	/**
	 * Parses the current step as an integer. -1 finishes the activity; -2 starts the submit
	 * activity with newUser and finishes; -3 does nothing; -4 is -2 plus the RESULT_CODE_CLOSE
	 * result; -5 sets RESULT_CODE_CLOSE, clears all preferences and finishes. Text that does not
	 * parse is a sub-activity name.
	 */
	private void processTransitionScreen(Activity activity) {
		String screen = sTransitions.get(sTransitionPosition);
		Intent intent = null;
		try {
			int action = Integer.parseInt(screen);
			switch (action) {
				case (-1):
					finish();
					break;

				case (-2):
					intent = new Intent(activity, getSubmitActivityClass());
					intent.putExtra("newUser", mNewUser);
					startActivity(intent);
					finish();
					break;

				case (-3):
					break;

				case (-4):
					intent = new Intent(activity, getSubmitActivityClass());
					intent.putExtra("newUser", mNewUser);
					startActivity(intent);
					setResult(RESULT_CODE_CLOSE);
					finish();
					break;

				case (-5):
					setResult(RESULT_CODE_CLOSE);
					mAppPreferences.clearAll();
					finish();
					break;
				// Any other number, including a negative one not listed above, becomes the screen
				// index.
				default:
					sScreenPosition = action;
					refreshScreen();
					break;
			}
		} catch (NumberFormatException nfe) {
			//If screen transition is not the cases then starting the relevant class

			startTransitionActivity(activity, screen);
		}
	}

	/**
	 * Updates the screen's views, then requests a redraw of the whole root layout.
	 */
	private void refreshScreen() {
		manageScreen();
		mRootView.invalidate();
	}

	/**
	 * Every launched activity receives the Messenger. It is started through the given activity, so
	 * when a sub-activity advances the flow, the next one is started from that sub-activity and
	 * its result returns there.
	 */
	private void startTransitionActivity(Activity activity, String screen) {
		Log.d(TAG, "Calling acticity is :" + activity);
		Intent intent = new Intent();
		Messenger messenger = new Messenger(mHandler);
		int requestCode = 0;
		intent.putExtra(EXTRA_HANDLER, messenger);
		// The password activity is told it is for a new user only when the step right after
		// "PASSWORD" is "SECURITY"; this reads the following step, so "PASSWORD" is expected not
		// to be last.
		if ("PASSWORD".equals(screen)) {
			intent.setClass(activity, getPasswordActivityClass());
			intent.putExtra("usesEmail", mUsesEmail);
			intent.putExtra("usesAccountId", mUsesAccountId);

			String transition = sTransitions.get(sTransitionPosition + 1);
			if ("SECURITY".equals(transition)) {
				intent.putExtra("newUser", true);
			} else {
				intent.putExtra("newUser", false);
			}
			requestCode = REQUEST_PASSWORD;
		} else if ("LOGIN".equals(screen)) {
			intent.setClass(activity, getLoginActivityClass());
			requestCode = REQUEST_LOGIN;
		} else if ("EMAIL".equals(screen)) {
			intent.setClass(activity, getEmailActivityClass());
			requestCode = REQUEST_EMAIL;
		} else if ("SECURITY".equals(screen)) {
			intent.setClass(activity, getSecurityQuestionActivityClass());
			requestCode = REQUEST_SECURITY;
		} else if ("T&C".equals(screen)) {
			intent.setClass(activity, getTandCActivityClass());
			requestCode = REQUEST_TANDC;
		}

		// A name other than the five above leaves the intent without a class and the request code
		// at 0.
		activity.startActivityForResult(intent, requestCode);
	}

	protected abstract String getOkButtonString();

	protected abstract String getApplicationFlowDownloadProgressMessage();

	protected abstract String getApplicationFlowDownloadNotFoundMessage();

	protected abstract Class<?> getLoginActivityClass();

	protected abstract Class<?> getEmailActivityClass();

	protected abstract Class<?> getTandCActivityClass();

	protected abstract Class<?> getPasswordActivityClass();

	protected abstract Class<?> getSecurityQuestionActivityClass();

	protected abstract Class<?> getSubmitActivityClass();

	protected abstract String getApplicationFlowName();

	protected abstract int getBackgroundResource();

	protected abstract int getHeaderImage();

	protected abstract int getButtonBackgroundResource();

	protected abstract int getButtonTextColor();

	/**
	 * Shows a progress dialog on the UI thread, downloads the flow on a worker thread, then on the
	 * UI thread shows an error dialog or the first screen.
	 */
	private class ApplicationFlowTask extends AsyncTask<Void, Object, Void> {
		ProgressDialog mProgressDialog;
		Context mContext;

		public ApplicationFlowTask(Context context) {
			mContext = context;
		}

		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mContext, null, getApplicationFlowDownloadProgressMessage());
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Expects the app's Application object to be a BaseApplication; any other type fails
			// this cast.
			JabberService jabberService = ((BaseApplication) getApplication()).getJabberService();
			try {
				// On AppFlowDownloadException the error is only logged and sAppFlow keeps its
				// earlier value, null on a first run, which onPostExecute then reports.
				sAppFlow = jabberService.doAppFlowDownload(null, getApplicationFlowName());
			} catch (AppFlowDownloadException e) {
				s_logger.error("Failed to download application flow", e);
			}

			s_logger.info("Got appFlow: " + sAppFlow);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();

			// A missing flow and a flow carrying a server error each get a dialog whose OK button
			// or cancel (back) finishes the activity, so the user cannot reach an empty screen.
			if (sAppFlow == null) {
				s_logger.fatal("AppFlow is NULL");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(getApplicationFlowDownloadNotFoundMessage())
						.setPositiveButton(getOkButtonString(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface arg0) {
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (sAppFlow.f_exception != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(sAppFlow.f_exception.getErrorMessage())
						.setPositiveButton(getOkButtonString(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface arg0) {
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// sScreenPosition is still 0 here, so the flow's first screen is shown.
				sScreenList = sAppFlow.getScreens();
				manageScreen();
			}
		}
	}

	/**
	 * Tells a launched activity whether the next step is another named sub-activity (true) or
	 * numeric (false). With steps ["EMAIL","PASSWORD","-2"], position 0 gives true and position 1
	 * gives false; a next step must exist.
	 */
	public static boolean getSpecialTransitionScreen() {
		try {
			Integer.parseInt(sTransitions.get(sTransitionPosition + 1));
			return false;
		} catch (NumberFormatException nfe) {
			return true;
		}
	}

	/**
	 * Created on the main thread when the activity is built, so messages sent through the
	 * Messenger are handled on the main looper. FORWARD advances one step and processes it with
	 * the sending activity taken from msg.obj. BACKWARD only moves the position back, with no
	 * screen change.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_TRANSITION_FORWARD:
					sTransitionPosition++;
					Activity activity = (Activity) msg.obj;
					processTransitionScreen(activity);
					break;
				case MESSAGE_TRANSITION_BACKWARD:
					sTransitionPosition--;
				default:
					break;
			}
		}
	};

	protected abstract SyncResourceBundle getSyncResourceBundle();
}
