package com.renratro.android.mobilerecovery.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackupServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.AboutActivity;
import com.renratro.android.mobilerecovery.metro.activity.AddBackupServiceActivity;
import com.renratro.android.mobilerecovery.metro.activity.ChoosePinActivity;
import com.renratro.android.mobilerecovery.metro.activity.ErrorScreenActivity;
import com.renratro.android.mobilerecovery.metro.activity.GPSSettingsActivity;
import com.renratro.android.mobilerecovery.metro.activity.HelpActivity;
import com.renratro.android.mobilerecovery.metro.activity.LoginCompleteActivity;
import com.renratro.android.mobilerecovery.metro.activity.LoginFailedActivity;
import com.renratro.android.mobilerecovery.metro.activity.MainMenuActivity;
import com.renratro.android.mobilerecovery.metro.activity.SettingsActivity;
import com.renratro.android.mobilerecovery.metro.activity.SyncActivity;

/**
 * First-run setup, the sign-up flow, login complete and the main menu, each started
 * from the launcher as a user starts it, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest
{
    private AppHost host;
    private ApplicationPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        prefs = new ApplicationPreferences(host.app);
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    @Test
    public void withoutADataNetworkTheFirstRunShowsTheErrorScreen()
    {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Activity screen = host.launch();

        assertEquals(ErrorScreenActivity.class, screen.getClass());
        assertEquals(host.app.getString(R.string.error_no_data), text(screen, R.id.textview_error_message));
        assertNull(host.server.getAccount(AppHost.PHONE_NUMBER));
    }

    @Test
    public void aNewUserChoosesAndConfirmsAPinAndTheAccountIsProvisioned()
    {
        host.launch();
        Activity screen = host.click("Next");
        // the server's flow tells a new user's PIN screen to ask for a confirmation
        assertEquals(ChoosePinActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.enter_confirm_password_value));
        screen = enterPin("1234", "1234");

        assertEquals(LoginCompleteActivity.class, screen.getClass());
        BackupServer.Account account = host.server.getAccount(AppHost.PHONE_NUMBER);
        assertEquals("1234", account.pin);
        assertEquals(account.sessionId, prefs.getSessionId());
        assertEquals(account.subLevel, prefs.getSubLevel());
        assertTrue(prefs.getLoginComplete());
    }

    @Test
    public void thePinScreenRefusesAShortPinAndAConfirmationThatDiffers()
    {
        host.launch();
        host.click("Next");

        Activity screen = enterPin("123", "123");
        assertEquals(ChoosePinActivity.class, screen.getClass());
        assertEquals(host.app.getString(R.string.STRING_PIN_WARNING), ShadowToast.getTextOfLatestToast());

        screen = enterPin("1234", "4321");
        assertEquals(ChoosePinActivity.class, screen.getClass());
        assertEquals(host.app.getString(R.string.choose_pin_error_pin_dont_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.enter_password_value));
        assertNull(host.server.getAccount(AppHost.PHONE_NUMBER).pin);
    }

    @Test
    public void aConfigurationChangeWhileTheLoginRunsKeepsThePinScreenAndItsLogin()
    {
        host.launch();
        Activity screen = host.click("Next");
        ((EditText) screen.findViewById(R.id.enter_password_value)).setText("1234");
        ((EditText) screen.findViewById(R.id.enter_confirm_password_value)).setText("1234");
        screen.findViewById(R.id.choose_pin_next).performClick();

        screen = host.configurationChange();

        assertEquals(LoginCompleteActivity.class, screen.getClass());
        assertEquals("1234", host.server.getAccount(AppHost.PHONE_NUMBER).pin);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFlowScreenWithTheFinishAllActionClosesEveryScreenOfTheFlow()
    {
        host.launch();
        Activity screen = host.click("Next");
        // the same PIN screen, as a server's flow may give it: Next with the FINISH_ALL action
        host.app.startActivity(new Intent(screen.getIntent()).putExtra("right", "1(FINISH_ALL)").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        host.click("Next");

        assertNull(host.top());
    }

    @Test
    public void eachSetUpOfTheSamePhoneMakesANewHandshakeToken()
    {
        host.signUp("1234");
        String firstToken = prefs.getHandshakeToken();
        AppStateUtils.resetEverything(host.app);

        host.signUp("1234");

        assertNotEquals(firstToken, prefs.getHandshakeToken());
    }

    @Test
    public void aLoginThatTheServerRefusesOpensLoginFailed()
    {
        host.signUp("1234");
        // the app's own reset, as after a reinstall: the account on the server stays
        AppStateUtils.resetEverything(host.app);
        host.launch();
        Activity screen = host.click("Next");
        // the account is provisioned, so the PIN screen asks for no confirmation
        assertNull(screen.findViewById(R.id.enter_confirm_password_value));

        screen = enterPin("9999", null);

        assertEquals(LoginFailedActivity.class, screen.getClass());
        assertNull(prefs.getPassword());
        assertEquals("1234", host.server.getAccount(AppHost.PHONE_NUMBER).pin);
    }

    @Test
    public void loginCompleteFinishesSetupAndYesStartsTheFirstBackup()
    {
        host.launch();
        host.click("Next");
        Activity screen = enterPin("1234", "1234");
        assertEquals(host.app.getString(R.string.STRING_BACKUPCONFIRMATION), text(screen, R.id.backup_confirmation_confirm));

        screen.findViewById(R.id.backup_confirmation_yes).performClick();

        assertEquals(SyncActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getSetupComplete());
        assertEquals(MainMenuActivity.class, host.launch().getClass());
    }

    @Test
    public void aLaterLaunchOpensTheMainMenuWithTheBackupInfoAndItsScreens()
    {
        host.signUp("1234");
        Activity menu = host.launch();

        assertEquals(MainMenuActivity.class, menu.getClass());
        assertEquals(host.app.getString(R.string.STRING_LAST_SYNC_INFO_NEVER), text(menu, R.id.mainmenu_lastbackupinfo));
        assertNotNull(prefs.getNextSyncTime());
        assertEquals(host.app.getString(R.string.STRING_NEXT_SYNC_INFO, new SimpleDateFormat("M/d/yyyy @ h:mm aaa").format(prefs.getNextSyncTime())),
                text(menu, R.id.mainmenu_nextbackupinfo));
        // the server gave sub level 3: backup and location, no add backup service
        assertEquals(View.GONE, menu.findViewById(R.id.mainmenu_addbackup_service).getVisibility());
        opens(menu, R.id.mainmenu_backup, SyncActivity.class);
        opens(menu, R.id.mainmenu_settings, SettingsActivity.class);
        opens(menu, R.id.mainmenu_help, HelpActivity.class);
        opens(menu, R.id.mainmenu_location, GPSSettingsActivity.class);
        opens(menu, R.id.mainmenu_about, AboutActivity.class);
    }

    @Test
    public void withSubLevelTwoTheScreensOfferLocationAndAddBackupService()
    {
        host.launch();
        host.server.getAccount(AppHost.PHONE_NUMBER).subLevel = 2;
        host.click("Next");
        Activity screen = enterPin("1234", "1234");
        assertEquals(host.app.getString(R.string.STRING_LOCATION_CONFIRMATION), text(screen, R.id.backup_confirmation_confirm));

        Activity menu = host.click("Main menu");

        assertEquals(MainMenuActivity.class, menu.getClass());
        assertEquals(View.GONE, menu.findViewById(R.id.mainmenu_backup).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.mainmenu_backupinfo_layout).getVisibility());
        opens(menu, R.id.mainmenu_addbackup_service, AddBackupServiceActivity.class);
    }

    /** Types the PIN and, where the screen asks for it, its confirmation, then presses Next. */
    private Activity enterPin(String pin, String confirmation)
    {
        Activity screen = host.top();
        ((EditText) screen.findViewById(R.id.enter_password_value)).setText(pin);
        if (confirmation != null)
        {
            ((EditText) screen.findViewById(R.id.enter_confirm_password_value)).setText(confirmation);
        }
        return host.click("Next");
    }

    private void opens(Activity menu, int button, Class<? extends Activity> screen)
    {
        assertEquals(View.VISIBLE, menu.findViewById(button).getVisibility());
        menu.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
