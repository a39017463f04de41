/*
 * Each test starts a local GameServer, points the "telribex.host" property and STATIS_HOST at it,
 * runs initInApplication, and builds an Activity. tearDown finishes the cloud SDK and restores
 * both hosts so later tests do not reach a stopped server. Logging in needs the config asset,
 * which addConfigAsset adds to the Activity's AssetManager before init. Answers, popups and state
 * arrive from other threads and through the main looper, so the helpers poll by sleeping and
 * idling that looper. paths() reduces the server's raw request lines to bare paths for checking
 * which endpoints were called.
 */
package com.galravex.telribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.telribex.callback.CloudExitGuideCallback;
import com.galravex.telribex.callback.TelriBexInitCallback;
import com.galravex.telribex.view.CloudGameFailedConfigurationPop;
import com.galravex.telribex.view.TelriBexFloatPopup;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.common.SdkState;
import standin.game.GameServer;

/**
 * The game-side init against the game servers' stand-in on this machine (telribex.host and
 * HttpConstant.STATIS_HOST point there): login, the online-time gate, the cloud SDK's init, the
 * cloud start with its guides, the float ball, events, and the answer the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKTelriBexManagerTest {

    /**
     * Compared with the output of paths(), which drops the method and the query.
     */
    private static final String LOGIN = "/account/pb/api/sdk/user/S1000/sdkLogin";
    private static final String ONLINE_TIME = "/account/df/api/sdk/user/S1000/onlineTimeCheck";
    private static final String ERROR_CODES = "/cloudphone/pt/api/sdk/guideTraffic/S1031/listGameSdkErrorCode";

    private GameServer server;
    /**
     * Only the first answer is read: "success", or the error code and message joined by a space.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private Activity activity;
    private String statisHost;

    private final TelriBexInitCallback callback = new TelriBexInitCallback() {
        @Override
        public void initSuccess() {
            answers.add("success");
        }

        @Override
        public void initError(int code, String msg) {
            answers.add(code + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new GameServer(0);
        server.start();
        System.setProperty("telribex.host", server.getBaseUrl());
        // Saved so tearDown can put back the host that other test classes expect.
        statisHost = HttpConstant.STATIS_HOST;
        HttpConstant.STATIS_HOST = server.getBaseUrl();
        SDKTelriBexManager.INSTANCE.initInApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those where init never succeeded.
        SDKTelriBexManager.INSTANCE.finishCloudSDK(activity);
        System.clearProperty("telribex.host");
        HttpConstant.STATIS_HOST = statisHost;
        server.stop();
    }

    private List<String> paths() {
        // Takes the text between the first space and '?', so "POST /a/b?x=1" gives "/a/b". Every
        // recorded request must have a query, or substring fails.
        return server.getRequests().stream().map(r -> r.substring(r.indexOf(' ') + 1, r.indexOf('?')))
                .collect(Collectors.toList());
    }

    /** The game's asset xqhy_telriBex_sdk.json, as the host app would ship it. */
    private void addConfigAsset() throws Exception {
        // The zip acts as an extra asset package, and reflection calls AssetManager.addAssetPath
        // so that activity.getAssets() can open the JSON.
        File apk = File.createTempFile("game-assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/xqhy_telriBex_sdk.json"));
            zip.write("{\"gameId\":\"g1\",\"appId\":\"a1\",\"appKey\":\"k1\",\"hideFloatPop\":\"0\"}".getBytes("UTF-8"));
            zip.closeEntry();
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), apk.getPath());
    }

    private String awaitAnswer() throws InterruptedException {
        // 200 rounds of 25 ms give about 5 seconds. The result is null if nothing arrived, which
        // closedGateNeverOpensCloudSdk relies on.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    private void login() throws Exception {
        addConfigAsset();
        SDKTelriBexManager.INSTANCE.init(activity, "cu1", "jwt", "ch1", 1, callback);
    }

    private void loginAndOpen() throws Exception {
        login();
        assertEquals("success", awaitAnswer());
    }

    /** A link the user follows on an H5 page. */
    private static WebResourceRequest link(String url) {
        // Only these members are overridden; the page client is expected to read just the URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The host's exit-guide check, answered on the main thread. */
    private Boolean checkExitGuide() throws InterruptedException {
        List<Boolean> shown = new CopyOnWriteArrayList<>();
        SDKTelriBexManager.INSTANCE.checkShowExitGuide(new CloudExitGuideCallback() {
            @Override
            public void isShowPop(boolean isShow) {
                shown.add(isShow);
            }

            @Override
            public void exitGame() {
            }
        });
        // Same polling as awaitAnswer, so null means the host got no answer within about 5
        // seconds.
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void loginOpensCloudSdkShowsFloatBallAndStartsTheCloudPhoneWithItsGuides() throws Exception {
        loginAndOpen();
        // The online-time check is made before success is reported.
        assertTrue(paths().toString(), paths().contains(ONLINE_TIME));
        assertTrue(TelriBexFloatPopup.Companion.getInstance(activity).isShowing());
        // The float-ball event carries "u1", the user id from the login answer, not the "cu1"
        // passed to init.
        waitFor(() -> server.getEvents().stream().anyMatch(e -> "c_hoverball_display".equals(e.get("eventName"))
                && "u1".equals(e.get("userId"))));

        // Clearing both values first means the waitFor below only passes on values loaded by this
        // start.
        SdkState.INSTANCE.setErrorCodes(null);
        SdkState.INSTANCE.setDeviceConsoleGuide(null);
        SDKTelriBexManager.INSTANCE.checkStartCloudApp("cu1", "p1", 1, "i1", "phone", "d1", 1L, "",
                "token", "secret");
        // Starting the cloud app launches the player activity on the application.
        assertEquals(CloudPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> SdkState.INSTANCE.getErrorCodes() != null && SdkState.INSTANCE.getDeviceConsoleGuide() != null);
        // The first error code loaded from the server carries this type code.
        assertEquals(Integer.valueOf(5021102), SdkState.INSTANCE.getErrorCodes().get(0).getTypeCode());
        assertTrue(SdkState.INSTANCE.getDeviceConsoleGuide().getBtnShow());
    }

    @Test
    public void cloudSdkFailureMessageShowsFailedPop() throws Exception {
        loginAndOpen();
        // A token error seen by the cloud SDK reaches the game layer as onFailureConnect.
        CloudSdk.notifyInvalidToken((CloudSdk) CloudSdk.getInstance(), "{\"code\":\"401\"}");
        // Keeps polling until the latest popup is the failed-configuration pop, or about 5 seconds
        // pass.
        for (int i = 0; i < 200 && !(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                instanceof CloudGameFailedConfigurationPop); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Showing the failure fetches the error-code list from the server first.
        assertTrue(paths().toString(), paths().contains(ERROR_CODES));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof CloudGameFailedConfigurationPop);
    }

    @Test
    public void closedGateNeverOpensCloudSdk() throws Exception {
        // With this server setting, the online-time answer keeps the gate closed.
        server.setShowIconNeedMinute(30);
        login();
        // Waits for the online-time check itself, since no answer will arrive to end the wait.
        for (int i = 0; i < 200 && !paths().contains(ONLINE_TIME); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(paths().toString(), paths().contains(ONLINE_TIME));
        // Neither success nor error reaches the game, and no popup is shown.
        assertEquals(null, awaitAnswer());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void exitGuideShowsOncePerDayLimit() throws Exception {
        loginAndOpen();
        // The first check of the day shows the guide.
        assertEquals(Boolean.TRUE, checkExitGuide());
        SDKTelriBexManager.INSTANCE.showUserGuideWindow();
        // The guide page's own links stay in its view with the JS bridge; another site's open outside it.
        WebView page = (WebView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // false keeps the link inside the WebView, and true hands it elsewhere: same-host links
        // stay, and a foreign host leaves.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link(server.getBaseUrl() + "/h5/next")));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link("https://example.com/h5/exit")));
        SDKTelriBexManager.INSTANCE.closeGuidePop();
        // Gives the close time to finish before the count is checked again.
        Thread.sleep(600);
        // dailyMaxPopTimes is 1 and the guide was shown once today.
        assertEquals(Boolean.FALSE, checkExitGuide());

        // without a guide page, its entry is reported as an unknown page
        SdkState.INSTANCE.setExitGuideBean(null);
        SDKTelriBexManager.INSTANCE.showExitGuidePopExport();
        waitFor(() -> server.getEvents().stream().anyMatch(e -> "c_enter_game_page".equals(e.get("eventName"))));
    }

    @Test
    public void refusedLoginAnswers402() throws Exception {
        addConfigAsset();
        // The server refuses with 403, yet the game is expected to see 402 with the server's
        // message.
        server.refuseLogin(403, "refused");
        SDKTelriBexManager.INSTANCE.init(activity, "cu1", "jwt", "ch1", 1, callback);
        assertEquals("402 refused", awaitAnswer());
        // A refused login stops before the online-time gate.
        assertTrue(paths().toString(), !paths().contains(ONLINE_TIME));
    }

    @Test
    public void missingConfigAnswers400WithoutLogin() throws Exception {
        // No config asset is added here, so init fails with a 400 answer before any login request.
        SDKTelriBexManager.INSTANCE.init(activity, "cu1", "jwt", "ch1", 1, callback);
        assertTrue(awaitAnswer().startsWith("400 "));
        assertTrue(paths().toString(), !paths().contains(LOGIN));
    }
}
