/*
 * Drives the real AppActivity under Robolectric and checks its effects through what can be
 * observed: log lines for each tag, toasts, the view tree, and shadow package, process and clock
 * state. JavaScript that the activity sends to the engine is read back as log lines under the
 * bridge's tag. Each test starts from reset statics and a newly created, started and resumed
 * activity. Work posted to the main looper runs only when a test calls idle or idleFor, so
 * asserting before and after idling separates immediate effects from posted ones.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.service.SDKWrapper;
import com.tapsdk.tapad.TapAdSdk;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Order matters: the login's permission request is compared with this list element by element,
     * and permission results are matched to it by index.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
    };
    /**
     * One zero per permission above; zero is PackageManager.PERMISSION_GRANTED.
     */
    private static final int[] ALL_GRANTED = {0, 0, 0, 0};

    /**
     * Rebuilt in start for every test; stop destroys the activity unless the test already has.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        // The statics of the app and of the stand-ins outlive a test; each test starts from none.
        setStatic(AppActivity.class, "lastCheckTime", 0L);
        setStatic(AppActivity.class, "lastElapsedTime", 0L);
        setStatic(AppActivity.class, "isShowingToast", false);
        // Cleared so that each test sees both SDKs as not yet initialised.
        setStatic(TapAdSdk.class, "config", null);
        setStatic(TapTapSdk.class, "options", null);
        // With no signed-in account, tapTapLogin takes its cancel path unless a test sets an
        // account.
        TapTapLogin.setAccount(null);
        // setup drives create, start and resume; the first test checks these through SDKWrapper's
        // log.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Ends the repeating toast so it stops posting after the test.
        AppActivity.stopPersistentToast();
        // Skipped when the test has already destroyed the activity.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startLayersBannerContainerAndReachesSdkWrapper() {
        assertEquals("com.cocos.game", activity.getPackageName());
        assertSame(activity, AppActivity.getInstance());
        // containsAll ignores order and extra lines, so other lifecycle logs do not fail this
        // check.
        assertTrue(logs(SDKWrapper.TAG).containsAll(
                Arrays.asList("init com.cocos.game.AppActivity", "onStart", "onResume")));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner container is the content view's last child, pinned to the bottom.
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);

        // The compliance callback is registered: exit's answer 1000 reaches it and is only logged.
        AppActivity.exitTapTapCompliance();
        assertTrue(logs("TapTapCompliance").contains("用户退出认证"));
        // Idling runs anything the callback posted; the empty JS list shows that exit sends
        // nothing to JavaScript.
        idle();
        assertTrue(js().isEmpty());

        controller.pause().stop().destroy();
        assertTrue(logs(SDKWrapper.TAG).contains("onDestroy"));
        // Destroying the activity clears the static application context.
        assertNull(AppActivity.getAppContext());
    }

    @Test
    public void tapTapLoginStartsComplianceAndTellsJs() throws Exception {
        // An account with a non-blank unionId lets login go on to start compliance with that id.
        TapTapLogin.setAccount(new TapTapAccount("open-1", "union-1"));
        AppActivity.tapTapLogin();
        assertTrue(TapTapSdk.isInitialized());
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(logs("TapTapCompliance").contains("startup userId=union-1"));
        // JavaScript is told of the login only once the main looper runs, so nothing has been sent
        // before idle.
        assertTrue(js().isEmpty());
        idle();
        assertEquals(Arrays.asList("window.onTapTapLoginSuccess && window.onTapTapLoginSuccess()"), js());
    }

    @Test
    public void blankUnionIdStartsNoComplianceAndCancelIsLogged() throws Exception {
        // A unionId of only spaces counts as empty; the null account set next counts as a cancel.
        TapTapLogin.setAccount(new TapTapAccount("open-1", "  "));
        AppActivity.tapTapLogin();
        TapTapLogin.setAccount(null);
        AppActivity.tapTapLogin();
        idle();
        assertFalse(logs("TapTapCompliance").stream().anyMatch(m -> m.startsWith("startup")));
        assertTrue(logs("TapTapLogin").containsAll(
                Arrays.asList("unionId 为空，无法启动防沉迷认证", "用户取消登录")));
        assertTrue(js().isEmpty());
    }

    @Test
    public void adSdkInitsOnlyWhenAllPermissionsAreGranted() {
        // Request code 1001 with one denial: the ad SDK must not start, and a partial-denial
        // message is logged.
        activity.onRequestPermissionsResult(1001, PERMISSIONS,
                new int[]{0, PackageManager.PERMISSION_DENIED, 0, 0});
        assertTrue(logs("TapAdSdk").isEmpty());
        assertTrue(logs("Permissions").contains("部分权限被拒绝"));

        // Grants the runtime permissions too, so the permission reads at init report true for
        // location and phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1001, PERMISSIONS, ALL_GRANTED);
        assertEquals(Arrays.asList("init mediaId=1009911 mediaName=精灵岛大冒险 location=true androidId=false phoneState=true"),
                logs("TapAdSdk"));
    }

    @Test
    public void rewardedAdRunsToastWhilePlayingAndRewardsJs() {
        // Reports every permission as granted so the ad SDK starts before the ad is preloaded.
        activity.onRequestPermissionsResult(1001, PERMISSIONS, ALL_GRANTED);
        AppActivity.preloadRewardedAd();
        AppActivity.showRewardedAd();
        idle();
        // The first toast appears as soon as the ad plays, while the reward callback waits for
        // simulated time.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("点击跳转至第三方平台或应用下载页面", ShadowToast.getTextOfLatestToast());
        assertTrue(js().isEmpty());

        // Three simulated seconds let the ad finish: JavaScript gets the reward, and the toast has
        // repeated, so the count is above one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("window.onRewardSuccess && window.onRewardSuccess()"), js());
        assertTrue(logs("TapAd").contains("激励视频验证成功: Vitality x1400"));
        int shown = ShadowToast.shownToastCount();
        assertTrue(shown > 1);
        // Three more seconds add no toast, showing that the repeating toast ended after the
        // reward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutLoadedAdJsHearsNoAdAvailable() {
        // Preloading before the ad SDK is initialised leaves no ad.
        AppActivity.preloadRewardedAd();
        assertTrue(logs("TapAd").stream().anyMatch(m -> m.startsWith("Error: ")));
        AppActivity.showRewardedAd();
        idle();
        // Showing with nothing loaded sends onNoAdAvailable to JavaScript and shows no toast.
        assertEquals(Arrays.asList("window.onNoAdAvailable && window.onNoAdAvailable()"), js());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerShowsAtBottomCentreHidesAndClosesOnClick() {
        activity.onRequestPermissionsResult(1001, PERMISSIONS, ALL_GRANTED);
        AppActivity.loadBannerAd();
        AppActivity.showBannerAd();
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(700, lp.width);
        assertEquals(140, lp.height);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, lp.gravity);

        // Hiding only changes visibility; the banner stays attached until it is clicked.
        AppActivity.hideBannerAd();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(1, container.getChildCount());

        // A click closes the banner and removes it from the container.
        banner.performClick();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void persistentToastRunsOneLoopUntilStopped() {
        // A second call while the loop runs neither starts another loop nor changes the text.
        AppActivity.showPersistentToast(activity, "first");
        AppActivity.showPersistentToast(activity, "second");
        idle();
        // One toast appears at once, and two repeats within the next 1000 ms bring the count to
        // three.
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        AppActivity.stopPersistentToast();
        // After the stop, two more seconds add no toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void elapsedRealtimeTakenAtCallTimeReachesJs() {
        // Read with the clock standing still, so it equals the value the activity reads at the
        // call.
        long atCall = SystemClock.elapsedRealtime();
        AppActivity.getElapsedRealtime();
        assertTrue(js().isEmpty());
        // A second passes before delivery, yet the result still equals atCall, so the value was
        // taken at the call and not when the posted task ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("window.onElapsedRealtimeResult && window.onElapsedRealtimeResult(" + atCall + ");"), js());
    }

    @Test
    public void environmentChecksReadTheHost() throws Exception {
        assertEquals("com.cocos.game", AppActivity.getRealPackageName(activity));
        // Device-like paths pass; a virtual-space apk and a missing data dir fail.
        ApplicationInfo info = activity.getApplicationInfo();
        // Paths shaped like a normal install under /data pass both checks.
        info.sourceDir = "/data/app/com.cocos.game-1/base.apk";
        info.dataDir = "/data/user/0/com.cocos.game";
        assertTrue(AppActivity.checkApkPath(activity));
        assertTrue(activity.isDataPathValid());
        // An apk path nested inside another app's data directory and a null dataDir both fail.
        info.sourceDir = "/data/data/io.virtualapp/virtual/data/app/com.cocos.game/base.apk";
        info.dataDir = null;
        assertFalse(AppActivity.checkApkPath(activity));
        assertFalse(activity.isDataPathValid());
        // The test JVM's process is java, not the package.
        String cmdline = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/proc/self/cmdline")));
        assertEquals(cmdline.substring(0, cmdline.indexOf('\0')), AppActivity.getRealProcessName());
        // The process name differs from the package, so the consistency check fails.
        assertFalse(AppActivity.checkPackageProcessConsistency(activity));

        // Gives the package one known signature, so the result, colon-separated hex bytes, can be
        // compared exactly.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.cocos.game").signatures =
                new Signature[]{new Signature("00")};
        assertEquals("5B:A9:3C:9D:B0:CF:F9:3F:52:B5:21:D7:42:0E:43:F6:ED:A2:78:4F", AppActivity.getAppSignature(activity));

        // btime in the host's /proc/stat is the boot time in seconds since the epoch; it stays 0
        // if the line is absent.
        long btime = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("btime ")) {
                    btime = Long.parseLong(line.substring(6).trim());
                }
            }
        }
        assertEquals(btime, AppActivity.getSystemBootTime());

        // The host's clock is far from the real uptime until it is moved there.
        assertFalse(AppActivity.isUptimeValid());
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/uptime"))) {
            // The first field of /proc/uptime is seconds with a fraction; for example, 12345.67 s
            // becomes 12345670 ms.
            long uptimeMs = (long) (Double.parseDouble(reader.readLine().split(" ")[0]) * 1000);
            // Moves the shadow clock forward by the gap, so that elapsedRealtime matches the
            // host's real uptime.
            ShadowSystemClock.advanceBy(Duration.ofMillis(uptimeMs - SystemClock.elapsedRealtime()));
        }
        assertTrue(AppActivity.isUptimeValid());
    }

    @Test
    public void blockedInstallerIsInvalidAndOthersAreValid() {
        // With no installer recorded the source is valid; only the blocked installer name fails,
        // and another store name passes.
        assertTrue(AppActivity.isInstallSourceValid(activity));
        activity.getPackageManager().setInstallerPackageName("com.cocos.game", "com.android.vending");
        assertFalse(AppActivity.isInstallSourceValid(activity));
        activity.getPackageManager().setInstallerPackageName("com.cocos.game", "com.example.store");
        assertTrue(AppActivity.isInstallSourceValid(activity));
    }

    @Test
    public void exitWithoutLiveActivityKillsTheProcess() {
        // getAppContext holds the application context while the activity is alive.
        assertSame(activity.getApplicationContext(), AppActivity.getAppContext());
        controller.pause().stop().destroy();
        // With no live activity, exitGame kills the process; ShadowProcess records the kill
        // instead of ending the JVM.
        AppActivity.exitGame();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Runs every main-looper task due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * JavaScript sent to the engine is observed as log lines under the bridge's tag.
     */
    private static List<String> js() {
        return logs(CocosJavascriptJavaBridge.TAG);
    }

    /**
     * Collects the messages for one tag in the order they were logged during the current test.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Writes a private static field by reflection: null clears a reference field, and a boxed 0L
     * or false is unboxed into a long or boolean field.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
