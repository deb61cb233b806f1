package com.renratro.android.mobilerecovery.metro;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.contacts.ContactsProvider;
import stubs.server.BackupServer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.mobilebackup.metro.R;

/**
 * The host's part of running the app under Robolectric, which stands in for the phone: it starts
 * the replacement server, registers the contacts stand-in, gives the phone a number, and then does
 * what Android does between the app's own calls: it opens the activities and runs the services that
 * the app starts, and runs the main looper, the background loopers and the AsyncTasks until the app
 * settles.
 */
public final class AppHost
{
    public static final String PHONE_NUMBER = "5551230001";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackupServer server;
    private final ExecutorService f_background = Executors.newCachedThreadPool();
    private final AtomicInteger f_running = new AtomicInteger();
    private final List<Runnable> f_pending = new ArrayList<Runnable>();
    private final List<ActivityController<? extends Activity>> f_activities = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<String, ServiceController<? extends Service>> f_services = new HashMap<String, ServiceController<? extends Service>>();

    public AppHost() throws IOException
    {
        server = BackupServer.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE_NUMBER);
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
            boolean busy = f_running.get() > 0;
            for (Runnable task : f_pending)
            {
                f_background.execute(task);
            }
            f_pending.clear();
            // while tasks run, the main looper serves what they post, as a phone's would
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
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null)
            {
                startActivity(activity);
                busy = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null)
            {
                startService(service);
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
        }
        return top();
    }

    /** The activity on top that is not finishing, or null. */
    public Activity top()
    {
        for (int i = f_activities.size() - 1; i >= 0; i--)
        {
            Activity activity = f_activities.get(i).get();
            if (!activity.isFinishing())
            {
                return activity;
            }
        }
        return null;
    }

    private void startActivity(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
            {
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = load(component.getClassName()).asSubclass(Activity.class);
        // as Android does, an instance that the flags or launch mode say to reuse gets the intent
        int launchMode = launchMode(component);
        boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        Activity top = top();
        for (int i = f_activities.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> controller = f_activities.get(i);
            if (controller.get().getClass() == type && !controller.get().isFinishing()
                    && (reorder || (controller.get() == top && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)))
            {
                f_activities.remove(i);
                f_activities.add(controller);
                controller.newIntent(intent);
                return;
            }
        }
        f_activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void startService(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null)
            {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        ServiceController<? extends Service> controller = f_services.get(component.getClassName());
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf())
        {
            controller = Robolectric.buildService(load(component.getClassName()).asSubclass(Service.class), intent).create();
            f_services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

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
