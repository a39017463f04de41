/*
 * Drives CloudSdk configured for the CPC platform against a local PlatformServer, whose base URL
 * becomes BusinessInfo.domainName, through device requests and a queued start. Every SDK answer,
 * whether it comes through ICloudSdkListener or IRequestListener, is pushed into one bounded queue
 * as "code message". data() takes the next answer, requires a 200 and parses the rest as JSON, so
 * each request must be followed by exactly one data() call, in order. setUp initialises the SDK,
 * and tearDown stops the server and resets the platform type and the CPC API switch, which would
 * otherwise stay set for later tests.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.utils.DeviceInfo;
import com.galravex.telribex.R;
import com.sq.sdk.cloudgame.bean.AreaInfo;
import com.sq.sdk.cloudgame.shield.SpeedShieldConfig;
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;
import com.sq.sdk.cloudgame.ui.help.ModifyAreaHelper;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.queue.AcsQueueDialogActivity;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.utils.RomUtil;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.platform.PlatformServer;
import testsupport.Waits;

/**
 * A host on the CPC platform, its SdkConfig's BusinessInfo.domainName pointing at the platform
 * stand-in: the device requests and a queued start.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkCpcTest {
    /**
     * With capacity 4, add throws IllegalStateException once more than four answers pile up
     * unread, so each answer is read before the next request is sent.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
    private final ICloudSdkListener listener = (code, message) -> answers.add(code + " " + message);
    private final IRequestListener requestListener = new IRequestListener() {
        @Override
        public void onError(String message) {
            // IRequestListener gives no code, so errors are tagged 400 and successes 200, which
            // matches the "code message" form that data() parses.
            answers.add("400 " + message);
        }

        @Override
        public void onSuccess(String message) {
            answers.add("200 " + message);
        }
    };
    private Application app;
    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        platform = new PlatformServer();
        platform.start();
        CloudSdkSuper.onAppCreate(app, false);
        BusinessInfo info = new BusinessInfo();
        info.domainName = platform.getBaseUrl();
        // The init result is asserted, so a failed setup stops the test before any request is
        // sent.
        assertTrue(CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST)
                .setPlatform(SPlatform.PlatformType.CPC).setBusinessInfo(info).create()));
    }

    @After
    public void tearDown() {
        platform.stop();
        // the platform type outlives the test in this sandbox
        SPlatform.setPlatformType(SPlatform.PlatformType.SQC);
        CloudAppClient.useCpcApi(false);
    }

    // The data of a 200 answer
    private JSONObject data() throws Exception {
        // Waits up to 20 seconds; a null means no answer arrived, and the assertion message shows
        // the raw answer when it isn't a 200.
        String a = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(a, a != null && a.startsWith("200 "));
        // substring(4) drops the three-digit code and its space, so "200 {...}" leaves "{...}".
        return new JSONObject(a.substring(4));
    }

    private static Bundle device(String userPhoneIds) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "u1");
        // A comma in the argument means several devices: "p1,p2" is stored as userPhoneIds and
        // "p1" as userPhoneId.
        bundle.putString(userPhoneIds.contains(",") ? "userPhoneIds" : "userPhoneId", userPhoneIds);
        bundle.putString("accessToken", "token");
        bundle.putString("secretKey", "secret");
        return bundle;
    }

    @Test
    public void deviceRequestsAnswerWhatThePlatformComputed() throws Exception {
        CloudSdk sdk = (CloudSdk) CloudSdk.getInstance();
        sdk.requestDeviceDistribute(device("p1"), listener);
        // The first device id handed to p1 is kept so the later swap can be checked against it.
        String deviceId = data().getJSONObject("data").getString("deviceId");
        sdk.requestDeviceDistribute(device("p2"), listener);
        // p2 is distributed too, so the batch task over p1,p2 has two devices; its answer is read
        // to keep the queue in step.
        data();

        Bundle tablet = device("p1");
        tablet.putString("classify", "tablet");
        sdk.switchTelriBexClassify(tablet, listener);
        assertEquals("tablet", data().getJSONObject("data").getString("classify"));

        // an area from the list, as the area picker reads it, becomes the device's location
        sdk.getDeviceLocationAreas(device("p1"), listener);
        // The area list is turned into a tree as the picker does it, and the second child supplies
        // both the id sent and the city checked below.
        AreaInfo area = ModifyAreaHelper.findInfo(ModifyAreaHelper.buildAreaTree(data()).children.get(1));
        Bundle modify = device("p1");
        modify.putLong("areaId", area.id);
        sdk.modifyDeviceLocation(modify, listener);
        assertTrue(data().getBoolean("data"));
        sdk.getDeviceLocationStatus(device("p1"), listener);
        JSONObject status = data().getJSONObject("data");
        // After modifyDeviceLocation the status is expected to be 1 with the chosen area's city,
        // and after cancelDeviceLocation it is expected to be 0.
        assertEquals(1, status.getInt("status"));
        assertEquals(area.city, status.getString("city"));
        sdk.cancelDeviceLocation(device("p1"), listener);
        assertTrue(data().getBoolean("data"));
        sdk.getDeviceLocationStatus(device("p1"), listener);
        assertEquals(0, data().getJSONObject("data").getInt("status"));

        Bundle install = device("p1,p2");
        install.putString("taskType", "install");
        install.putString("pkgName", "com.demo");
        sdk.createDeviceBatchTask(install, listener);
        // Both devices of the batch are expected in successList, and the installed package then
        // appears in the app list common to p1 and p2.
        assertEquals(2, data().getJSONObject("data").getJSONArray("successList").length());
        sdk.getDeviceAppIntersect(device("p1,p2"), listener);
        assertEquals("com.demo", data().getJSONObject("data").getJSONArray("list").getString(0));

        sdk.reqSwapMachine(device("p1"), requestListener);
        String swapped = data().getJSONObject("data").getString("deviceId");
        // The swapped device must differ from the one first given to p1, and the all-in-one info
        // must list it with the tablet classify set earlier and without accessToken or secretKey.
        assertNotEquals(deviceId, swapped);
        sdk.reqApiGetAllInOneInfo(device("p1"), listener);
        JSONObject mine = data().getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(swapped, mine.getString("deviceId"));
        assertEquals("tablet", mine.getString("classify"));
        assertTrue(!mine.has("accessToken") && !mine.has("secretKey"));

        // the player's root switch, in the session a start leaves: RootSwitchCallback takes data true
        RequestManager.init(app);
        // RequestManager is initialised and given p1's bundle before root is called.
        RequestManager.getInstance().putBundle(device("p1"));
        sdk.root(1, requestListener);
        assertTrue(data().getBoolean("data"));

        // a box (its player natives loaded at app start) whose fingerprint the platform recognises
        CloudSdkSuper.onAppCreate(app, true);
        // The device id is initialised before the fingerprint is generated from it; both system
        // properties are overridden through Robolectric's shadow, built from tenant t1 and this
        // device id.
        RomUtil.initDeviceId();
        ShadowSystemProperties.override("sys.user.tenantId", "t1");
        ShadowSystemProperties.override("sys.user.fingerprint", JniNative.genFp("t1", DeviceInfo.getDeviceId()));
        SpeedShieldConfig shield = new SpeedShieldConfig();
        shield.tenantId = "t1";
        shield.signKey = "sign";
        shield.domainName = platform.getBaseUrl();
        sdk.speedShieldCheck(shield, requestListener);
        JSONObject checked = data();
        // The answer's JSON is expected to carry code 5020000 and the message "true".
        assertEquals(5020000, checked.getInt("code"));
        assertEquals("true", checked.getString("message"));
    }

    @Test
    public void aQueuedStartShowsItsPlaceFallingToItsTurn() throws Exception {
        // The platform reports three starts ahead of this one in the queue.
        platform.setQueueAhead(3);
        // not a fast launch: the queue is shown
        Bundle shown = new Bundle();
        shown.putBoolean("fastLaunch", false);
        StartConfig config = new StartConfig.Builder("token", "secret").setPkgName("com.demo").setUserPhoneId("p1")
                .setQueue(true).setExpendParams(shown).setListener(listener).create();
        assertTrue(CloudSdk.getInstance().start(app, config));
        // start only records an intent for CloudPlayerActivity, so the test builds the activity
        // from the next started intent and sets it up.
        Robolectric.buildActivity(CloudPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // The queue dialog is started later, so the test polls until another started intent
        // appears and builds the dialog from it.
        Waits.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        AcsQueueDialogActivity queue = Robolectric.buildActivity(AcsQueueDialogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The message view is found as the first child of the first child of the content view, so
        // a change in the dialog's layout breaks this lookup.
        TextView message = (TextView) ((ViewGroup) ((ViewGroup) queue.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The place shown is expected to fall through 3, 2 and 1 in the waiting string, then to
        // switch to the turn string.
        for (int ahead = 3; ahead > 0; ahead--) {
            awaitShown(message, app.getString(R.string.streamsdk_ui_queue_waiting, ahead));
        }
        awaitShown(message, app.getString(R.string.streamsdk_ui_queue_turn));
    }

    // The queue asks again after its interval on Robolectric's clock, which only the test moves.
    private static void awaitShown(TextView view, String text) throws Exception {
        Waits.waitFor(() -> {
            // Each poll moves the main looper's clock on by 100 ms, so the queue's delayed re-ask
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text.contentEquals(view.getText());
        });
    }
}
