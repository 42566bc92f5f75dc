/*
 * Drives EsCleanCacheModule through Host under Robolectric, with files written under the app's
 * data folder, and checks what remains after its cache clearing, file and folder deletion, size
 * sum, version listings and process killing. Each test builds its own files, calls a module method
 * by name and reads the promise's value. The write and runningProcesses helpers are shared with
 * XyEnvModuleTest. The kill tests set the front activity and engine version on the process-wide
 * EsProxy singleton, so resetHost clears both after every test.
 */
package dradelor.support.clean.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import dradelor.sdk.support.core.EsProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EsCleanCacheModuleTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh Host and its modules are
     * created and init'd again.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The parent of filesDir; the tests build cache, shared_prefs, databases and app_* folders
     * directly under it.
     */
    private final File data = app.getFilesDir().getParentFile();

    /** The host's front activity, recording that it was moved back. */
    static class TopActivity extends Activity {
        /**
         * moveTaskToBack only sets this flag and moves no task, so a test can check that the
         * module asked to leave the foreground.
         */
        boolean movedBack;

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            movedBack = true;
            return true;
        }
    }

    /**
     * Creates any missing parent folders first and overwrites an existing file. It returns the
     * file so callers can keep it or take its parent.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Sets the running processes; the one named as the app's package is this process. */
    static void runningProcesses(Application app, String... names) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : names) {
            // The entry named as the package gets this process's pid, and any other gets 1000 plus
            // its list position. For example, (pkg, com.other, pkg:remote) gives myPid(), 1001 and
            // 1002.
            processes.add(new ActivityManager.RunningAppProcessInfo(name,
                    name.equals(app.getPackageName()) ? Process.myPid() : 1000 + processes.size(), null));
        }
        // Replaces the shadow ActivityManager's list, so getRunningAppProcesses returns exactly
        // these entries to the module.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @After
    public void resetHost() {
        // Both live on shared state (the EsProxy singleton and a system property), so without this
        // reset a later test would see this test's activity or engine version.
        EsProxy.get().setTopActivity(null);
        System.clearProperty(EsProxy.VERSION_PROPERTY);
    }

    @Test
    public void clearCacheEmptiesAppDataButKeepsEvvivoStorageAndEsFiles() throws Exception {
        // esClearCache must empty these folders but keep each folder. Every folder gets a nested
        // sub/f, so the test also shows that emptying reaches sub-folders.
        String[] emptied = {"app_dex", "app_rpk", "app_tbs", "app_tbs_common_share", "app_textures",
                "app_webview", "app_x5webview", "filescommonCache", "app_webview_:dradelor_process",
                "cache", "shared_prefs"};
        for (String dir : emptied) {
            write(new File(data, dir + "/sub/f"), "x");
        }
        // other.db must be removed and EvvivoStorage must survive, as the databaseList check below
        // asserts.
        app.openOrCreateDatabase("other.db", Context.MODE_PRIVATE, null).close();
        app.openOrCreateDatabase("EvvivoStorage", Context.MODE_PRIVATE, null).close();
        // es_files and its content must survive in filesDir, while the plain file f next to it
        // must be deleted.
        File kept = write(new File(app.getFilesDir(), "es_files/k"), "k");
        write(new File(app.getFilesDir(), "f"), "f");

        assertEquals(true, host.call("EsCleanCacheModule", "esClearCache").value);
        for (String dir : emptied) {
            // If the folder itself were deleted, list() would return null and this line would
            // throw, so it checks that the folder stays as well as that it is empty.
            assertEquals(dir, 0, new File(data, dir).list().length);
        }
        assertArrayEquals(new String[] {"EvvivoStorage"}, app.databaseList());
        assertArrayEquals(new String[] {"es_files"}, app.getFilesDir().list());
        assertTrue(kept.exists());
    }

    @Test
    public void clearFileDeletesOnlyAFile() throws Exception {
        File file = write(new File(app.getCacheDir(), "dir/f"), "x");
        // Deleting a regular file resolves true. The two calls below show that a folder path and a
        // path that no longer exists both resolve false.
        assertEquals(true, host.call("EsCleanCacheModule", "esClearFile", file.getPath()).value);
        assertFalse(file.exists());
        // A folder path is refused and left in place, so esClearFile does not delete folders.
        assertEquals(false, host.call("EsCleanCacheModule", "esClearFile", file.getParent()).value);
        assertTrue(file.getParentFile().exists());
        assertEquals(false, host.call("EsCleanCacheModule", "esClearFile", file.getPath()).value);
    }

    @Test
    public void clearPathEmptiesTheFolder() throws Exception {
        File dir = new File(app.getCacheDir(), "dir");
        write(new File(dir, "a/b"), "x");
        write(new File(dir, "c"), "x");
        assertEquals(true, host.call("EsCleanCacheModule", "esClearPath", dir.getPath()).value);
        // Both the nested folder a and the file c are removed, but dir itself must remain,
        // otherwise list() would be null.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cacheSizeSumsAppDataButTheCastAppAndLibs() throws Exception {
        // Expects 11 = 5 (app_dex) + 3 (another app under app_rpk/apps) + 2 (databases) + 1
        // (files). The three 7-byte files under the cast app's folder, app_rpk/libs and app_other
        // must not be counted.
        write(new File(data, "app_dex/a"), "12345");
        write(new File(data, "app_rpk/apps/other/a"), "123");
        write(new File(data, "databases/db"), "12");
        write(new File(app.getFilesDir(), "a"), "1");
        write(new File(data, "app_rpk/apps/es.tv.huan.escast/a"), "1234567");
        write(new File(data, "app_rpk/libs/video/a"), "1234567");
        write(new File(data, "app_other/a"), "1234567");
        assertEquals(11L, host.call("EsCleanCacheModule", "getCacheSize").value);
    }

    @Test
    public void nativeLibVersions() throws Exception {
        // A library is a folder under app_rpk/libs. The name of the file in its .md5 folder gives
        // the checksum, and its other sub-folder gives the version. The expected string also fixes
        // the order md5, version, name in the map.
        write(new File(data, "app_rpk/libs/video_player/.md5/0cc175b9"), "");
        new File(data, "app_rpk/libs/video_player/1.0.2").mkdirs();
        assertEquals("[{md5=0cc175b9, version=1.0.2, name=video_player}]",
                String.valueOf(host.call("EsCleanCacheModule", "getSoVersionInfo").value));
    }

    @Test
    public void pluginVersions() throws Exception {
        // The folder vx and the plain file v3 must both be skipped, leaving only v12 as the
        // plugin's version.
        new File(data, "app_rpk/plugins/player/v12").mkdirs();
        new File(data, "app_rpk/plugins/player/vx").mkdirs();
        write(new File(data, "app_rpk/plugins/player/v3"), "file");
        assertEquals("[{name=player, version=v12}]",
                String.valueOf(host.call("EsCleanCacheModule", "getPluginVersionInfo").value));
    }

    /** Runs esKillProcess with the host's front activity and the app's processes. */
    private List<String> killProcess(TopActivity top) throws Exception {
        // The front activity must be set before the call so the module finds it on EsProxy. The
        // list mixes three entries of the plug-in's package with com.other, which must never show
        // up as killed.
        EsProxy.get().setTopActivity(top);
        runningProcesses(app, "dradelor.plugin.clean.cache", "com.other",
                "dradelor.plugin.clean.cache:dradelor_process", "dradelor.plugin.clean.cache:web");
        host.call("EsCleanCacheModule", "esKillProcess");
        // Returns the killed process names in the order they were logged under the EsCleanCache
        // tag.
        return Host.logged("EsCleanCache", "kill process: ");
    }

    @Test
    public void killProcessClosesTheCastAppAndKillsLongestNameFirst() throws Exception {
        TopActivity top = new TopActivity();
        // The names are killed in order of length, longest first, so the bare package name comes
        // last and com.other is absent.
        assertEquals(Arrays.asList("dradelor.plugin.clean.cache:dradelor_process",
                "dradelor.plugin.clean.cache:web", "dradelor.plugin.clean.cache"), killProcess(top));
        assertTrue(top.movedBack);
        // With the EsProxy stub's default version 3.0, the module also sends an
        // ACTION_CLOSE_SERVICE broadcast and asks EsViewManager to finish the cast app, which the
        // stub records as a log line.
        assertEquals("ACTION_CLOSE_SERVICE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(Arrays.asList("es.tv.huan.escast"), Host.logged("EsViewManager", "finish "));
    }

    @Test
    public void killProcessOnAnOldEngineSendsNoBroadcast() throws Exception {
        // Version 2.952 takes the other branch: the same three kills and move to the back happen,
        // but there is no broadcast and nothing is finished.
        System.setProperty(EsProxy.VERSION_PROPERTY, "2.952");
        TopActivity top = new TopActivity();
        assertEquals(3, killProcess(top).size());
        assertTrue(top.movedBack);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(Host.logged("EsViewManager", "finish ").isEmpty());
    }
}
