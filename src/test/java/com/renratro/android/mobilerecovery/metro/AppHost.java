package com.renratro.android.mobilerecovery.metro;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.contacts.ContactsProvider;
import stubs.server.BackupServer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BaseLockService;
import com.renratro.android.mobilebackup.metro.R;

/**
 * The host's part of running the app under Robolectric, which stands in for the phone: it starts
 * the replacement server, registers the contacts stand-in, gives the phone a number, and then does
 * what Android does between the app's own calls: it opens the activities that the app starts,
 * pausing and stopping those that they cover and destroying those that finish, and runs the
 * services that the app starts (connecting the app's bindings to them, and destroying those that stop
 * themselves), and runs the main looper, the background loopers and the AsyncTasks until the app
 * settles.
 */
public final class AppHost
{
    public static final String PHONE_NUMBER = "5551230001";
    private static final ComponentName HOME = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackupServer server;
    private final ExecutorService f_background = Executors.newCachedThreadPool();
    private final AtomicInteger f_running = new AtomicInteger();
    private final List<Runnable> f_pending = new ArrayList<Runnable>();
    private final List<ActivityController<? extends Activity>> f_activities = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<String, ServiceController<? extends Service>> f_services = new HashMap<String, ServiceController<? extends Service>>();
    private final Set<ServiceConnection> f_connected = new HashSet<ServiceConnection>();
    private final Set<ActivityController<? extends Activity>> f_stopped = new HashSet<ActivityController<? extends Activity>>();

    public AppHost() throws IOException
    {
        server = BackupServer.start();
        newProcess();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE_NUMBER);
        // the host connects the app's bindings to the services that it runs (connectBindings)
        for (ServiceInfo service : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services)
        {
            shadowOf(app).declareComponentUnbindable(new ComponentName(service.packageName, service.name));
        }
        // the phone's emergency dialer, which the lock service looks up
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.phone";
        dialer.activityInfo.name = "com.android.phone.EmergencyDialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.phone.EmergencyDialer.DIAL"), dialer);
        // the player plays the app's alarm sound, 300 ms long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_beep),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // AsyncTasks run on real threads beside the main looper, as on a phone; the host starts
        // them once the main thread is free to serve their posts, and counts them
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            f_running.incrementAndGet();
            f_pending.add(() -> {
                try
                {
                    task.run();
                }
                finally
                {
                    f_running.decrementAndGet();
                }
            });
        });
    }

    public void stop()
    {
        f_background.shutdownNow();
        server.stop();
    }

    /** Opens the app from the launcher, as a user does, and lets it settle. */
    public Activity launch()
    {
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return settle();
    }

    /**
     * First run and sign-up as a user does them: the launcher, the flow's text screen, the PIN
     * (and its confirmation where the screen asks for it), then "Later" on the login-complete
     * screen. Returns the screen that the app shows then.
     */
    public Activity signUp(String pin)
    {
        launch();
        click("Next");
        Activity pinScreen = top();
        ((EditText) pinScreen.findViewById(R.id.enter_password_value)).setText(pin);
        View confirm = pinScreen.findViewById(R.id.enter_confirm_password_value);
        if (confirm != null)
        {
            ((EditText) confirm).setText(pin);
        }
        click("Next");
        return click("Later");
    }

    /**
     * An SMS arrives as on a phone: a GSM SMS-DELIVER PDU (no service centre, the sender's number,
     * a timestamp, the text in the default 7-bit alphabet) in an ordered SMS_RECEIVED broadcast.
     */
    public Activity receiveSms(String from, String text) throws Exception
    {
        byte[] address = PhoneNumberUtils.networkPortionToCalledPartyBCD(from);
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] { 0, 0x04, (byte) from.length() });
        pdu.write(address);
        pdu.write(new byte[] { 0, 0, 0x52, 0x10, 0x31, 0x21, 0x43, 0x65, 0 });
        pdu.write(body);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(sms, null);
        return settle();
    }

    /** Clicks the shown view of the top activity that carries this text, and lets the app settle. */
    public Activity click(String text)
    {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null)
        {
            throw new AssertionError("No \"" + text + "\" on " + top().getClass().getSimpleName());
        }
        view.performClick();
        return settle();
    }

    private static View find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Runs what the app has started until nothing is left to run; returns the activity on top. */
    public Activity settle()
    {
        // settled after a few quiet frames with nothing running and nothing started
        for (int quiet = 0, round = 0; quiet < 5 && round < 3000; round++)
        {
            // the clock moves on a frame at a time, so that layouts and short delays run
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            boolean busy = f_running.get() > 0 || appThreadRunning();
            for (Runnable task : f_pending)
            {
                f_background.execute(task);
            }
            f_pending.clear();
            // while tasks and app threads run, the main looper serves what they post, as a phone's would
            for (long end = System.currentTimeMillis() + 20; busy && System.currentTimeMillis() < end;)
            {
                ShadowLooper.idleMainLooper();
                Thread.yield();
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            busy |= destroyFinishedActivities();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null)
            {
                startActivity(activity);
                busy = true;
            }
            busy |= destroyStoppedServices();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null)
            {
                startService(service);
                busy = true;
            }
            else
            {
                busy |= connectBindings();
            }
            // a screen whose first layout is still to come is not settled (the splash starts its work then)
            busy |= top() != null && top().getWindow().getDecorView().isLayoutRequested();
            quiet = busy ? 0 : quiet + 1;
            // the phone's task list names the activity on top (else the home screen)
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top() == null ? HOME : top().getComponentName();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        }
        return top();
    }

    /**
     * The phone restarts: the app's process ends, and BOOT_COMPLETED is sent.
     */
    public Activity reboot()
    {
        endProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return settle();
    }

    /** The app's process ends: its screen is paused, and what it had started is dropped. */
    private void endProcess()
    {
        for (ActivityController<? extends Activity> controller : f_activities)
        {
            if (!f_stopped.contains(controller))
            {
                controller.pause();
            }
        }
        f_activities.clear();
        f_stopped.clear();
        f_services.clear();
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null)
        {
        }
        newProcess();
    }

    /**
     * The static state of a new process: the feature manager keeps the first context it is given,
     * and the lock service's status is -1, with no content.
     */
    private static void newProcess()
    {
        ReflectionHelpers.setStaticField(BaseFeaturesManager.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(BaseLockService.class, "sLockStatus", -1);
        ReflectionHelpers.setStaticField(BaseLockService.class, "sLockContent", null);
    }

    /**
     * The user changes the phone's configuration (night mode, which no screen of the app handles
     * itself): as Android does, the screen on top is recreated; then the app settles.
     */
    public Activity configurationChange()
    {
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        topController().configurationChange(configuration);
        return settle();
    }

    /** The alarm that the app has set with this action, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
        {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
            {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm that the app set with this action goes off, as AlarmManager fires it. */
    public Activity fireAlarm(String action)
    {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        if (alarm == null)
        {
            throw new AssertionError("No " + action + " alarm is set");
        }
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        return settle();
    }

    /** The phone's GPS gets a fix here, and LocationManager hands it to the app. */
    public Activity gpsFix(double latitude, double longitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return settle();
    }

    /**
     * Whether a thread that the app started itself is at work or sleeping, as the lock service's
     * loop is; one that waits for work without a timeout is idle.
     */
    private static boolean appThreadRunning()
    {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
        {
            // the thread's own run(), or the Runnable's that Thread.run() calls
            StackTraceElement[] stack = thread.getValue();
            int entry = stack.length - (stack.length > 1 && stack[stack.length - 1].getClassName().equals(Thread.class.getName()) ? 2 : 1);
            if (entry >= 0 && stack[entry].getClassName().startsWith("com.renratro.") && thread.getKey().getState() != Thread.State.WAITING)
            {
                return true;
            }
        }
        return false;
    }

    /** The activity on top that is not finishing, or null. */
    public Activity top()
    {
        ActivityController<? extends Activity> top = topController();
        return top == null ? null : top.get();
    }

    private ActivityController<? extends Activity> topController()
    {
        for (int i = f_activities.size() - 1; i >= 0; i--)
        {
            if (!f_activities.get(i).get().isFinishing())
            {
                return f_activities.get(i);
            }
        }
        return null;
    }

    /** The component that the intent names, else the one the manifest resolves it to, or null. */
    private ComponentName component(Intent intent, boolean activity)
    {
        if (intent.getComponent() != null)
        {
            return intent.getComponent();
        }
        ResolveInfo info = activity ? app.getPackageManager().resolveActivity(intent, 0) : app.getPackageManager().resolveService(intent, 0);
        ComponentInfo found = info == null ? null : activity ? info.activityInfo : info.serviceInfo;
        return found == null ? null : new ComponentName(found.packageName, found.name);
    }

    private void startActivity(Intent intent)
    {
        ComponentName component = component(intent, true);
        if (component == null)
        {
            return;
        }
        Class<? extends Activity> type = load(component.getClassName()).asSubclass(Activity.class);
        // as Android does, an instance that the flags or launch mode say to reuse gets the intent
        int launchMode = launchMode(component);
        boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        ActivityController<? extends Activity> top = topController();
        for (int i = f_activities.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> controller = f_activities.get(i);
            if (controller.get().getClass() == type && !controller.get().isFinishing()
                    && (reorder || (controller == top && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)))
            {
                f_activities.remove(i);
                f_activities.add(controller);
                if (controller != top)
                {
                    cover(top);
                    f_stopped.remove(controller);
                    controller.restart().newIntent(intent).resume();
                }
                else
                {
                    controller.newIntent(intent);
                }
                return;
            }
        }
        cover(top);
        f_activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** As on a phone, the screen that another one covers is paused and stopped. */
    private void cover(ActivityController<? extends Activity> controller)
    {
        if (controller != null && f_stopped.add(controller))
        {
            controller.pause().stop();
        }
    }

    /**
     * As Android does, a finished activity is paused, stopped and destroyed, and the one that it
     * uncovers is started and resumed again.
     */
    private boolean destroyFinishedActivities()
    {
        boolean destroyed = false;
        for (Iterator<ActivityController<? extends Activity>> it = f_activities.iterator(); it.hasNext();)
        {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing())
            {
                it.remove();
                if (!f_stopped.remove(controller))
                {
                    controller.pause().stop();
                }
                controller.destroy();
                destroyed = true;
            }
        }
        ActivityController<? extends Activity> top = topController();
        if (top != null && f_stopped.remove(top))
        {
            top.restart().resume();
        }
        return destroyed;
    }

    private void startService(Intent intent)
    {
        ComponentName component = component(intent, false);
        if (component == null)
        {
            return;
        }
        ServiceController<? extends Service> controller = f_services.get(component.getClassName());
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf())
        {
            controller = Robolectric.buildService(load(component.getClassName()).asSubclass(Service.class), intent).create();
            f_services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** As Android does, a service that has stopped itself is destroyed. */
    private boolean destroyStoppedServices()
    {
        boolean destroyed = false;
        for (Iterator<ServiceController<? extends Service>> it = f_services.values().iterator(); it.hasNext();)
        {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf())
            {
                it.remove();
                controller.destroy();
                destroyed = true;
            }
        }
        return destroyed;
    }

    /**
     * Once the started services run, connects the app's new bindings, as Android does: the binder
     * handed over answers for an interface with the running service that has it.
     */
    private boolean connectBindings()
    {
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        f_connected.retainAll(bound);
        boolean connected = false;
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(bound))
        {
            if (f_connected.add(connection))
            {
                connection.onServiceConnected(null, f_binder);
                connected = true;
            }
        }
        return connected;
    }

    private final IBinder f_binder = new Binder()
    {
        @Override
        public IInterface queryLocalInterface(String descriptor)
        {
            for (ServiceController<? extends Service> controller : f_services.values())
            {
                IBinder binder = controller.get().onBind(controller.getIntent());
                IInterface local = binder == null ? null : binder.queryLocalInterface(descriptor);
                if (local != null)
                {
                    return local;
                }
            }
            return null;
        }
    };

    private int launchMode(ComponentName component)
    {
        try
        {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        }
        catch (Exception e)
        {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private static Class<?> load(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
