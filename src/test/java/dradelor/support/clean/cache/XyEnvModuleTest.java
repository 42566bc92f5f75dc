/*
 * Drives XyEnvModule through Host and checks how it stores and reads environment values, resets
 * app state in clear, and leaves the app in exitApp depending on the engine version. It also
 * checks how the module keeps DLNA and cast settings. putEnv results are checked both through
 * getEnv and in the xy_env preferences, and the envType fallback depends on a row that
 * evvivoStorage writes into the EvvivoStorage database. The engine version and front activity are
 * held by the EsProxy singleton, so resetHost clears them after each test.
 */
package dradelor.support.clean.cache;

import static dradelor.support.clean.cache.EsCleanCacheModuleTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dradelor.sdk.support.core.EsProxy;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XyEnvModuleTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetHost() {
        EsProxy.get().setTopActivity(null);
        System.clearProperty(EsProxy.VERSION_PROPERTY);
    }

    /** EvvivoStorage with its evvivo_engine_storage table, holding the given key and value. */
    private void evvivoStorage(String key, String value) {
        // Creates the table if needed and deletes all rows first, so each call leaves exactly one
        // row. The key and value are bound as arguments rather than written into the SQL text.
        SQLiteDatabase db = app.openOrCreateDatabase("EvvivoStorage", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS evvivo_engine_storage (key TEXT, value TEXT)");
        db.execSQL("DELETE FROM evvivo_engine_storage");
        db.execSQL("INSERT INTO evvivo_engine_storage VALUES (?, ?)", new Object[] {key, value});
        db.close();
    }

    private Object getEnv(String key) throws Exception {
        // Returns the value even on a rejection, where it holds the error. It is null if the
        // promise never settled.
        return host.call("XyEnvModule", "getEnv", key).value;
    }

    @Test
    public void putEnvStoresStringsThatGetEnvReads() throws Exception {
        // Each key=value word becomes one EsMap entry, so one call stores two values, and they are
        // expected in the xy_env preferences.
        host.call("XyEnvModule", "putEnv", "envType=tv", "mode=x");
        assertEquals("tv", getEnv("envType"));
        assertEquals("x", app.getSharedPreferences("xy_env", 0).getString("mode", null));
    }

    @Test
    public void envTypeFallsBackToFamilyOnlyWhenTheGuideFlagIsSet() throws Exception {
        // With nothing stored and no guide flag, envType reads as "" rather than null.
        assertEquals("", getEnv("envType"));
        for (String flag : new String[] {"TRUE", "1"}) {
            // Only TRUE and 1 enable the family fallback, and only for envType; mode still reads
            // "". The value yes below does not enable it.
            evvivoStorage("isShowOpenGuide", flag);
            assertEquals(flag, "family", getEnv("envType"));
            assertEquals(flag, "", getEnv("mode"));
        }
        evvivoStorage("isShowOpenGuide", "yes");
        assertEquals("", getEnv("envType"));
    }

    @Test
    public void clearResetsTheEnvironmentButKeepsItsPreferences() throws Exception {
        // Setup for clear: a screensaver option with data 0 and time 5, entries in three other
        // preference files, the guide flag, and four paths that clear must delete.
        app.getSharedPreferences("es.tv.huan.escast_group_data", 0).edit()
                .putString("screensaverOption", "{\"data\":\"0\",\"time\":\"5\"}").commit();
        app.getSharedPreferences("xy_env", 0).edit().putString("mode", "x").commit();
        app.getSharedPreferences("app_runtime", 0).edit().putString("pp_show", "1").commit();
        app.getSharedPreferences("other", 0).edit().putString("a", "1").commit();
        evvivoStorage("isShowOpenGuide", "1");
        // Three folders (a getDir folder, a cache sub-folder and an external-files sub-folder)
        // plus one properties file. getParentFile makes each folder itself, not the file inside
        // it, the path that is checked.
        File[] deleted = {
                write(new File(app.getDir("webview__dradelor_process", 0), "f"), "x").getParentFile(),
                write(new File(app.getCacheDir(), "image_manager_disk_cache/f"), "x").getParentFile(),
                write(new File(app.getExternalFilesDir(null), "es_files/f"), "x").getParentFile(),
                write(new File(app.getFilesDir(), "kv_store/dlna_name_kv_store.properties"), "x")};

        // Only checks that clear settles within Host's wait. Whether it resolved or rejected is
        // not checked here.
        assertTrue(host.call("XyEnvModule", "clear").settled);
        JSONObject option = new JSONObject(app.getSharedPreferences("es.tv.huan.escast_group_data", 0)
                .getString("screensaverOption", null));
        // clear changes data from 0 to 1 and leaves time at 5, so it rewrites only one field of
        // the JSON.
        assertEquals("1", option.getString("data"));
        assertEquals("5", option.getString("time"));
        for (File file : deleted) {
            assertFalse(file.getPath(), file.exists());
        }
        // envType is back to "" although the guide flag was set, while mode still reads x.
        assertEquals("", getEnv("envType"));
        assertEquals("x", getEnv("mode"));
        // list() gives no fixed order, hence the sort. Only these two preference files may remain
        // in shared_prefs, so the other and cast-group files must be gone.
        String[] prefs = new File(app.getFilesDir().getParentFile(), "shared_prefs").list();
        Arrays.sort(prefs);
        assertArrayEquals(new String[] {"app_runtime.xml", "xy_env.xml"}, prefs);
    }

    @Test
    public void clearGoesOnPastAFailingStep() throws Exception {
        // An EvvivoStorage database without the evvivo_engine_storage table is the failing input.
        // clear must still resolve and still delete the key-value store file.
        app.openOrCreateDatabase("EvvivoStorage", Context.MODE_PRIVATE, null).close();
        File store = write(new File(app.getFilesDir(), "kv_store/dlna_name_kv_store.properties"), "x");
        Host.Promise cleared = host.call("XyEnvModule", "clear");
        assertTrue(cleared.settled && !cleared.failed);
        assertFalse(store.exists());
    }

    @Test
    public void exitAppOnANewEngineClosesTheCastAppAndKillsNothing() throws Exception {
        EsCleanCacheModuleTest.TopActivity top = new EsCleanCacheModuleTest.TopActivity();
        EsProxy.get().setTopActivity(top);
        // With the default version 3.0, exitApp moves the task back, sends ACTION_CLOSE_SERVICE
        // and finishes the cast app, but kills no process.
        host.call("XyEnvModule", "exitApp");
        assertTrue(top.movedBack);
        assertEquals("ACTION_CLOSE_SERVICE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(Arrays.asList("es.tv.huan.escast"), Host.logged("EsViewManager", "finish "));
        // The L stub logs every line under the tag L, so XyEnvModule's kill lines are picked out
        // by their message prefix.
        assertTrue(Host.logged("L", "EnvModule kill process: ").isEmpty());
    }

    @Test
    public void exitAppOnAnOldEngineKillsTheAppProcesses() throws Exception {
        System.setProperty(EsProxy.VERSION_PROPERTY, "2.952");
        EsCleanCacheModuleTest.TopActivity top = new EsCleanCacheModuleTest.TopActivity();
        EsProxy.get().setTopActivity(top);
        String pkg = app.getPackageName();
        // The package itself gets this process's pid, com.other gets 1001 and pkg:remote gets
        // 1002. Only the two package entries may be killed.
        EsCleanCacheModuleTest.runningProcesses(app, pkg, "com.other", pkg + ":remote");
        host.call("XyEnvModule", "exitApp");
        assertTrue(top.movedBack);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The own process goes last, as killing it ends the loop.
        assertEquals(Arrays.asList(pkg + ":remote", pkg), Host.logged("L", "EnvModule kill process: "));
    }

    @Test
    public void dlnaVersionTag() throws Exception {
        // Without a stored tag the getter resolves a default. Setting resolves true, and the next
        // get returns the new tag.
        assertEquals("yiran", host.call("XyEnvModule", "getDlnaVersionTag").value);
        assertEquals(true, host.call("XyEnvModule", "setDlnaVersionTag", "v2").value);
        assertEquals("v2", host.call("XyEnvModule", "getDlnaVersionTag").value);
        // Host passes an empty word as "", which the setter rejects with the message tag is empty.
        Host.Promise empty = host.call("XyEnvModule", "setDlnaVersionTag", "");
        assertTrue(empty.failed);
        assertEquals("tag is empty", empty.value);
    }

    @Test
    public void castProviders() throws Exception {
        // The config is a JSON string with dlna and airplay keys. Each setter changes its own key,
        // and an empty provider is rejected with the same message for both.
        assertEquals("{\"dlna\":\"huan\",\"airplay\":\"yiran\"}", host.call("XyEnvModule", "getCastConfig").value);
        host.call("XyEnvModule", "setDlnaCastConfig", "lebo");
        host.call("XyEnvModule", "setAirplayCastConfig", "apple");
        assertEquals("{\"dlna\":\"lebo\",\"airplay\":\"apple\"}", host.call("XyEnvModule", "getCastConfig").value);
        for (String method : new String[] {"setDlnaCastConfig", "setAirplayCastConfig"}) {
            Host.Promise empty = host.call("XyEnvModule", method, "");
            assertTrue(empty.failed);
            assertEquals("provider is required", empty.value);
        }
    }
}
