/*
 * Brings the SDK to a started, signed-in state for Robolectric tests through two blocking calls;
 * init runs first, because login uses the SDK that init started. Each call hands a listener to
 * AllInSDKClient, which writes into a one-element array. BoxTestHost.await then polls that array,
 * because the callbacks come back asynchronously and an anonymous class can only capture
 * effectively final locals.
 */
package com.kwai.opensdk.allin.client;

import android.Manifest;
import android.app.Activity;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.nearme.game.sdk.GameCenterSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's side for tests that need a started SDK (run with AllInApplication): the stand-in server, an
 * activity, AllInSDKClient.init and login.
 */
public final class SdkTestGame {

    private SdkTestGame() {
    }

    /**
     * Starts the stand-in server, goes online, shows an activity and initialises the SDK; returns
     * the activity
     * once the server's switches have arrived.
     */
    public static Activity init() throws Exception {
        StandInServer.start();
        // Clears the recorded GameCenterSDK state so this init's channel calls start from nothing.
        GameCenterSDK.reset();
        BoxTestHost.online(RuntimeEnvironment.getApplication());
        // Robolectric grants no runtime permissions by default, so storage access is granted
        // before init.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Holds null, 'ok' or 'error <code>'. An error leaves the await below unsatisfied, so it
        // times out instead of failing at once.
        final String[] result = new String[1];
        AllInSDKClient.init(true, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                result[0] = "ok";
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = "error " + code;
            }
        }, "test", new int[]{1});
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both, since onSuccess by itself does not show that the switches are
                // in.
                return "ok".equals(result[0]) && ConfigManager.isABTestEnable();
            }
        });
        return activity;
    }

    /**
     * Logs in through the channel stand-in and the server's login check.
     */
    public static void login() throws Exception {
        // Only onSuccess stores the account. An error, a switch or a logout leaves it null, and
        // the await times out.
        final AccountModel[] account = new AccountModel[1];
        AllInSDKClient.login(new AllInUserListener() {
            @Override
            public void onSuccess(AccountModel accountModel) {
                account[0] = accountModel;
            }

            @Override
            public void onSwitchAccount(AccountModel accountModel) {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onQueryResult(String result) {
            }
        });
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account[0] != null;
            }
        });
    }
}
