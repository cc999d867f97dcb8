/*
 * Hosts the Cocos game on Android and gives the JavaScript layer static entry points for TapTap
 * login, compliance startup, reward and banner ads, a clock reading and exit. Ad state lives in
 * static fields: the cached reward ad, the loaded banner, the shared ad loader and the banner
 * container. These are tied to the current activity through activityRef, which onCreate sets and
 * onDestroy clears when the activity is task root. Results reach JS only as guarded window.* calls
 * evaluated on the game thread. The ad SDK is initialized only along the login path, after
 * permissions are granted. Several helpers inspect the package name, signature, process name,
 * install source, paths and clocks to judge the runtime environment.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.service.SDKWrapper;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;

public class AppActivity extends CocosActivity {
    /**
     * Colon-separated uppercase hex SHA-1 digests, in the format getAppSignature produces;
     * checkSignature compares them ignoring case, and a match with any entry passes.
     */
    private static final String[] VALID_SIGNATURES = {
            "72:8C:17:C5:13:31:CF:33:55:6D:C6:7F:95:B0:28:2E:5B:59:9B:21",
    };
    /**
     * Matched by exact string equality through List.contains in isInstallSourceValid.
     */
    private static final String[] BLOCKED_INSTALLERS = {
            "com.android.vending",
    };
    /**
     * Compared with the package name read by reflection in checkPackageName.
     */
    private static final String EXPECTED_PACKAGE = "com.cocos.game";
    /**
     * Ties requestPermissions to onRequestPermissionsResult; results carrying any other request
     * code are ignored there.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    /**
     * Weak, so the static ad and exit helpers don't keep a destroyed activity alive; each helper
     * reads it and bails out when the referent is null or finishing.
     */
    private static WeakReference<AppActivity> activityRef;
    /**
     * Set by either load callback in doPreloadRewardedAd and shown by showRewardedAd; in this code
     * it is nulled only in onDestroy, so later shows reuse the same object until a new load
     * replaces it.
     */
    private static TapRewardVideoAd rewardAd;
    /**
     * Set by loadBannerAd's callback; showBannerAd refuses to run while it is null.
     */
    private static TapBannerAd tapBannerAd;
    /**
     * Created in onCreate and attached at the bottom of the content view; every later touch
     * happens inside a runOnUiThread block.
     */
    private static FrameLayout bannerContainer;
    /**
     * One loader shared by reward and banner requests, created lazily by whichever load runs
     * first.
     */
    private static TapAdNative tapAdNative;
    /**
     * Strong reference used by tapTapLogin; unlike activityRef it holds the activity until
     * onDestroy, when task root, clears it.
     */
    private static AppActivity instance;
    /**
     * Wall-clock and elapsedRealtime readings from the previous isSpeedHackDetected call; zero in
     * either means no baseline yet.
     */
    private static long lastCheckTime = 0;
    private static long lastElapsedTime = 0;
    /**
     * Largest allowed gap, in ms, between how far the wall clock and the monotonic clock advanced
     * between two checks.
     */
    private static final long MAX_SPEED_THRESHOLD_MS = 5000;

    private static boolean allowAdClick = false;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * this class, and the toast loop posts to it.
     */
    private static Handler toastHandler = new Handler();

    /**
     * Kept so stopPersistentToast can remove the pending repost of the current loop.
     */
    private static Runnable toastRunnable;

    /**
     * Guards showPersistentToast so that only one loop runs at a time; stopPersistentToast resets
     * it.
     */
    private static boolean isShowingToast = false;

    private String getRealPackageName() {
        try {
            // Calls the hidden static ActivityThread.currentPackageName through reflection;
            // invoke(null) works because the method is static, and any reflection failure falls
            // back to getPackageName.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentPackageNameMethod = activityThreadClass
                    .getDeclaredMethod("currentPackageName");
            currentPackageNameMethod.setAccessible(true);
            return (String) currentPackageNameMethod.invoke(null);
        } catch (Exception e) {
            return getPackageName(); // 使用标准方法作为后备
        }
    }

    /**
     * Same lookup as the instance overload, but it works without an activity and logs which path
     * produced the name; checkPackageProcessConsistency uses this one.
     */
    public static String getRealPackageName(Context context) {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentPackageNameMethod = activityThreadClass
                    .getDeclaredMethod("currentPackageName");
            currentPackageNameMethod.setAccessible(true);
            String packageName = (String) currentPackageNameMethod.invoke(null);
            Log.d("Security", "[反射] 真实包名: " + packageName);
            return packageName;
        } catch (Exception e) {
            Log.e("Security", "反射获取包名失败", e);
            String packageName = context.getPackageName();
            Log.d("Security", "[常规] 降级包名: " + packageName);
            return packageName;
        }
    }

    // 认证成功后通知 JS 层
    private static void callCocosLoginSuccess() {
        // 必须运行在游戏线程（Cocos 主线程）
        CocosHelper.runOnGameThread(() -> {
            // The && guard means nothing is invoked when the JS side hasn't defined the handler.
            final String jsCode = "window.onTapTapLoginSuccess && window.onTapTapLoginSuccess()";
            try {
                // Exceptions from the bridge are only logged, and the runnable returns normally
                // either way.
                CocosJavascriptJavaBridge.evalString(jsCode);
            } catch (Exception e) {
                Log.e("CocosBridge", "evalString 执行失败", e);
            }
        });
    }

    public static boolean checkApkPath(Context context) {
        // A case-sensitive substring test on the APK path; a path with "virtual" or "sandbox"
        // anywhere in it, even inside a directory name, returns false.
        String apkPath = context.getApplicationInfo().sourceDir;
        Log.d("Security", "APK路径: " + apkPath);
        return !apkPath.contains("virtual") && !apkPath.contains("sandbox");
    }

    private boolean checkPackageName() {
        // 通过反射获取真实包名
        String realPackageName = getRealPackageName();
        Log.d("Security", "Current package: " + realPackageName);
        // A null name from reflection makes equals return false, so the check fails.
        return EXPECTED_PACKAGE.equals(realPackageName);
    }

    /**
     * Passes only when /proc/self/cmdline's process name is exactly the package name. A process
     * named with a suffix after the package fails, and so does an empty name, returned when both
     * process-name reads fail.
     */
    public static boolean checkPackageProcessConsistency(Context context) {
        String realPackageName = getRealPackageName(context);
        String realProcessName = getRealProcessName();
        Log.d("Security", "包名-进程名一致性检查:");
        Log.d("Security", " |- 包名: " + realPackageName);
        Log.d("Security", " |- 进程名: " + realProcessName);
        // 进程名必须与包名一致
        boolean valid = realProcessName.equals(realPackageName);
        Log.d("Security", " |- 一致性: " + valid);
        return valid;
    }

    private boolean checkSecurity() {
        // 检查1: 包名是否合法
        if (!checkPackageName()) {
            return false;
        }
        // 检查2: 签名是否可信
        if (!checkSignature()) {
            return false;
        }
        return true;
    }

    /**
     * Any exception while fetching or hashing the signature counts as invalid instead of
     * propagating.
     */
    private boolean checkSignature() {
        try {
            String currentSignature = getAppSignature(this);
            Log.d("Security", "Current signature: " + currentSignature);

            for (String validSig : VALID_SIGNATURES) {
                if (validSig.equalsIgnoreCase(currentSignature)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("Security", "Signature check failed", e);
            return false;
        }
    }

    /**
     * Loads a reward video into rewardAd asynchronously. A showRewardedAd call made before either
     * callback fires finds the previous ad or null.
     */
    private void doPreloadRewardedAd() {
        if (tapAdNative == null) {
            tapAdNative = TapAdManager.get().createAdNative(this);
        }
        // Every request carries the same space id, reward name and amount; extra and user id
        // receive the literal string "null", not a null reference.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(1042479) // 激励广告位ID
                .withRewardName("Vitality")  // 奖励名称
                .withRewardAmount(1400)    // 奖励数量
                .withExtra1("null")
                .withUserId("null")
                .build();

        // Both the loaded and the cached callbacks store the ad, so rewardAd can be set before
        // caching completes; an error leaves any earlier ad in place.
        tapAdNative.loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("TapAd", "Error: " + code + ", " + message);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                rewardAd = ad;  // 缓存广告
                Log.d("TapAd", "Ad loaded");
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                rewardAd = ad;  // 缓存完成
                Log.d("TapAd", "Ad cached");
            }
        });
    }

    /**
     * With a live activity it finishes every activity in the task, then ends the VM with
     * System.exit(0); otherwise it kills its own process by pid.
     */
    public static void exitGame() {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.finishAffinity();
            System.exit(0);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static void exitTapTapCompliance() {
        // Forwards to the compliance SDK and does not touch this activity.
        TapTapCompliance.exit();
    }

    public static AppActivity getInstance() {
        return instance;
    }

    /**
     * Scans /proc/stat for the btime line and returns its second space-separated field, the boot
     * time in seconds since the Unix epoch; e.g. "btime 12345" yields 12345. It returns 0 when the
     * line is absent or the file can't be read, and a non-numeric field throws
     * NumberFormatException to the caller.
     */
    public static long getSystemBootTime() {
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("btime")) {
                        return Long.parseLong(line.split(" ")[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the process name from /proc/self/cmdline, where arguments are NUL-separated. If the
     * read fails, it asks Application.getProcessName on API 28+; on older releases it returns the
     * empty string.
     */
    public static String getRealProcessName() {
        String processName = "";

        BufferedReader reader = null;
        try {
            File file = new File("/proc/self/cmdline");
            reader = new BufferedReader(new FileReader(file));
            String firstLine = reader.readLine();
            // trim() also strips trailing NULs, since they sort below the space character; e.g.
            // "com.cocos.game\0--x\0" becomes "com.cocos.game\0--x" here, and the cut below leaves
            // "com.cocos.game".
            processName = firstLine != null ? firstLine.trim() : "";
            // 截取第一个空字符之前的内容
            int sep = processName.indexOf('\0');
            // sep > 0 leaves the string unchanged when no NUL is present (-1) or one sits at index
            // 0.
            if (sep > 0) {
                processName = processName.substring(0, sep);
            }
            Log.d("Security", "[Proc] 真实进程名: " + processName);
        } catch (Exception e) {
            Log.e("Security", "读取/proc/self/cmdline失败", e);
            // 使用备用方法获取进程名
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    processName = Application.getProcessName();
                    Log.d("Security", "[API28+] 进程名: " + processName);
                } catch (Exception ex) {
                    Log.e("Security", "Application.getProcessName失败", ex);
                }
            }
        } finally {
            if (reader != null) {
                // Close errors are ignored, and the name already read is still returned.
                try { reader.close(); } catch (IOException e) { }
            }
        }
        return processName;
    }

    /**
     * Returns false only when the installer is listed in BLOCKED_INSTALLERS. A sideloaded app
     * usually reports a null installer, and contains(null) is false for this list, so it is valid.
     */
    public static boolean isInstallSourceValid(Context context) {
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        Log.d("Security", "安装来源: " + installer);
        // The installer is looked up for context.getPackageName(), not the reflected name used by
        // the other checks.
        return !Arrays.asList(BLOCKED_INSTALLERS).contains(installer);
    }

    /**
     * Compares how much wall-clock time has passed since the last call with how much
     * elapsedRealtime has passed. The first call only records a baseline and returns false.
     * Example: last call at wall 1,000,000 and elapsed 50,000, now 1,012,000 and 56,000; the
     * deltas are 12,000 and 6,000, the diff is 6,000 > 5,000, so the result is true. A manual
     * wall-clock change of more than 5 s between calls also returns true.
     */
    private static boolean isSpeedHackDetected() {
        long currentTime = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (lastCheckTime == 0 || lastElapsedTime == 0) {
            lastCheckTime = currentTime;
            lastElapsedTime = elapsedRealtime;
            return false;
        }
        long deltaTime = currentTime - lastCheckTime;
        long deltaElapsed = elapsedRealtime - lastElapsedTime;
        long diff = Math.abs(deltaTime - deltaElapsed);
        Log.d("AntiCheat", "deltaTime: " + deltaTime + ", deltaElapsed: " + deltaElapsed + ", diff: " + diff);
        // 更新最后检查时间和经过时间
        lastCheckTime = currentTime;
        lastElapsedTime = elapsedRealtime;
        return diff > MAX_SPEED_THRESHOLD_MS;
    }

    /**
     * Compares the first field of /proc/uptime, seconds since boot with a fraction, with
     * elapsedRealtime and returns true when they differ by less than 10 s. Example: 3600.50 s
     * becomes 3,600,500 ms; against elapsedRealtime 3,601,000 the gap is 500, so true. Only an
     * IOException is turned into false; other exceptions reach the caller.
     */
    public static boolean isUptimeValid() {
        RandomAccessFile reader = null;
        try {
            // 读取/proc/uptime系统进程
            reader = new RandomAccessFile("/proc/uptime", "r");
            String line = reader.readLine();
            String[] tokens = line.split(" ");
            double uptimeInSeconds = Double.parseDouble(tokens[0]);

            // 转换为毫秒
            double uptimeMillis = uptimeInSeconds * 1000;

            // 获取系统uptime
            long systemUptime = SystemClock.elapsedRealtime();

            // 检查是否在误差范围内(例如10秒内)
            long tolerance = 10000; // 10秒

            return Math.abs(uptimeMillis - systemUptime) < tolerance;

        } catch (IOException e) {
            Log.e("uptime","没有获取到/proc/uptime文件", e);
            return false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed; otherwise it configures the ad SDK
     * with this activity and a controller that answers the SDK's capability queries.
     */
    private void initTapADNSdk() {
        if (isDestroyed() || isFinishing()) {
            Log.e("TapADN", "Activity 已销毁，取消广告初始化");
            return;
        }
        TapAdSdk.init(AppActivity.this,
                new TapAdConfig.Builder()
                        .withMediaId(1009911L)
                        .withMediaName("精灵岛大冒险")
                        .withMediaKey("YOUR_MEDIA_KEY")
                        .withMediaVersion("1")
                        .withTapClientId("YOUR_CLIENT_ID")
                        .enableDebug(true)
                        .withGameChannel("taptap")
                        .shakeEnabled(false)
                        .withCustomController(new TapAdCustomController() {
                            // Each answer is a constant, independent of what the user actually
                            // granted: location, storage writes, phone state and Wi-Fi state are
                            // allowed, Android ID is refused, and no OAID is supplied.
                            @Override
                            public boolean isCanUseLocation() {
                                return true;
                            }

                            @Override
                            public boolean isCanUseAndroidId() {
                                return false;
                            }

                            @Override
                            public String getDevOaid() {
                                return null;
                            }

                            @Override
                            public boolean alist() {
                                return false;
                            }

                            @Override
                            public boolean isCanUseWriteExternal() {
                                return true;
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return true;
                            }

                            @Override
                            public boolean isCanUseWifiState() {
                                return true;
                            }
                        })
                        .build());
        // Logged after init returns; init gives no result here to check.
        Log.d("TapADN", "TapADN SDK 初始化成功！");
    }

    /**
     * Initializes the login SDK with the client id, the token and region code 0; tapTapLogin calls
     * it before every login attempt.
     */
    private void initTapTapSdk() {
        if (isDestroyed() || isFinishing()) {
            Log.e("TapTap", "Activity 已销毁，取消初始化");
            return;
        }
        TapTapSdkOptions options = new TapTapSdkOptions(
                "YOUR_CLIENT_ID",    // clientId
                "YOUR_CLIENT_TOKEN", // clientToken
                0                //服务器地区
        );
        Log.d("TapTapLogin", "TapTap SDK 初始化成功！");
        TapTapSdk.init(this, options);
    }

    /**
     * Empties the container on the UI thread; the container stays attached and keeps its
     * visibility.
     */
    private static void removeBannerView() {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (bannerContainer != null) {
                    bannerContainer.removeAllViews();
                }
            });
        }
    }

    /**
     * Requests all four permissions in one batch if any is missing; if all are already held it
     * initializes the ad SDK at once, and otherwise initialization waits for
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE
        };
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        } else {
            // 权限已授予，直接初始化广告SDK
            initTapADNSdk();
        }
    }

    /**
     * Only the close callback changes state, by removing the view through removeBannerView; the
     * other callbacks only log.
     */
    private static void setBannerAdListeners() {
        if (tapBannerAd == null) {
            return;
        }
        tapBannerAd.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d("TapAd", "Banner 已展示");
            }
            @Override
            public void onAdValidShow() {
                Log.d("TapAd", "Banner 有效展示");
            }
            @Override
            public void onAdClose() {
                Log.d("TapAd", "Banner 已关闭");
                removeBannerView();
            }
            @Override
            public void onAdClick() {
                Log.d("TapAd", "Banner 被点击");
            }

            @Override
            public void onDownloadClick() {
                Log.d("TapAd", "下载按钮被点击");
            }
        });
    }

    // ========================== Banner广告模块 ==========================
    public static void loadBannerAd() {
        // The load is asynchronous, so showBannerAd must come after onBannerAdLoad, or it finds
        // tapBannerAd null or still holding the previous banner.
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || activity.isFinishing()) {
            Log.e("TapAd", "Activity 不可用");
            return;
        }
        if (tapAdNative == null) {
            tapAdNative = TapAdManager.get().createAdNative(activity);
        }
        AdRequest request = new AdRequest.Builder()
                .withSpaceId(1042508)
                .build();
        tapAdNative.loadBannerAd(request, new TapAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                // A new load replaces any earlier banner, and the listeners are attached to the
                // new one.
                tapBannerAd = ad;
                Log.d("TapAd", "Banner 加载成功");
                setBannerAdListeners();
            }
            @Override
            public void onError(int code, String msg) {
                Log.e("TapAd", "Banner 加载失败: " + msg);
            }
        });
    }

    /**
     * Static bridge entry; the load needs an instance method, so it goes through activityRef.
     */
    public static void preloadRewardedAd() {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.doPreloadRewardedAd();
        } else {
            Log.e("TapAd", "Activity is unavailable");
        }
    }

    public static void showBannerAd () {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        // The activity and banner are checked on the caller's thread and the layout is built on
        // the UI thread; if bannerContainer has been cleared by then, nothing happens.
        if (activity == null || activity.isFinishing() || tapBannerAd == null) {
            Log.e("TapAd", "无法展示 Banner");
            return;
        }
        activity.runOnUiThread(() -> {
            if (bannerContainer != null) {
                // 清除之前的 Banner
                bannerContainer.removeAllViews();
                View bannerView = tapBannerAd.getBannerView();
                // 计算宽度和高度，单位 dp
                int widthDp = 350;
                int heightDp = 70;

                // 获取屏幕密度
                float density = activity.getResources().getDisplayMetrics().density;

                int widthPx = (int) (widthDp * density);
                int heightPx = (int) (heightDp * density);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthPx, heightPx);
                // Inside the full-width container the banner sits horizontally centered at the
                // bottom.
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                bannerContainer.addView(bannerView, lp);
                // Reverses the GONE that hideBannerAd sets.
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void hideBannerAd() {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        // Only hides the container; the banner view stays attached until the next show or a close
        // replaces it.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE); // 核心隐藏操作
            }
        });
    }

    // 每500ms显示一次Toast提示信息
    public static void showPersistentToast(Activity activity, String message) {
        // While a loop is running, a second call returns at once and its message is dropped
        // instead of replacing the first.
        if (isShowingToast) {
            return; // 防止重复创建
        }
        isShowingToast = true;

        // Each run shows a short toast, cancels it 500 ms later through a Handler on the running
        // thread, and reposts itself on toastHandler after 500 ms. A fresh toast therefore appears
        // about twice a second until stopPersistentToast removes the runnable.
        toastRunnable = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                // The toast sits 500 px above the bottom edge.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 500);

                // 精确控制显示时长
                Handler handler = new Handler();
                handler.postDelayed(() -> toast.cancel(), 500);

                toast.show();

                // 关键：自定义循环
                toastHandler.postDelayed(this, 500);
            }
        };
        // The first run is posted immediately; the runnable schedules each later run itself.
        toastHandler.post(toastRunnable);
    }

    // 移除Toast提示信息
    public static void stopPersistentToast() {
        if (isShowingToast) {
            isShowingToast = false;
            // Removes only the pending repost; a toast already showing still disappears through
            // its own 500 ms cancel.
            toastHandler.removeCallbacks(toastRunnable); // 移除
        }
    }

    /**
     * With a cached ad it attaches listeners and shows it; without one it tells JS that no ad is
     * available. Both branches can call the speed check and exit the game: on the ad's show
     * callback, or on the game thread before the no-ad notice.
     */
    public static void showRewardedAd() {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || activity.isFinishing()) {
            Log.e("TapAd", "Activity为空或已销毁");
            return;
        }
        if (rewardAd != null) {
            rewardAd.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d("TapAd", "激励广告已显示");
                    // The toast loop starts when the ad shows and stops on close, click or video
                    // error.
                    showPersistentToast(activity,"点击跳转至第三方平台或应用下载页面");

                    // 安全检测
                    if (isSpeedHackDetected()) {
                        Log.d("安全警告", "检测到时间流速异常");
                        exitGame();
                    }
                }

                @Override
                public void onAdClose() {
                    Log.d("TapAd", "激励广告已经关闭");
                    // 停止Toast提示信息
                    stopPersistentToast();
                }

                @Override
                public void onAdClick() {
                    Log.d("TapAd", "激励广告点击事件");
                    // 停止Toast提示信息
                    stopPersistentToast();
                }

                @Override
                public void onAdValidShow() {
                    Log.d("TapAd", "激励广告已有效显示");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                           int errCode, String errMsg) {
                    // Only a verified reward reaches JS; when verification fails, errCode and
                    // errMsg are not used.
                    if (rewardVerify) {
                        Log.d("TapAd", "激励视频验证成功: " + rewardName + " x" + rewardAmount);
                        final String jsCode = "window.onRewardSuccess && window.onRewardSuccess()";
                        
                        // 确保在Cocos线程中执行JS调用
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CocosJavascriptJavaBridge.evalString(jsCode);
                                } catch (Exception e) {
                                    Log.e("CocosBridge", "evalString 执行失败", e);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onVideoComplete() {
                    Log.d("TapAd", "视频播放结束");
                }
                @Override
                public void onVideoError() {
                    Log.d("TapAd", "视频出错");
                    // 停止Toast提示信息
                    stopPersistentToast();
                }
                @Override
                public void onSkippedVideo() {
                    Log.d("TapAd","激励广告中玩家点击了跳过视频的按钮");
                }
            });
            // The ad is shown on the activity from activityRef, not on the static instance.
            rewardAd.showRewardVideoAd(activity);
        } else {
            Log.d("TapAd", "没有可显示的广告");
            // 通知Js层没有可播放的广告
          CocosHelper.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                  // 安全检测
                  if (isSpeedHackDetected()) {
                      Log.d("安全警告", "检测到时间流速异常");
                      exitGame();
                  }

                  try {
                      final String jsCode = "window.onNoAdAvailable && window.onNoAdAvailable()";
                      CocosJavascriptJavaBridge.evalString(jsCode);
                  } catch (Exception e) {
                      Log.e("CocosBridge", "通知无广告失败", e);
                  }
              }
          });
        }
    }

    /**
     * Returns nothing: it samples elapsedRealtime on the calling thread and hands the value to
     * JS's onElapsedRealtimeResult on the game thread; e.g. 123456 ms becomes
     * "...onElapsedRealtimeResult(123456);".
     */
    public static void getElapsedRealtime() {
        final long time = SystemClock.elapsedRealtime();
        final String jsCode = String.format("window.onElapsedRealtimeResult && window.onElapsedRealtimeResult(%d);", time);

        CocosHelper.runOnGameThread(() -> {
            try {
                // 记录测试日志
                Log.d("uptime", "uptime检测正常");

                CocosJavascriptJavaBridge.evalString(jsCode);
            } catch (Exception e) {
                Log.e("CocosBridge", "调用 onElapsedRealtimeResult 失败", e);
            }
        });
    }

    /**
     * Returns null once the activity is gone or activityRef has been cleared.
     */
    public static Context getAppContext() {
        AppActivity activity = activityRef != null ? activityRef.get() : null;
        return activity != null ? activity.getApplicationContext() : null;
    }

    /**
     * Hashes only the first signing certificate with SHA-1 and formats it as uppercase hex pairs
     * joined by colons; e.g. bytes 0x0A, 0xFF give "0A:FF", and a 20-byte digest yields 59
     * characters.
     */
    public static String getAppSignature(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // 获取应用的签名信息
        Signature[] signatures = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES
        ).signatures;

        // 使用 MessageDigest 来计算签名的 SHA-1 值
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] signatureBytes = signatures[0].toByteArray();
        byte[] hash = digest.digest(signatureBytes);

        // 将字节数组转换为十六进制字符串，并用冒号分隔
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Formatter treats a negative Byte as unsigned, so -1 prints as FF, not FFFFFFFF.
            sb.append(String.format("%02X:", b));
        }

        // 去除最后一个冒号
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Applies the same case-sensitive substring test as checkApkPath to the data directory, plus a
     * null guard.
     */
    public boolean isDataPathValid() {
        String dataDir = getApplicationInfo().dataDir;
        return dataDir != null
                && !dataDir.contains("virtual")
                && !dataDir.contains("sandbox");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SDKWrapper receives the result after the base class has handled it.
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // SDKWrapper sees the back press before the default handling, which may finish the
        // activity.
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Services are notified before the base class handles the new configuration.
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order: base setup, the static instance, SDKWrapper, the compliance callback, the weak
        // reference, then the banner container; static ad helpers find no activity until
        // activityRef is set.
        super.onCreate(savedInstanceState);
        instance = this;
        SDKWrapper.shared().init(this);
        // 注册TapTap防沉迷认证
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map extra) {
                Log.d("TapTapCompliance", "认证结果 Code: " + code);
                // Only code 500 does anything beyond logging, by notifying JS of login success;
                // every other code, known or not, is only logged.
                switch (code) {
                    case 500:
                        Log.d("TapTapCompliance", "认证成功，允许进入游戏");
                        // 触发 Cocos 游戏的登录成功回调（JS）
                        callCocosLoginSuccess();
                        break;
                    case 1000:
                        Log.d("TapTapCompliance", "用户退出认证");
                        break;
                    case 1001:
                        Log.d("TapTapCompliance", "切换账号");
                        break;
                    case 1030:
                        Log.d("TapTapCompliance", "未成年人时间限制");
                        break;
                    case 1050:
                        Log.d("TapTapCompliance", "游戏时间已用完");
                        break;
                    case 1200:
                        Log.d("TapTapCompliance", "客户端或网络错误");
                        break;
                    default:
                        Log.d("TapTapCompliance", "未知认证结果");
                }
            }
        });
        activityRef = new WeakReference<>(this);
        // 初始化 bannerContainer
        runOnUiThread(() -> {
            // onCreate already runs on the UI thread, so runOnUiThread executes this block at
            // once, before onCreate returns.
            bannerContainer = new FrameLayout(AppActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.BOTTOM;
            // addContentView layers the container over the existing game view instead of replacing
            // it.
            addContentView(bannerContainer, params);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Static state is reset only when this activity is the task root; otherwise the fields
        // keep their ad objects and references.
        if (isTaskRoot()) {
            SDKWrapper.shared().onDestroy();
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            instance = null;
            if (rewardAd != null) {
                rewardAd = null;
            }
            if (tapBannerAd != null) {
                tapBannerAd = null;
            }
            if (bannerContainer != null) {
                bannerContainer = null;
            }
        }
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SDKWrapper.shared().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code from requestPermissions is handled; a single denial is logged and leaves
        // the ad SDK uninitialized.
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                initTapADNSdk(); // 运行时权限已授予，安全初始化SDK
            } else {
                Log.e("Permissions", "部分权限被拒绝");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // SDKWrapper restores its state before the base class does.
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SDKWrapper.shared().onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // SDKWrapper saves its state before the base class does.
        SDKWrapper.shared().onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // SDKWrapper is notified before super here, while onResume and onStop notify it after.
        SDKWrapper.shared().onStart();

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        SDKWrapper.shared().onStop();
    }

    /**
     * Login entry for JS. It needs the static instance and, on every call, reinitializes the login
     * SDK and requests permissions before starting the login. A successful login leads to
     * compliance startup with the unionId, and its result arrives in the callback registered in
     * onCreate.
     */
    public static void tapTapLogin() throws JSONException {
        Log.d("TapTapLogin", "Android端开始处理 TapTap 登录...");
        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            // SDK 初始化
            activity.initTapTapSdk();
            // 权限申请
            activity.requestPermissions();
            // 开始登录流程
             TapTapLogin.loginWithScopes(activity, new String[]{"public_profile", "basic_info"}, new TapTapCallback() {
                 @Override
                 public void onSuccess(Object tapTapAccount) {
                     // The callback value is cast to TapTapAccount without a type check.
                     handleAccount((TapTapAccount) tapTapAccount);
                 }
                 @Override
                 public void onCancel() {
                     Log.d("TapTapLogin", "用户取消登录");
                 }
                 @Override
                 public void onFail(TapTapException exception) {
                     Log.e("TapTapLogin", "登录失败：" + exception.getMessage());
                 }
                 private void handleAccount(TapTapAccount account) {
                     String openId = account.getOpenId();
                     Log.d("TapTapLogin", "登录成功：" + openId);
                     String unionId = account.getUnionId();
                     // 检查 unionId 不为空
                     if (unionId.trim().isEmpty()) {
                         Log.e("TapTapLogin", "unionId 为空，无法启动防沉迷认证");
                         return;
                     }
                     // 启动防沉迷认证
                     TapTapCompliance.startup(activity, unionId);
                 }
             });
        } else {
            Log.e("TapTapLogin", "AppActivity 实例为空，无法进行登录");
        }
    }
}
