/*
 * Covers how the hot-fix code handles a patch that goes wrong. One test covers a recorded patch
 * whose jar is not a loadable dex; the other covers an uncaught crash whose stack runs through a
 * patched package. setUp installs a do-nothing default uncaught-exception handler, clears the
 * three hot-fix singletons and inits HotfixManager. tearDown restores the previous handler, so the
 * handler state these tests change does not reach other tests. Error state is read back through
 * HotFixTools and through the trace log in the patch directory.
 */
package com.sq.sdkhotfix.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sq.base.pub.HotFixTools;
import com.sq.base.pub.PubUtils;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.HotFixInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotFixUpdaterTest {
    private Application app;
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before any hot-fix init, so the crashes the second test raises by hand go
        // nowhere outside the hot-fix code.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        HotFixHandler.instance = null;
        HotFixErrorManager.instance = null;
        HotFixUpdater.instance = null;
        HotfixManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent directories first, because the patch directory does not exist yet
        // in a new test sandbox.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void patchThatFailsToLoadIsFlaggedReportedAndSkippedNextTime() throws Exception {
        File dir = new File(app.getFilesDir(), "libUnionCloud");
        // sdkFixVersionCode 3 and sdkFixVersion "1.0.93" are the values expected later in the
        // error flag and at the start of the recordId "libUnionCloud_3_".
        write(new File(dir, "libUnionCloud.json"), "{\"sdkModelName\":\"libUnionCloud\",\"sdkVersion\":\"1.0.92\","
                + "\"sdkVersionCode\":1092,\"sdkFixVersion\":\"1.0.93\",\"sdkFixVersionCode\":3,"
                + "\"hotFixSign\":\"s3\",\"hotFixSignClassPath\":\"com.example.Sign\"}");
        // Plain text in place of a dex, so loading the patch fails.
        write(new File(dir, "patch.jar"), "not a dex");
        // Recording the patch name makes HotFixHandler.init try to load this directory.
        PatchRecordStore.getInstance().record("libUnionCloud");

        HotFixHandler.getInstance().init(app);

        // 0 is the fix version code of the base config, seen when no patch is registered.
        assertEquals("a rejected patch is not registered, the base config stays", 0,
                HotFixHandler.getInstance().getFixInfo("libUnionCloud").getSdkFixVersionCode());
        assertTrue(HotFixTools.isHotFixError("libUnionCloud"));
        assertEquals(3, HotFixTools.getHotFixErrorVersionCode("libUnionCloud"));
        assertEquals("1.0.93", HotFixTools.getHotFixErrorVersion("libUnionCloud"));
        String log = PubUtils.readFileToString(new File(dir, "hotFixTraceLog.log").getAbsolutePath()).trim();
        // installResult 0 is the failed install written to the trace log.
        JSONObject result = new JSONObject(log).getJSONObject("reportSdkInstallResult");
        assertEquals(0, result.getInt("installResult"));
        assertTrue(result.getString("recordId").startsWith("libUnionCloud_3_"));

        // Because the version is flagged, loadPatch returns false, and the unchanged log shows
        // that no second report was written.
        assertFalse("the flagged version is not loaded again",
                HotFixUpdater.getInstance().loadPatch(new HotFixInfo("libUnionCloud", null)));
        assertEquals(log, PubUtils.readFileToString(new File(dir, "hotFixTraceLog.log").getAbsolutePath()).trim());
    }

    @Test
    public void crashInPatchedPackageWritesReportAndFlagsThePatch() throws Exception {
        HotFixHandler.getInstance().init(app);
        // The array of com.example.patched names the patched package that a crash's stack is
        // matched against.
        FixInfo patch = new FixInfo("libUnionCloud", "1.0.92", 1092, "1.0.93", 3, new String[0], "patch.jar",
                new String[0], "skin.apk", "s3", "com.example.Sign", new String[]{"com.example.patched"}, false);
        // Putting the FixInfo in directly registers the patch without needing any jar on disk.
        HotFixHandler.getInstance().fixInfoManager.putFixInfo("libUnionCloud", patch);
        AtomicReference<String> reported = new AtomicReference<>();
        // The listener receives the path of the crash report that was written.
        HotFixErrorManager.getInstance().crashHandlerListeners.add((thread, throwable, path) -> reported.set(path));

        RuntimeException outside = new RuntimeException("outside");
        outside.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.host.Main", "run", "Main.java", 1)});
        // A stack made only of host frames must not flag the patch.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), outside);
        assertFalse(HotFixTools.isHotFixError("libUnionCloud"));

        RuntimeException inside = new RuntimeException("inside");
        inside.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.patched.Foo", "bar", "Foo.java", 7)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), inside);

        assertTrue(HotFixTools.isHotFixError("libUnionCloud"));
        assertEquals(3, HotFixTools.getHotFixErrorVersionCode("libUnionCloud"));
        String[] reports = HotFixTools.listCrashReportFiles();
        // Two report files means the crash outside the patch was written as well. The listener's
        // last path is the second entry, the crash inside the patch.
        assertEquals(2, reports.length);
        assertEquals(reports[1], reported.get());
        assertTrue(PubUtils.readFileToString(reported.get()).contains("com.example.patched.Foo.bar"));
    }
}
