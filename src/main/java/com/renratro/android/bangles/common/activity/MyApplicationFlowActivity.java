/*
 * Runs a server-defined sequence of setup screens. An ApplicationFlowTask downloads the named flow
 * through the application's JabberService in the background. Each screen then either shows its
 * body with one or two transition buttons in a layout built in code, or, when it has a title,
 * launches the activity whose action is the package prefix plus that title. Launched activities
 * get a Messenger bound to mHandler and steer the flow by sending forward, backward,
 * move-to-screen and completion messages; button clicks and the back key move the same screen
 * position directly. The task sits in a static field and is retained across configuration changes,
 * and a FINISH_ALL_ACTIVITY broadcast closes every registered instance.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class MyApplicationFlowActivity extends Activity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Intent extra keys that manageScreen puts on each screen activity's intent: the Messenger for
     * replies, and the transition strings of the first and second transitions.
     */
    public final static String EXTRA_MESSENGER  = "messenger";
    public final static String EXTRA_LEFT       = "left";
    public final static String EXTRA_RIGHT      = "right";

    /**
     * View ids set on the views built in code. RelativeLayout rules refer to views by these ids,
     * and onClick tells the three buttons apart by them.
     */
    protected final static int HEADER_ID         = 6000;
    protected final static int TEXTVIEW_ID        = 6001;
    protected final static int BUTTON_CENTER_ID  = 6002;
    protected final static int BUTTON_LEFT_ID    = 6003;
    protected final static int BUTTON_RIGHT_ID   = 6004;
    protected final static int SCROLL_VIEW_ID    = 6005;
    protected final static int BUTTON_GROUP_ID  = 6006;

    public final static int REQUEST_CHOOSE_PIN = 100;
    public final static int REQUEST_LOGIN      = 101;
    public final static int REQUEST_EMAIL      = 102;
    public final static int REQUEST_PASSWORD   = 103;
    public final static int REQUEST_SECURITY   = 104;
    public final static int REQUEST_TANDC      = 105;

    /**
     * Ids of the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_PROGRESS               = 1001;
    private static final int DIALOG_APPFLOW_IS_NULL        = 1002;
    private static final int DIALOG_APPFLOW_EXCEPTION      = 1003;
    private static final int DIALOG_APPFLOW_TRANSITION_ERROR = 1004;

    public final static int RESULT_SETUP_SUCCESS = 200;
    public final static int RESULT_SETUP_CANCEL  = 201;

    /**
     * Message codes read by mHandler, which launched screen activities reach through the
     * Messenger. COMPLETE_FAILURE and SERVER_ERROR have no case there, so they fall to default and
     * do nothing.
     */
    public final static int MESSAGE_FORWARD                   = 2001;
    public final static int MESSAGE_BACKWARD                  = 2002;
    public final static int MESSAGE_MOVE_TO_SCREEN            = 2003;
    public final static int MESSAGE_APP_FLOW_COMPLETE_SUCCESS = 2004;
    public final static int MESSAGE_APP_FLOW_COMPLETE_FAILURE = 2005;
    public final static int MESSAGE_SERVER_ERROR              = 2006;
    public final static int MESSAGE_BROADCAST_FINISH_ALL      = 2007;

    protected ImageView  mHeader;
    protected TextView   mTextView;
    protected Button     mButtonCenter;
    protected Button     mButtonLeft;
    protected Button     mButtonRight;
    protected LinearLayout  mButtonGroups;

    /**
     * Shared by every instance, so the flow state outlives a single activity object. The static
     * helpers at the end of the class also read it.
     */
    private static ApplicationFlowTask sApplicationFlowTask;
    /**
     * The most recently created instance. The task's onPostExecute uses it to reach the live
     * activity rather than the one that started the download.
     */
    private static MyApplicationFlowActivity sCurrentActivity;
    private ScrollView mScrollView;
    /**
     * The last dialog returned by onCreateDialog, dismissed in onDestroy if it is still showing.
     */
    private Dialog mDialog;

    protected ApplicationPreferences mAppPrefs;

    private static Logger s_logger = LoggerFactory.getLogger( BaseApplicationFlowActivity.class );

    private static final String TAG = MyApplicationFlowActivity.class.getSimpleName();

    protected ViewGroup mRootView;

    /**
     * Wraps mHandler so that started screen activities can send messages back into this activity;
     * each instance creates its own in onCreate.
     */
    private Messenger mMessenger;

    /**
     * When true, moveBackward ends the flow instead of stepping back a screen.
     */
    private boolean mSetupComplete = false;

    private BroadcastReceiver mReceiver;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Must come before setContentView, because the platform rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prepareViews();

        setContentView( mRootView );

        // Returns the task kept by onRetainNonConfigurationInstance after a configuration change,
        // or null on a fresh start, in which case onGlobalLayout creates one.
        sApplicationFlowTask = (ApplicationFlowTask)getLastNonConfigurationInstance();
        // Registered so that a task still running from an earlier instance updates this one when
        // it finishes.
        sCurrentActivity = this;

        // Starting the download and showing the progress dialog are deferred to onGlobalLayout,
        // which runs once after the first layout pass.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener( this );

        mAppPrefs = new ApplicationPreferences(getApplicationContext());

        mMessenger = new Messenger( mHandler );

        // Every instance registers for the finish-all action and is unregistered in onDestroy.
        mReceiver = new MyApplicationFlowReceiver();
        IntentFilter intentFilter = new IntentFilter( "com.renratro.android.bangles.FINISH_ALL_ACTIVITY" );
        registerReceiver( mReceiver, intentFilter );
    }

    // logic for handling app suspend and resume
    public boolean wasKilledByTheOS = false;
    /**
     * The marker is written on every save, including configuration changes. onRestoreInstanceState
     * only sees it when the activity is recreated from saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
	super.onSaveInstanceState(saveInstanceState);
  
	saveInstanceState.putLong("semiPersistantFlag", 0x02);

    }

    @Override
    public void onRestoreInstanceState(Bundle saveInstanceState) {
	super.onRestoreInstanceState(saveInstanceState);
  
	// The platform calls this after onStart and before onResume, so the flag set here is already
	// visible when onResume checks it.
	if (saveInstanceState.getLong("semiPersistantFlag") == 0x02) {
	    saveInstanceState.putLong("semiPersistantFlag", 0x00);
	    wasKilledByTheOS = true;
	}
    }

    @Override
    public void onResume() {
	super.onResume();
  
	// After a configuration change onCreate has already restored the retained task, so only a
	// recreation without a task, such as after the process was killed, starts a download here.
	// onGlobalLayout then finds the running task and shows the progress dialog.
	if (wasKilledByTheOS == true && sApplicationFlowTask == null) {
	    wasKilledByTheOS = false;
	    // Screen position is not saved in the bundle, so an activity recreated without a retained
	    // task downloads the flow again and starts from the start screen.
	    sApplicationFlowTask = new ApplicationFlowTask();
	    sApplicationFlowTask.execute();
	}
    }

	/**
	 * Intents delivered to an instance that is already running, such as those sent with
	 * FLAG_ACTIVITY_REORDER_TO_FRONT, are ignored here. getIntent() keeps returning the original
	 * intent.
	 */
	@Override
	protected void onNewIntent( Intent intent )
	{
	}

    /**
     * Builds the managed dialogs for showDialog. Each of the three alert dialogs finishes the
     * activity, whether it is closed with OK or cancelled; an unknown id yields null.
     */
    @Override
    public Dialog onCreateDialog( int id )
    {

        Dialog dialog = null;
        switch ( id )
        {

            case DIALOG_PROGRESS:

                // ProgressDialog.show both creates and shows the dialog.
                dialog = ProgressDialog.show( this, null, getApplicationFlowDownloadProgressMessage() );

                break;


            // Used by onPostExecute when the download returned a flow whose f_exception is set.
            // The message comes from that exception, so this case needs a task holding a non-null
            // flow.
            case DIALOG_APPFLOW_IS_NULL:

                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder( this );

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage( sApplicationFlowTask.getApplicationFlow().f_exception.getErrorMessage() )
                        .setPositiveButton( getOkButtonString(), new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                // Exit app
                                MyApplicationFlowActivity.this.finish();
                            }
                        } );
                builder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        // Exit app 
                        MyApplicationFlowActivity.this.finish();
                    }
                } );

                // 3. Get the AlertDialog from create()
                dialog = builder.create();

                break;

            // Used by onPostExecute when no flow came back at all, for example after an
            // AppFlowDownloadException.
            case DIALOG_APPFLOW_EXCEPTION:

                // 1. Instantiate an AlertDialog.Builder with its constructor
                builder = new AlertDialog.Builder( this );

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(getApplicationFlowDownloadNotFoundMessage())
                        .setPositiveButton( getOkButtonString(), new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                //Exit app
                                MyApplicationFlowActivity.this.finish();
                            }
                        } );
                builder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        MyApplicationFlowActivity.this.finish();
                    }
                } );

                // 3. Get the AlertDialog from create()
                dialog = builder.create();

                break;
            // Shown by onClick when the screen id part of a transition string is not a number.
            case DIALOG_APPFLOW_TRANSITION_ERROR:
                // 1. Instantiate an AlertDialog.Builder with its constructor
                builder = new AlertDialog.Builder( this );

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(getApplciationFlowTransitionError())
                        .setPositiveButton( getOkButtonString(), new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                //Exit app
                                MyApplicationFlowActivity.this.finish();
                            }
                        } );
                builder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        MyApplicationFlowActivity.this.finish();
                    }
                } );

                // 3. Get the AlertDialog from create()
                dialog = builder.create();
                break;
        }
        // Only the most recent dialog is tracked for dismissal in onDestroy.
        mDialog = dialog;
        return dialog;
    }

    @Override
    public void onGlobalLayout()
    {
        // Removed at once, so this runs a single time per instance even though layout passes
        // repeat.
        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener( this );

        // Null on a first start, and also after onDestroy cleared it when no task was retained.
        if ( sApplicationFlowTask == null )
        {
            s_logger.info( "*** App first time started " );

            sApplicationFlowTask = new ApplicationFlowTask();
            sApplicationFlowTask.execute();
        }

        Log.d( TAG,"Current task status: " + sApplicationFlowTask.getStatus() );
        // If the app flow download task is not FINISHED, show progress dialog
        if ( AsyncTask.Status.FINISHED != sApplicationFlowTask.getStatus() )
        {
            // While the task runs, its onPostExecute dismisses this dialog on sCurrentActivity and
            // then shows the first screen.
            showDialog( DIALOG_PROGRESS );
        }
        else if ( sApplicationFlowTask.mScreenList != null )
        {
            // A task kept across a configuration change already has the flow: show its screen.
            manageScreen();
        }
    }

    /**
     * Hands the task to the next instance across a configuration change; onCreate reads it back
     * with getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return sApplicationFlowTask;
    }

    @Override
    public void onDestroy() {
        if ( mDialog != null && mDialog.isShowing() ) {
            mDialog.dismiss();
        }
        // On a configuration change the task was already captured by
        // onRetainNonConfigurationInstance, so clearing the static here does not lose it; the next
        // onCreate restores it.
        sApplicationFlowTask = null;
        // Cleared only if no other instance has taken its place, so a newer instance stays
        // reachable from onPostExecute.
        if ( sCurrentActivity == this ) {
            sCurrentActivity = null;
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver( mReceiver );
        super.onDestroy();
    }

    /**
     * Builds the screen in code. The header image sits at the top and a horizontal row of left and
     * right buttons at the bottom, with a scroll view holding the message text between them and a
     * centre button below the scroll view. The text and the buttons start invisible until
     * manageScreen fills them.
     */
    protected void prepareViews()
    {
        mRootView = new RelativeLayout( this );
        mRootView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT ) );
        mRootView.setBackgroundResource(getBackgroundResource());

        // Sizes are converted from dp to pixels as dp * density + 0.5, then truncated, which
        // rounds. At density 0.75 a 10 dp margin gives 7.5 + 0.5 = 8 px.
        float scale = getResources().getDisplayMetrics().density;

        mHeader = new ImageView(  this );
        mHeader.setId( HEADER_ID );
        RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        headerLayout.addRule( RelativeLayout.ALIGN_PARENT_TOP );
        mHeader.setLayoutParams( headerLayout );
        mHeader.setBackgroundResource( getHeaderImage() );
        mRootView.addView( mHeader );
        
        mButtonGroups = new LinearLayout( this );
        mButtonGroups.setId(BUTTON_GROUP_ID);
        mButtonGroups.setVisibility( View.INVISIBLE );
        mButtonGroups.setOrientation( LinearLayout.HORIZONTAL );
        RelativeLayout.LayoutParams lpActions = new RelativeLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        lpActions.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        lpActions.setMargins((int) (20 * scale + 0.5f), 0, (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
        mButtonGroups.setLayoutParams( lpActions );
        mButtonGroups.setVisibility( View.INVISIBLE );
        
        mButtonLeft = new Button( this );
        mButtonLeft.setId( BUTTON_LEFT_ID );
        mButtonLeft.setBackgroundResource(getButtonBackgroundResource());
        mButtonLeft.setTextColor( getButtonTextColor() );
        mButtonLeft.setTextSize( 20 );
        LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // Equal weights split the row between the two buttons, and the 10 dp inner margins leave a
        // 20 dp gap between them.
        lpLeft.weight = 1;
        lpLeft.setMargins(0, 0, (int) (10 * scale + 0.5f), 0);
        mButtonLeft.setLayoutParams(lpLeft);
        mButtonGroups.addView( mButtonLeft );
        
        mButtonRight = new Button( this );
        mButtonRight.setId( BUTTON_RIGHT_ID );
        mButtonRight.setBackgroundResource(getButtonBackgroundResource());
        mButtonRight.setTextColor( getButtonTextColor() );
        mButtonRight.setTextSize( 20 );
        LinearLayout.LayoutParams lpRight = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        lpRight.weight = 1;
        lpRight.setMargins( (int) (10 * scale + 0.5f), 0, 0, 0);
        mButtonRight.setLayoutParams(lpRight);
        mButtonGroups.addView( mButtonRight );
        
        mRootView.addView( mButtonGroups );
        
        mScrollView = new ScrollView( this );
        mScrollView.setId( SCROLL_VIEW_ID );
        RelativeLayout.LayoutParams lpScroll = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        // These two rules fit the scroll view between the header and the button row, which is why
        // both of those views carry ids.
        lpScroll.addRule( RelativeLayout.BELOW, HEADER_ID );
        lpScroll.addRule( RelativeLayout.ABOVE, BUTTON_GROUP_ID );
        mScrollView.setLayoutParams( lpScroll );
        mRootView.addView( mScrollView );
        
        mTextView = new TextView( this );
        mTextView.setId( TEXTVIEW_ID );
        android.widget.LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        mTextView.setLayoutParams( lpMessage );
        mTextView.setPadding( (int)(20 * scale + 0.5f),(int)(10 * scale + 0.5f),(int)(20 * scale + 0.5f), (int)(10 * scale + 0.5f) );
        mTextView.setTextSize( 20 );
        mTextView.setTextColor( Color.BLACK );
        mTextView.setTypeface( Typeface.SANS_SERIF );
        mTextView.setVisibility( View.INVISIBLE );
        mScrollView.addView( mTextView );
        
        mButtonCenter = new Button( this );
        mButtonCenter.setId( BUTTON_CENTER_ID );
        mButtonCenter.setBackgroundResource(getButtonBackgroundResource());
        mButtonCenter.setTextColor( getButtonTextColor() );
        mButtonCenter.setTextSize( 20 );
        // Minimum width of 100 dp; at density 2.0 this gives 200.5, truncated to 200 px.
        int minWidth = (int)(100 * scale + 0.5f);
        mButtonCenter.setMinimumWidth(minWidth);
        mButtonCenter.setVisibility( View.INVISIBLE );
        RelativeLayout.LayoutParams centerLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        // Placed below the scroll view and centred. It is used instead of the button row when a
        // screen has exactly one transition.
        centerLayout.addRule( RelativeLayout.BELOW, SCROLL_VIEW_ID );
        centerLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
        centerLayout.setMargins( (int)(20 * scale + 0.5f), 0, (int)(20 * scale + 0.5f), (int)(10 * scale + 0.5f) );
        mButtonCenter.setLayoutParams( centerLayout );
        mButtonCenter.setVisibility(View.INVISIBLE);
        mRootView.addView(mButtonCenter);
        
        // All three buttons share this activity's onClick, which reads the transition from the
        // clicked button's tag.
        mButtonCenter.setOnClickListener( this );
        mButtonLeft.setOnClickListener( this );
        mButtonRight.setOnClickListener( this );
    }

    protected ImageView getHeader()
    {
        return mHeader;
    }

    protected View getRootView()
    {
        return mRootView;
    }

    protected void onError( String errorMessage )
    {
    }

    /**
     * Displays the screen at the task's current position. Only one or two transitions are turned
     * into buttons; with any other count no button text or tag is updated. A screen without a
     * title is drawn here, and a screen with a title is handed to another activity.
     */
    private void manageScreen()
    {
        ApplicationScreen screen = sApplicationFlowTask.getCurrentScreen();

        List<ApplicationTransition> transitions = screen.getTransitions();
        String title = screen.getTitle();
        int size = transitions.size();
        
        ApplicationTransition left = null;
        ApplicationTransition right = null;
        
        // One transition goes to the centre button; two go to the left and right buttons in list
        // order.
        if (size == 1) {
            left = transitions.get(0);
        }
        else if (size == 2) {
            left = transitions.get(0);
            right = transitions.get(1);
        }

        // A null or empty title means this activity draws the screen itself.
        if ( title == null || title.equals( "" ) )
        {
            String body = screen.getBody();
            Spanned formattedText = Html.fromHtml( body );

            // Matches a bare opening tag such as "<b>" or "<p>". A tag with attributes like "<a
            // href=...>" does not match, so a body whose only tags have attributes is shown as
            // plain text.
            Pattern pattern = Pattern.compile("<[A-Za-z0-9]+>");
            Matcher matcher = pattern.matcher( body );

            if ( matcher.find() )
            {
                mTextView.setText( formattedText );
                // Makes links in the rendered HTML respond to taps.
                mTextView.setMovementMethod( LinkMovementMethod.getInstance() );
            }
            else
            {
                mTextView.setText( body );
            }
            mTextView.setVisibility( View.VISIBLE );
            if (size == 1) {
                mButtonCenter.setText( left.getDescription() );
                mButtonCenter.setTag( left );
                // GONE takes the unused button row out of the layout, while the centre button is
                // shown.
                mButtonGroups.setVisibility(View.GONE);
                mButtonCenter.setVisibility( View.VISIBLE );
            }
            else if (size == 2) {
                mButtonLeft.setText(left.getDescription());
                mButtonLeft.setTag(left);
                mButtonRight.setText(right.getDescription());
                mButtonRight.setTag(right);
                
                mButtonGroups.setVisibility(View.VISIBLE);
                mButtonCenter.setVisibility( View.GONE );
            } 
            
            // bring the app flow screen back to the top of the stack when we get a new
            // screen to show.
            Intent intent = new Intent("com.renratro.android.bangles.APP_FLOW_FOREGROUND");
            // If an activity for this action already sits in the task, it is moved to the front
            // instead of a new one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
	                      
            refreshScreen();
        } 
        else 
        {
            // The screen title names the activity to launch
            Intent intent = new Intent( "com.renratro.android.bangles." + title );
            // The receiving activity can answer through this Messenger, which delivers its
            // messages into mHandler here.
            intent.putExtra( MyApplicationFlowActivity.EXTRA_MESSENGER, mMessenger );
            // Extras from the Intent last attached to a navigation message are copied onto the
            // next screen's intent, carrying values from one screen activity to the next.
            if (sApplicationFlowTask.getIntentToPass() != null) {
                intent.putExtras(sApplicationFlowTask.getIntentToPass());
            }
            
            if ( left != null ) {
                // Only the transition string of each transition is passed, keyed by EXTRA_LEFT and
                // EXTRA_RIGHT.
                intent.putExtra(EXTRA_LEFT, left.getTransition());
            }
            
            if ( right != null ) {
                intent.putExtra(EXTRA_RIGHT, right.getTransition());
            }
            // Reuses an existing instance of the target activity in the task when there is one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity( intent );

        }
    }


    /**
     * Created while the activity is constructed on the main thread, so it handles messages on that
     * thread. It receives what screen activities send through mMessenger.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {

            boolean changeScreen = false;
            int screenId = -1;
            Intent intent = null;
            
            // A sender may attach an Intent as obj. The move methods store it, and its extras are
            // forwarded to the next launched screen.
            if (msg.obj != null) {
                intent = (Intent)msg.obj;
            }

            switch ( msg.what )
            {
                case MESSAGE_FORWARD:
                    changeScreen = sApplicationFlowTask.moveForward(intent);
                    break;
                case MESSAGE_BACKWARD:
                    changeScreen = sApplicationFlowTask.moveBackward(intent);
                    break;
                case MESSAGE_MOVE_TO_SCREEN:
                    // arg1 holds the target index into the screen list; moveToScreen checks it
                    // against the list bounds.
                    screenId = msg.arg1;
                    changeScreen = sApplicationFlowTask.moveToScreen(screenId, intent);
                    break;
                case MESSAGE_APP_FLOW_COMPLETE_SUCCESS: {
                    // This is queued, not handled at once. The login flag, the optional service
                    // and the completion activity below are therefore all started before the
                    // broadcast closes the flow activities.
                    mHandler.sendEmptyMessage(MESSAGE_BROADCAST_FINISH_ALL);
                    mAppPrefs.setLoginComplete(true);

                    // Start PEServices if it exists for this app
                    if (getPropertyExchangeSyncService() != null) {
                        startService(new Intent(getApplicationContext(), getPropertyExchangeSyncService()));
                    }

                    Intent setupComplete = new Intent(getApplicationContext(), getSetupCompleteClass());
                    // A non-zero arg1 marks a new user.
                    setupComplete.putExtra("newUser", msg.arg1 != 0);
                    setupComplete.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    setupComplete.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(setupComplete);
                    break;

                }
                case MESSAGE_BROADCAST_FINISH_ALL: {
                    // Every registered instance, including this one, receives this broadcast and
                    // finishes.
                    Intent broadcastIntent = new Intent("com.renratro.android.bangles.FINISH_ALL_ACTIVITY");
                    sendBroadcast(broadcastIntent);
                    finish();
                    break;
                }
                default:
                    break;
            }
            // Only a successful move redraws; when a move method returns false, the screen stays
            // as it is.
            if ( changeScreen )
            {
                manageScreen();
            }
        }
    };

    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }

    /**
     * Handles the three screen buttons. A transition string is either "-1", which exits the flow,
     * or a screen id optionally followed by feature flags, such as "1+4-8".
     */
    public void onClick( View v )
    {
        ApplicationTransition transition = null;
        switch ( v.getId() )
        {
            case BUTTON_CENTER_ID:
                transition = (ApplicationTransition)mButtonCenter.getTag();
                break;
            case BUTTON_LEFT_ID:
                transition = (ApplicationTransition)mButtonLeft.getTag();
                break;
            case BUTTON_RIGHT_ID:
                transition = (ApplicationTransition)mButtonRight.getTag();
                break;
        }
            
        String str_transition_id = transition.getTransition();

        try
        {
            // Only the exact value -1 exits. Strings like "1+4" throw here and fall through to the
            // id parsing below.
            int trans_int = Integer.parseInt( str_transition_id );
            if ( trans_int == -1 )
            {
                // exit the flow.
                mHandler.sendEmptyMessage( MESSAGE_BROADCAST_FINISH_ALL );
                return;
            }
        }
        catch ( NumberFormatException ignore )
        {
        }


        // screenID could be followed by a "+" plus "-" feature, ex. 1+4-8
        String str_id = str_transition_id.split( "[+-]" )[0];
        try
        {
            // For "1+4-8" the split gives "1", so the next position is 1. The id is used directly
            // as an index into the screen list, and feature flags in the same string are applied
            // before the new screen is shown.
            int nextScreenId = Integer.parseInt(str_id);
            sApplicationFlowTask.mScreenPosition = nextScreenId;
            // Now handle feature(s)
            processFeatures( str_transition_id );
            manageScreen();
        }
        catch ( NumberFormatException nfe )
        {
            // Reached when the leading part is not a number, for example "x+4".
            showDialog( DIALOG_APPFLOW_TRANSITION_ERROR );
            s_logger.error( "Something went wrong trying to find the next screen id", nfe );
        }
    }

    /**
     * Consumes only the back key, returning true for it; other keys return false without calling
     * super. On the first screen back closes the whole flow; elsewhere it steps back one screen.
     */
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean isGoingBack = false;
        if ( KeyEvent.KEYCODE_BACK == keyCode )
        {
            if ( sApplicationFlowTask.getCurrentScreenPosition() == 0 )
            {
            	mHandler.sendEmptyMessage( MESSAGE_BROADCAST_FINISH_ALL );
            }
            else
            {
                
                // moveBackward also ends the flow when mSetupComplete is set, and it returns false
                // then, so no screen is drawn.
                if ( sApplicationFlowTask.moveBackward(null) )
                {
                    manageScreen();
                }
            }
            isGoingBack = true;
        } 
        return isGoingBack;
    }


    /**
     * Method called to process the optional feature(s) flags from the AppFlow
     * Feature flags are prefixed with a "+" if they should be set
     * and "-" if they should be unset
     *
     * Example: 1+4-2
     */
    private void processFeatures( String features )
    {
        // Splitting on '+' puts each added flag at the start of a later piece, and splitting on
        // '-' does the same for removed flags; the first piece of each split is the screen id and
        // is skipped. For "1+4-2" the pieces are "1","4-2" and "1+4","2", and the extra split
        // trims "4-2" to "4".
        String[] add_features = features.split( "\\+" );
        String[] unset_features = features.split( "\\-" );
        for ( int i = 1; i < add_features.length; i++ )
        {
            Log.d( TAG, "Adding feature: " + add_features[i] );
            addFeature( add_features[i].split( "[+-]" )[0] );
        }
        // All additions run before any removal, so "1-4+4" ends with feature 4 cleared.
        for ( int i = 1; i < unset_features.length; i++ )
        {
            Log.d( TAG, "Removing feature: " + unset_features[i] );
            removeFeature( unset_features[i].split( "[+-]" )[0] );
        }
    }

    private void refreshScreen()
    {
        mRootView.invalidate();
    }

    /**
     * These static helpers act on the shared task and need one to exist. Unlike getAppFlowName and
     * addOptionalParameter, they do not check it for null.
     */
    public static void addFeature( String value )
    {
        sApplicationFlowTask.addFeature( value );
    }

    public static void removeFeature( String key )
    {
        sApplicationFlowTask.removeFeature( key );
    }

    /**
     * When no task exists, for instance after the system stopped the app, this returns "" and logs
     * a line.
     */
    public static String getAppFlowName()
    {
        String appFlowName;

        if ( sApplicationFlowTask != null )
        {
            appFlowName = sApplicationFlowTask.getApplicationFlow().getAppFlowName();
        }
        else
        {
            s_logger.info( "App stopped by system, please re-start app. " );
            appFlowName = "";
        }

        return appFlowName;

    }

    /**
     * Without a task, the parameter is dropped and only a log line is written.
     */
    public static void addOptionalParameter( String key, String value )
    {
        if ( sApplicationFlowTask != null )
        {
            sApplicationFlowTask.addOptionalParameter( key, value );
        }
        else
        {
            s_logger.info( "App stopped by system, please re-start app. " );
        }
    }

    /**
     * Returns the task's own map, which stays null until a first parameter or feature is added.
     */
    public static HashMap<String, String> getAllOptionalParameters()
    {
        return sApplicationFlowTask.getAllOptionalParameters();
    }

    /**
     * Holds all flow state: the downloaded flow, the screen list, the current index, the feature
     * bitmask, the optional parameters and the last Intent passed with a navigation message. Only
     * the download runs in the background.
     */
    private class ApplicationFlowTask extends AsyncTask<Void, Object, Void>
    {
        private ApplicationFlow mApplicationFlow;

        private HashMap<String, String> mOptionalParameters;

        /**
         * Bitmask built by addFeature and removeFeature and mirrored into the "add-features"
         * optional parameter.
         */
        private long mAdditionalFeatures = 0;

        /**
         * Null until onPostExecute succeeds; the move methods and getCurrentScreen read it without
         * a null check.
         */
        private List<ApplicationScreen> mScreenList;

        /**
         * Index into mScreenList of the screen on display; on success it is set to the flow's
         * start screen id.
         */
        private int mScreenPosition = 0;

        /**
         * The Intent last attached to a forward, backward or move message; its extras go onto the
         * next launched screen.
         */
        private Intent mIntent;
        
        @Override
        protected Void doInBackground( Void... params )
        {

            // Runs off the main thread. A failed download leaves mApplicationFlow null instead of
            // throwing, and onPostExecute turns that into a dialog.
            JabberService jabberService = ((BaseApplication)getApplication()).getJabberService();
            try
            {
                mApplicationFlow = jabberService.doAppFlowDownload( null, getApplicationFlowName() );
            }
            catch ( AppFlowDownloadException e )
            {
                s_logger.error( "Failed to download application flow", e );
            }
            s_logger.info( "Got appFlow: " + mApplicationFlow );
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {

            // The activity may have been recreated since this task started.
            MyApplicationFlowActivity activity = sCurrentActivity;
            // With no live instance there is nothing to update, so the result is not shown.
            if ( activity == null )
            {
                return;
            }
            // Pairs with the showDialog(DIALOG_PROGRESS) call made in onGlobalLayout while the
            // task was still running.
            activity.dismissDialog( DIALOG_PROGRESS );

            if ( mApplicationFlow == null )
            {
                s_logger.fatal( "AppFlow is NULL" );
                activity.showDialog( DIALOG_APPFLOW_EXCEPTION );
            }
            else if ( mApplicationFlow.f_exception != null )
            {
                activity.showDialog( DIALOG_APPFLOW_IS_NULL );
            }
            else
            {
                // Don't show progress because the download has completed
                // Now manage the new screen
                mScreenList = mApplicationFlow.getScreens();
                // The start screen id becomes the list index of the first screen shown.
                mScreenPosition = mApplicationFlow.getStartScreenId();
                activity.manageScreen();
            }

        }

        public ApplicationFlow getApplicationFlow()
        {
            return mApplicationFlow;
        }

        public List<ApplicationScreen> getScreens()
        {
            return mScreenList;
        }

        public int getCurrentScreenPosition()
        {
            return mScreenPosition;
        }

        /**
         * Parses value as a long, ORs it into the mask and stores the whole mask as
         * "add-features". For example, mask 1 plus "4" gives 5, stored as "5". A value that is not
         * a number is ignored.
         */
        public void addFeature( String value )
        {
            try
            {
                long feature = Long.valueOf( value );
                mAdditionalFeatures = (mAdditionalFeatures |= feature);
                addOptionalParameter( "add-features", String.valueOf( mAdditionalFeatures ) );
            }
            catch ( NumberFormatException nfe )
            {
                // Not a valid number, just ignore
            }
        }

        public void removeFeature( String value )
        {
            try
            {
                // 0xFFFFFFFF is the int -1, widened to the long -1, so the XOR gives ~feature and
                // the AND clears exactly the bits of feature. Mask 5 minus "4" gives 1.
                long feature = Long.valueOf( value );
                // disable one from the bit mask
                mAdditionalFeatures = (mAdditionalFeatures &= 0xFFFFFFFF ^ feature);

                // An empty mask removes "add-features" instead of storing "0"; mask 1 minus "1"
                // drops the key.
                if ( mAdditionalFeatures == 0 )
                {
                    if (mOptionalParameters != null)
                    {
                        mOptionalParameters.remove("add-features");
                    }
                }
                else
                {
                    addOptionalParameter( "add-features", String.valueOf( mAdditionalFeatures ) );
                }
            }
            catch ( NumberFormatException nfe )
            {
                // Not a valid number, just ignore
            }
        }

        /**
         * Creates the map on first use; a repeated key overwrites its earlier value.
         */
        public void addOptionalParameter( String key, String value )
        {
            if ( mOptionalParameters == null )
            {
                mOptionalParameters = new HashMap<String, String>();
            }
            mOptionalParameters.put( key, value );
        }

        public HashMap<String, String> getAllOptionalParameters()
        {
            return mOptionalParameters;
        }


        /**
         * Each move records the passed Intent, even when the move is refused, so getIntentToPass
         * returns the latest one. Stepping past the last screen returns false: with three screens
         * at position 2, nothing changes.
         */
        public boolean moveForward(Intent intent)
        {
            mIntent = intent;
            if ( mScreenPosition == mScreenList.size() - 1 )
            {
                return false;
            }
            else
            {
                mScreenPosition++;
                return true;
            }
        }
        
        /**
         * Going back from the first screen, or at any point once mSetupComplete is set, broadcasts
         * finish-all and finishes the outer activity instead of moving.
         */
        public boolean moveBackward(Intent intent)
        {
            mIntent = intent;
            if ( mScreenPosition == 0 || mSetupComplete)
            {
                mHandler.sendEmptyMessage(MESSAGE_BROADCAST_FINISH_ALL);
                MyApplicationFlowActivity.this.finish();
                return false;
            }
            else
            {
                mScreenPosition--;
                return true;
            }
        }

        /**
         * Accepts indices from 0 to size-1. With three screens, 3 or -1 return false and leave the
         * position alone.
         */
        public boolean moveToScreen(int arg, Intent intent)
        {
            mIntent = intent;
            Log.d(TAG, "There are " + mScreenList.size() + " screens");
            if ( arg < 0 || arg > (mScreenList.size() - 1) )
            {
                return false;
            }
            else
            {
                mScreenPosition = arg;
                return true;
            }
        }
        
        public ApplicationScreen getCurrentScreen()
        {
            return mScreenList.get(mScreenPosition);
        }
        
        public Intent getIntentToPass() {
            return mIntent;
        }
    }

    //-------------------------------------
    //    Abstract Methods
    //-------------------------------------
    protected abstract String getApplicationFlowName();

    /**
     * Resource id used as the root view's background; getHeaderImage below is likewise used as the
     * header's background.
     */
    protected abstract int getBackgroundResource();

    protected abstract int getHeaderImage();

    protected abstract String getApplicationFlowDownloadProgressMessage();

    protected abstract String getApplicationFlowDownloadNotFoundMessage();

    protected abstract String getOkButtonString();

    protected abstract String getApplciationFlowTransitionError();

    /**
     * Activity started with a boolean "newUser" extra when the flow completes successfully.
     */
    protected abstract Class<?> getSetupCompleteClass();

    protected abstract SyncResourceBundle getSyncResourceBundle();

    protected abstract int getButtonBackgroundResource();

    /**
     * Passed straight to setTextColor, so it must be a color value, not a resource id.
     */
    protected abstract int getButtonTextColor();

    /**
     * May return null, in which case no service is started on completion.
     */
    protected abstract Class<?> getPropertyExchangeSyncService();

    /**
     * Finishes the instance that registered it when the finish-all action arrives. The action
     * check repeats the filter registered in onCreate, which names only that action.
     */
    private class MyApplicationFlowReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.renratro.android.bangles.FINISH_ALL_ACTIVITY".equals(action)) {
                MyApplicationFlowActivity.this.finish();
            }

        }
    }


}
