/*
 * Exposes to the script side a set of environment values kept in the private "xy_env" preferences,
 * a reset routine, an app-exit routine, and cast provider settings kept in the multi-process MMKV
 * store "xy_app". init must run before putEnv or getEnv, because both use the preferences handle
 * it assigns. Each public method replies through a PromiseHolder built from the passed EsPromise.
 * clear runs five independent cleanup steps on a single background thread, each wrapped so that
 * one failure does not stop the rest, and it spares the "xy_env" file, so environment values
 * survive the reset.
 */
package dradelor.support.clean.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.sunrain.toolkit.utils.FileUtils;
import com.sunrain.toolkit.utils.ThreadUtils;
import com.sunrain.toolkit.utils.Utils;
import com.sunrain.toolkit.utils.log.L;
import com.tencent.mmkv.MMKV;

import dradelor.sdk.core.internal.EsViewManager;
import dradelor.sdk.plugin.v2.PromiseHolder;
import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.core.EsProxy;
import dradelor.sdk.support.module.IEsModule;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class XyEnvModule implements IEsModule {
    /**
     * Name of the preferences file; deleteAllSpFile also builds "xy_env.xml" from it to keep that
     * file from being deleted.
     */
    public static final String SP_ENV = "xy_env";
    private SharedPreferences sp;

    @Override
    public void init(Context context) {
        // Uses the application context from Utils rather than the passed one; until this runs sp
        // is null, so putEnv replies with a failure and getEnv throws a NullPointerException.
        sp = Utils.getApp().getSharedPreferences(SP_ENV, Context.MODE_PRIVATE);
    }

    /**
     * 更新环境
     *
     * @param arg 参数
     * @param promise 回复
     */
    public void putEnv(EsMap arg, EsPromise promise) {
        PromiseHolder ph = PromiseHolder.create(promise);
        try {
            SharedPreferences.Editor editor = sp.edit();
            for (String key : arg.keySet()) {
                // Every value is stored as a string: the cast picks String.valueOf(Object), so a
                // number 3 becomes "3" and a null value becomes the text "null".
                String v = String.valueOf((Object) arg.get(key));
                editor.putString(key, v);
                L.logD("EnvModule putEnv ["+ key +":"+ v);
            }
            // Edits reach storage only here, so an exception partway through the loop leaves the
            // stored values unchanged; commit writes synchronously before the success reply.
            editor.commit();
            ph.sendSuccess();
        } catch (Exception e) {
            L.logE("EnvModule putEnv", e);
            // The failure text is the exception message, or "null" when the exception has none.
            ph.message(String.valueOf(e.getMessage())).sendFailed();
        }
    }

    /**
     * 获取当前环境
     *
     * @param key 环境key
     * @param promise 回复
     */
    public void getEnv(String key, EsPromise promise) {
        L.logD("EnvModule getEnv " + key);
        PromiseHolder ph = PromiseHolder.create(promise);
        // A key that was never stored reads as "", never null.
        String v = sp.getString(key, "");
        // Only "envType" has a fallback. When it is unset or empty, it reads "family" if the
        // EvvivoStorage guide flag is set, and otherwise stays "". A missing key of any other name
        // comes back as "".
        if (Objects.equals("envType", key) && TextUtils.isEmpty(v)) {
            L.logD("EnvModule check special");
            v = isShowOpenGuide()? "family" : v;
        }
        L.logD("EnvModule getEnv ["+ key +":"+ v);
        ph.singleData(v).sendSuccess();
    }

    // 读取 EvvivoStorage 中的 isShowOpenGuide 标志
    private boolean isShowOpenGuide() {
        // The flag lives in a separate database in the app's own database directory; if that file
        // is absent, the flag counts as false.
        File pathName = Utils.getApp().getDatabasePath("EvvivoStorage");
        if (pathName != null && pathName.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                // Opened read-only; any error while opening or querying is swallowed in the catch
                // below, and the method falls through to false.
                db = SQLiteDatabase.openDatabase(pathName.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                cursor = db.query("evvivo_engine_storage",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"isShowOpenGuide"},
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    // Only the first matching row is read; "true" in any letter case or "1" counts
                    // as set, and any other value, including null, means false.
                    if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                        return true;
                    }
                }
            } catch (Exception ignore) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }
        }

        return false;
    }

    /**
     * 清除环境相关记录
     *
     * @param arg 参数
     * @param promise 回复
     */
    public void clear(EsMap arg, EsPromise promise) {
        L.logD("EnvModule clear");
        // The work runs on a single-thread pool, so overlapping clear calls run one after another;
        // success is sent after all five steps even if some failed, because exec logs and swallows
        // each failure.
        ThreadUtils.getSinglePool().execute(() -> {
            Context context = Utils.getApp();
            exec(() -> resetScreensaverOption(context));
            exec(() -> deleteFiles(context));
            exec(() -> clearEvvivoStorage(context));
            exec(() -> deleteAllSpFile());
            exec(() -> deleteAllKvStore(context));

            PromiseHolder.create(promise).sendSuccess();
        });
    }

    /**
     * Catches Throwable, not only Exception, so errors thrown by a step are also logged and do not
     * abort the remaining steps.
     */
    private void exec(Runnable wrap) {
        try {
            wrap.run();
        } catch (Throwable e) {
            L.logW("EnvModule exec fail", e);
        }
    }

    private void deleteFiles(Context context) {
        L.logD("EnvModule delete files");
        // Targets the webview data and cache folders, the image disk cache, and several folders
        // under the external files directory.
        File[] files = {
                context.getDir("webview__dradelor_process", Context.MODE_PRIVATE), // data
                new File(context.getCacheDir(), "webview__dradelor_process"), // cache
                new File(context.getCacheDir(), "image_manager_disk_cache"), // cache
                new File(context.getExternalFilesDir(null), "es_files"), // sdcard
                new File(context.getExternalFilesDir(null), ".thumbnail"), // sdcard
                new File(context.getExternalFilesDir(null), ".ixvatra_drive_downloads"), // sdcard
                new File(context.getExternalFilesDir(null), ".ali_drive_downloads"), // sdcard
        };
        for (File file : files) {
            FileUtils.delete(file);
        }
    }

    private void clearEvvivoStorage(Context context) {
        L.logD("EnvModule clear db");
        File pathName = context.getDatabasePath("EvvivoStorage");
        if (pathName == null || !pathName.exists()) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            // Opened read-write, and every row of evvivo_engine_storage is deleted, which also
            // clears the isShowOpenGuide flag behind getEnv's envType fallback. There is no catch
            // here, so an error reaches exec, which logs it.
            db = SQLiteDatabase.openDatabase(pathName.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.delete("evvivo_engine_storage", null, null);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void deleteAllSpFile() {
        L.logD("EnvModule delete sp");
        Context context = Utils.getApp();
        // The shared_prefs folder sits beside the files folder under the app data directory, where
        // preference XML files are stored.
        File prefsDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        String[] keep = new String[] {
                SP_ENV + ".xml",
                "app_runtime.xml"
        };

        // The filter returns true for files to delete: only exact matches of the two kept names
        // return false, and a null entry counts as deletable.
        FileUtils.deleteFilesInDirWithFilter(prefsDir, file -> {
            if (file != null) {
                for (String v : keep) {
                    if (Objects.equals(v, file.getName())) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        });
    }

    private void deleteAllKvStore(Context context) {
        L.logD("EnvModule delete kv");
        // Removes only this one properties file and leaves the rest of kv_store in place.
        File store = new File(context.getFilesDir(), "kv_store/dlna_name_kv_store.properties");
        FileUtils.delete(store);
    }

    private void resetScreensaverOption(Context context) {
        L.logD("EnvModule reset saver option");
        SharedPreferences sp = context.getSharedPreferences("es.tv.huan.escast_group_data", Context.MODE_PRIVATE);
        String data = sp.getString("screensaverOption", null);
        // If the option was never saved or is empty, there is nothing to reset.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject jo = new JSONObject(data);
            // Only the "data" field is overwritten and the other fields stay, e.g.
            // {"data":"0","x":1} becomes {"data":"1","x":1}; malformed JSON leaves the stored text
            // untouched.
            jo.put("data", "1");

            sp.edit()
                    .putString("screensaverOption", jo.toString())
                    .commit();
        } catch (JSONException ignore) {
        }
    }

    private void resetUserPolicy(Context context) {
        L.logD("EnvModule rest user policy");
        MMKV kv = MMKV.mmkvWithID("app_runtime", MMKV.MULTI_PROCESS_MODE);
        // remove returns the same store, so both keys are removed from the multi-process
        // "app_runtime" store in one chain.
        kv.remove("pp_pkg").remove("pp_show");
    }

    /**
     * 退出应用
     */
    public void exitApp() {
        L.logD("EnvModule exit app");
        try {
            Context context = Utils.getApp();
            // The two version checks are complementary, so each call takes exactly one path: above
            // the threshold it broadcasts ACTION_CLOSE_SERVICE and finishes the view; at or below
            // it, process killing is scheduled instead. Either way, moving the top task to the
            // back sits between the two checks.
            if (EsProxy.get().getDradeLorVersionCode() > 2.952) {
                Log.i("--==>", "执行重启应用逻辑：关闭快应用，发送杀主进程的广播～");
                // 重启快应用
                Intent intent = new Intent("ACTION_CLOSE_SERVICE");
                context.sendBroadcast(intent);
                EsViewManager.get().finish("es.tv.huan.escast");
            }

            // With no top activity, the move to the background is skipped and the rest still runs.
            if (EsProxy.get().getTopActivity() != null) {
                EsProxy.get().getTopActivity().moveTaskToBack(true);
            }

            if (EsProxy.get().getDradeLorVersionCode() <= 2.952) {
                killAllAppProcessesDelayed(context);
            }
        } catch (Exception e) {
            L.logW("exit", e);
        }
    }

    private void killAllAppProcessesDelayed(Context context) {
        // Runs 200 ms later on the main thread, after exitApp has returned.
        ThreadUtils.runOnUiThreadDelayed(()-> {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return;
            }
            String pkg = context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) {
                return;
            }
            // 结束本应用的所有进程：
            // The current process goes last, as killing it ends this loop.
            int myPid = android.os.Process.myPid();
            // Boolean.compare orders false before true, so every other process sorts ahead of the
            // entry whose pid equals myPid; the sort reorders the returned list in place.
            Collections.sort(processes, (o1, o2) -> Boolean.compare(o1.pid == myPid, o2.pid == myPid));
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches by name prefix, so the main process and named sub-processes such as
                // "pkg:remote" are all killed.
                if (info.processName.startsWith(pkg)) {
                    L.logD("EnvModule kill process: " + info.processName);
                    android.os.Process.killProcess(info.pid);
                }
            }
        }, 200);
    }

    public void setDlnaVersionTag(String tag, EsPromise promise) {
        L.logD("setDlnaVersionTag " + tag);
        // A null or empty tag is refused without touching storage.
        if (TextUtils.isEmpty(tag)) {
            PromiseHolder.create(promise).message("tag is empty").sendFailed();
            return;
        }

        MMKV kv = MMKV.mmkvWithID("xy_app", MMKV.MULTI_PROCESS_MODE);
        // The reply carries MMKV's encode result, so a failed write still arrives as a success,
        // with false as its data.
        boolean result = kv.encode("dlna_ver_tag", tag);
        PromiseHolder.create(promise).singleData(result).sendSuccess();
    }

    public void getDlnaVersionTag(EsPromise promise) {
        MMKV kv = MMKV.mmkvWithID("xy_app", MMKV.MULTI_PROCESS_MODE);
        // If the tag was never set, the reply is "yiran".
        String result = kv.decodeString("dlna_ver_tag", "yiran");
        L.logD("getDlnaVersionTag " + result);
        PromiseHolder.create(promise).singleData(result).sendSuccess();
    }

    public void setDlnaCastConfig(String provider, EsPromise promise) {
        PromiseHolder holder = PromiseHolder.create(promise);
        if (TextUtils.isEmpty(provider)) {
            holder.message("provider is required").sendFailed();
            return;
        }
        MMKV kv = MMKV.mmkvWithID("xy_app", MMKV.MULTI_PROCESS_MODE);
        // Writes the key that getCastConfig reads back as "dlna"; unlike setDlnaVersionTag, the
        // encode result is not included in the reply.
        kv.encode("cast_dlna_provider", provider);
        L.logD("setDlnaCastConfig provider=" + provider);
        holder.sendSuccess();
    }

    public void setAirplayCastConfig(String provider, EsPromise promise) {
        PromiseHolder holder = PromiseHolder.create(promise);
        if (TextUtils.isEmpty(provider)) {
            holder.message("provider is required").sendFailed();
            return;
        }
        MMKV kv = MMKV.mmkvWithID("xy_app", MMKV.MULTI_PROCESS_MODE);
        // Writes the key that getCastConfig reads back as "airplay"; the reply does not depend on
        // the encode result.
        kv.encode("cast_airplay_provider", provider);
        L.logD("setAirplayCastConfig provider=" + provider);
        holder.sendSuccess();
    }

    public void getCastConfig(EsPromise promise) {
        MMKV kv = MMKV.mmkvWithID("xy_app", MMKV.MULTI_PROCESS_MODE);
        // Each provider that is unset falls back to its own default, so a fresh store replies with
        // the string {"dlna":"huan","airplay":"yiran"}.
        String dlna = kv.decodeString("cast_dlna_provider", "huan");
        String airplay = kv.decodeString("cast_airplay_provider", "yiran");
        L.logD("getCastConfig dlna=" + dlna + ", airplay=" + airplay);
        try {
            JSONObject result = new JSONObject();
            result.put("dlna", dlna);
            result.put("airplay", airplay);
            PromiseHolder.create(promise).singleData(result.toString()).sendSuccess();
        } catch (JSONException e) {
            PromiseHolder.create(promise).message(String.valueOf(e.getMessage())).sendFailed();
        }
    }

    @Override
    public void destroy() {

    }
}
