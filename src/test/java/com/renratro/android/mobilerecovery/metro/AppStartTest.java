package com.renratro.android.mobilerecovery.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackupServer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilerecovery.metro.activity.ApplicationFlowActivity;

/**
 * The start: opens the app from the launcher under Robolectric, against the replacement server
 * and the contacts stand-in, and prints the screen that shows once the app has settled.
 * Run it with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    @Test
    public void firstLaunchShowsTheSetupFlowFromTheServer()
    {
        Activity screen = host.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        assertEquals(ApplicationFlowActivity.class, screen.getClass());

        // first-run setup stored the identity and the server from raw/config, and sent them all
        // in the anonymous property exchange; the account is not provisioned yet
        ApplicationPreferences prefs = new ApplicationPreferences(host.app);
        assertEquals(AppHost.PHONE_NUMBER, prefs.getAccountIdentifier());
        assertEquals("http://localhost:8089/", prefs.getServerUrl());
        BackupServer.Account account = host.server.getAccount(AppHost.PHONE_NUMBER);
        assertEquals(AppHost.PHONE_NUMBER, account.properties.get("account_identifier"));
        assertEquals(prefs.getHandshakeToken(), account.properties.get("handshake_token"));
        assertNull(account.pin);
    }

    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
