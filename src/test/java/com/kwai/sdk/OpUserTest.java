/*
 * Tests the channel adapter between GameCenterSDK and AllInSDKClient. Static fields on
 * GameCenterSDK set the age, account, reply texts and failure code that each sign-in returns.
 * setUp starts the server, resets GameCenterSDK, grants storage, goes online and waits for init to
 * report the channel. The helpers share one events list: every listener appends a line, await
 * blocks on an exact line and then clears the list, and count reads GameCenterSDK's call log.
 * Sign-in tests read the JSON extension of the returned AccountModel; the others check which calls
 * reached the game centre.
 */
package com.kwai.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.kwai.allin.alive.BoxTestHost;
import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.nearme.game.sdk.GameCenterSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channel adapter's rules between the game centre (stand-in) and the SDK: what a sign-in sends to
 * the login check, a broken order, the game-centre jump and the role report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplication.class)
public class OpUserTest {

    /**
     * Holds exact lines such as 'user success' or 'pay error 3002  pay fail'; await clears it
     * after each match.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    /**
     * Set by the user listener on success; login() nulls it first so that a stale account is never
     * returned.
     */
    private AccountModel account;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        GameCenterSDK.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BoxTestHost.online(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AllInSDKClient.init(true, new AllInInitListener() {
            @Override
            public void onSuccess(String s) {
                events.add("init " + s);
            }

            @Override
            public void onError(int code, String msg) {
                events.add("init error " + code);
            }
        }, "test", new int[]{1});
        // Init must finish before any test signs in; the suffix is the channel name that onSuccess
        // reports.
        await("init oppo");
    }

    @Test
    public void signInSendsTheVerifiedAgeAndAFailedSignInAfterwardsIsAnError() throws Exception {
        // Age 16 is a verified minor: the extension carries the age and realStatus 1, next to the
        // game centre's ssoid and user name.
        GameCenterSDK.age = 16;
        JSONObject minor = new JSONObject(login().getExtension());
        assertEquals(16, minor.getInt("age"));
        assertEquals(1, minor.getInt("realStatus"));
        assertEquals("1000001", minor.getString("ssoid"));
        assertEquals("player1000001", minor.getString("userName"));
        assertEquals("oppo", minor.getString("channel"));

        // not verified: the login goes on without an age, and the last account's age is not sent again
        GameCenterSDK.age = 0;
        JSONObject unverified = new JSONObject(login().getExtension());
        assertFalse(unverified.has("age"));
        // realStatus 0 is what an unverified account sends.
        assertEquals(0, unverified.getInt("realStatus"));

        // A failure code from the game centre becomes SDK error 2002 with the message 'login
        // failed'.
        GameCenterSDK.loginFailureCode = 1004;
        AllInSDKClient.login(userListener());
        await("user error 2002 login failed");
    }

    @Test
    public void signInEndsWhenTheUserInfoOrTheAgeReplyCannotBeRead() throws Exception {
        login();
        // another account whose user info is not JSON: signed in, without the last account's name
        GameCenterSDK.ssoid = "1000002";
        GameCenterSDK.userInfoReply = "not json";
        JSONObject other = new JSONObject(login().getExtension());
        assertEquals("1000002", other.getString("ssoid"));
        assertFalse(other.has("userName"));

        // Restores readable user info, so only the age reply is unreadable in the next sign-in.
        GameCenterSDK.userInfoReply = null;
        // A verified reply that cannot be read as an age leaves the age out, but the sign-in still
        // succeeds.
        GameCenterSDK.verifiedReply = "adult";
        assertFalse(new JSONObject(login().getExtension()).has("age"));
    }

    @Test
    public void accountCentreAndBroadcastJumpToTheGameCentreAndRolesAreReported() throws Exception {
        // The expected count of 2 is one call from showAccountCenter and one from the
        // KEY_JUMP_LEISURE broadcast; the broadcast with action 'other' must add none.
        AllInSDKClient.showAccountCenter(activity);
        Intent other = new Intent(OPReceive.CHANNEL_ACTION).putExtra(OPReceive.ACTION_KEY, "other");
        activity.sendBroadcast(other);
        activity.sendBroadcast(new Intent(OPReceive.CHANNEL_ACTION).putExtra(OPReceive.ACTION_KEY, OPReceive.KEY_JUMP_LEISURE));
        // The broadcasts are delivered on the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("jumpLeisureSubject"));

        login();
        ReportModel role = new ReportModel();
        role.setRoleId("r1");
        // A role level that is not a number is reported as 0, and the role score goes into
        // extraInfo.
        role.setRoleLevel("not a number");
        role.setRoleScore(50);
        AllInSDKClient.reportExtraData(role);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameCenterSDK.calls().toString(),
                GameCenterSDK.calls().contains("doReportUserGameInfoData roleId=r1 roleName=null roleLevel=0 "
                        + "realmId=null realmName=null chapter=null extraInfo={roleScore=50}"));
    }

    @Test
    public void brokenOrderFailsWithoutReachingTheCentre() throws Exception {
        login();
        PayModel broken = new PayModel();
        // Order data that is not JSON fails with 3002 before any doPay call reaches the game
        // centre.
        broken.setData("not json");
        AllInSDKClient.pay(broken, payListener());
        await("pay error 3002  pay fail");
        assertEquals(0, count("doPay"));
    }

    /**
     * Blocks until onSuccess, so a failing sign-in times out in await instead of returning null.
     */
    private AccountModel login() throws Exception {
        account = null;
        AllInSDKClient.login(userListener());
        await("user success");
        return account;
    }

    private AllInUserListener userListener() {
        return new AllInUserListener() {
            @Override
            public void onSuccess(AccountModel accountModel) {
                account = accountModel;
                events.add("user success");
            }

            @Override
            public void onSwitchAccount(AccountModel accountModel) {
                events.add("user switch");
            }

            @Override
            public void onLogout() {
                events.add("user logout");
            }

            @Override
            public void onError(int code, String msg) {
                events.add("user error " + code + " " + msg);
            }

            @Override
            public void onQueryResult(String result) {
                events.add("user query " + result);
            }
        };
    }

    private AllInPayListener payListener() {
        return new AllInPayListener() {
            @Override
            public void finish(PayResultModel result) {
                events.add("pay finish " + result.getExtension());
            }

            @Override
            public void onError(int code, String msg) {
                events.add("pay error " + code + " " + msg);
            }
        };
    }

    /**
     * Counts by prefix, since each logged call carries its arguments after the name.
     */
    private int count(String call) {
        int n = 0;
        for (String c : GameCenterSDK.calls()) {
            n += c.startsWith(call) ? 1 : 0;
        }
        return n;
    }

    private void await(final String event) {
        BoxTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
        // Clearing after each match lets the same line, such as 'user success', be awaited again
        // by the next login.
        events.clear();
    }
}
