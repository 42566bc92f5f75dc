/*
 * Offers cache maintenance to the host through EsPromise callbacks: emptying a fixed list of
 * folders under the app's data directory, deleting one file or one folder's contents, reporting
 * total size through CleanCacheFilesUtils, listing versions found under app_rpk, and shutting down
 * the app's processes. init must run first, because every call reads the application context it
 * stores. Clearing and sizing run on a pool thread and resolve on the UI thread, while the other
 * calls run on the caller's thread. Deletion passes from clearAppDataInternal to deleteChildren to
 * deleteRecursively, and each step folds its failures into one boolean.
 */
package dradelor.support.clean.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sunrain.toolkit.utils.ThreadUtils;

import dradelor.sdk.core.internal.EsViewManager;
import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.args.EsArray;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.core.EsProxy;
import dradelor.sdk.support.module.IEsModule;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EsCleanCacheModule implements IEsModule {

    private static final String TAG = "EsCleanCache";
    private static final String RESTART_ACTION = "ES_RESTART_APP";

    private Context mContext;

    @Override
    public void init(Context context) {
        // Keeping the application context means the module holds no reference to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void destroy() {
    }


    public void esClearCache(final EsPromise promise) {
        // The deletion runs on a pool thread, and the promise is resolved back on the UI thread
        // with true only if every step succeeded.
        ThreadUtils.getSinglePool().execute(() -> {

            boolean success = clearAppDataInternal();

            ThreadUtils.runOnUiThread(() -> promise.resolve(success));
        });
    }


    public void esClearFile(final EsPromise promise, String path) {

        // Runs on the caller's thread. The result is false for a missing path or a directory, so
        // folders must go through esClearPath.
        boolean success = deleteSingleFile(path);

        promise.resolve(success);
    }


    public void esClearPath(final EsPromise promise, String dir) {

        File file = new File(dir);

        // Empties the folder but keeps it. The result is true when the folder does not exist.
        boolean success = deleteChildren(file, null);

        promise.resolve(success);
    }


    public void getCacheSize(final EsPromise promise) {
        // The walk runs off the calling thread and resolves a byte count on the UI thread.
        ThreadUtils.getSinglePool().execute(() -> {
            long size = CleanCacheFilesUtils.getAppDataSize(mContext);
            ThreadUtils.runOnUiThread(() -> promise.resolve(size));
        });
    }

    public void esKillProcess() {
        // This ends with every process of this package being killed.
        restartAppSafely(mContext);
    }


    public void getSoVersionInfo(EsPromise esPromise) {

        try {

            // Joining the File with a string uses its path, so this gives the app_rpk folder under
            // the data directory.
            String path = mContext.getFilesDir().getParentFile()
                    + File.separator + "app_rpk";

            String absolutePathSo = path + File.separator + "libs";

            EsArray esArray = new EsArray();

            File libsDir = new File(absolutePathSo);

            // Each subfolder of libs becomes one map in the result array.
            File[] files = libsDir.listFiles(File::isDirectory);

            if (files != null) {
                for (File file : files) { // video_player这一层
                    EsMap esMap = new EsMap();

                    File md5Dir = new File(file + File.separator + ".md5");
                    // The md5 value is the name of the first file found in that entry's .md5
                    // folder, in listing order.
                    File[] md5Files = md5Dir.listFiles(File::isFile);
                    if (md5Files != null && md5Files.length > 0)
                        for (File md5File : md5Files) {
                            String name = md5File.getName();
                            esMap.pushString("md5", name);
                            break;
                        }


                    File[] filesV = file.listFiles();
                    for (File fileV : filesV) {
                        if (fileV.getName().equals(".md5")) {
                            continue;
                        }
                        // Every entry other than .md5 is pushed under version, in listing order.
                        esMap.pushString("version", fileV.getName());
                    }

                    esMap.pushString("name", file.getName());

                    esArray.pushMap(esMap);

                }
            }

            Log.i("--==>", "so信息 is：" + esArray);

            esPromise.resolve(esArray);

        } catch (Exception e) {
            Log.e("--==>", "so信息获取失败 is：", e);
        }
    }

    /**
     * Builds one map per folder under app_rpk/plugins, with its name and, if present, a version.
     */
    public void getPluginVersionInfo(EsPromise esPromise) {

        try {
            String absolutePath = mContext.getFilesDir().getParentFile()
                    + File.separator + "app_rpk";

            String pluginsPath = absolutePath + File.separator + "plugins";

            EsArray esArray = new EsArray();

            File pluginsDir = new File(pluginsPath);

            File[] files = pluginsDir.listFiles(File::isDirectory);

            if (files != null) {
                for (File file : files) {
                    File[] filesV = file.listFiles(File::isDirectory);
                    EsMap esMap = new EsMap();
                    esMap.pushString("name",file.getName());

                    if (filesV != null) {
                        for (File fileV : filesV) {
                            // Only a whole-name match counts: v3 and v12 match, but V3 and v3a do
                            // not. The first match in listing order is used.
                            if (fileV.getName().matches("v\\d+")) {
                                esMap.pushString("version", fileV.getName());
                                break;
                            }
                        }
                    }
                    esArray.pushMap(esMap);
                }
            }

            Log.i("--==>", "插件信息 is：" + esArray);
            esPromise.resolve(esArray);

        } catch (Exception e) {
            Log.e("--==>", "插件信息获取失败 is：", e);
        }
    }


    /**
     * Tests a direct child's name; true keeps that child from being deleted.
     */
    private interface NameFilter {
        boolean skip(String name);
    }

    /**
     * 执行清理（底层实现）
     */
    private boolean clearAppDataInternal() {

        boolean success = true;
        String dataDir = getDataDir();

        try {
            // dex
            success &= deleteChildren(
                    new File(dataDir, "app_dex"),
                    null
            );

            // rpk
            success &= deleteChildren(
                    new File(dataDir, "app_rpk"),
                    null
            );
            // tbs
            success &= deleteChildren(
                    new File(dataDir, "app_tbs"),
                    null
            );

            // tbs_common_share
            success &= deleteChildren(
                    new File(dataDir, "app_tbs_common_share"),
                    null
            );

            // textures
            success &= deleteChildren(
                    new File(dataDir, "app_textures"),
                    null
            );

            // webview
            success &= deleteChildren(
                    new File(dataDir, "app_webview"),
                    null
            );

            // x5webview
            success &= deleteChildren(
                    new File(dataDir, "app_x5webview"),
                    null
            );
            // commonCache
            success &= deleteChildren(
                    new File(dataDir, "filescommonCache"),
                    null
            );

            // webview_:dradelor_process
            success &= deleteChildren(
                    new File(dataDir, "app_webview_:dradelor_process"),
                    null
            );
            //cache
            success &= deleteChildren(
                    mContext.getCacheDir(),
                    null
            );
            //databases
            for (String db : mContext.databaseList()) {
                // Databases whose names contain EvvivoStorage are kept. The result of
                // deleteDatabase does not change the returned flag.
                if (!db.contains("EvvivoStorage"))
                    mContext.deleteDatabase(db);
            }
            //shared_prefs
            File prefsDir = new File(mContext.getFilesDir().getParent(), "shared_prefs");
            // After the preferences folder, the files folder is emptied except for its direct
            // child es_files.
            success &= deleteChildren(prefsDir, null);

            //es_files
            success &= deleteChildren(
                    mContext.getFilesDir(),
                    "es_files"::equals
            );

        } catch (Exception e) {
            Log.e(TAG, "clearAppData error", e);
            success = false;
        }

        return success;
    }

    /**
     * 删除目录下内容（不删除目录本身）
     */
    private boolean deleteChildren(File dir, NameFilter filter) {

        // A missing or unreadable folder counts as already clean.
        if (dir == null || !dir.exists()) {
            return true;
        }

        boolean success = true;

        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }

        for (File file : files) {

            // The filter sees only direct children's names, so es_files is kept as a whole
            // subtree.
            if (filter != null && filter.skip(file.getName())) {
                Log.i(TAG, "skip delete: " + file.getAbsolutePath());
                continue;
            }

            // Failures from deleting one child do not stop the deletion of its siblings.
            success &= deleteRecursively(file);
        }

        return success;
    }

    /**
     * 递归删除
     */
    private boolean deleteRecursively(File file) {

        if (file.isDirectory()) {

            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    // The children's results are ignored, but if any child remains, the parent's
                    // delete fails and that failure is returned.
                    deleteRecursively(child);
                }
            }
        }

        return file.delete();
    }

    private boolean deleteSingleFile(String path) {

        File file = new File(path);

        // Returns false for a missing path or a directory, without touching anything.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        return file.delete();
    }


    private void restartAppSafely(Context context) {

        // The close step runs only when the host version code is above 2.952. The move-to-back and
        // the delayed kill run in every case.
        if (EsProxy.get().getDradeLorVersionCode() > 2.952) {
            Log.d(TAG, "DradeLorVersionCode is : " + EsProxy.get().getDradeLorVersionCode());
            closeEsApp(context);
        }
        try {

            // Sending the whole task to the back hides the UI before the processes are killed.
            if (EsProxy.get().getTopActivity() != null)
                EsProxy.get().getTopActivity().moveTaskToBack(true);

            Log.d(TAG, "DradeLorVersionCode is : " + EsProxy.get().getDradeLorVersionCode());

            // The kill is posted for later, so the calls above have all been issued before any
            // process dies.
            killAllAppProcessesDelayed(context);

        } catch (Exception e) {

            Log.e(TAG, "restartApp error", e);

        }
    }

    private void closeEsApp(Context context) {
        Log.i("--==>", "执行重启应用逻辑：关闭快应用，发送杀主进程的广播～");
        // Sends an ACTION_CLOSE_SERVICE broadcast to any receiver for it, then asks EsViewManager
        // to finish the view registered under that package name.
        Intent closeIntent = new Intent("ACTION_CLOSE_SERVICE");
        context.sendBroadcast(closeIntent);
        EsViewManager.get().finish("es.tv.huan.escast");
    }


        /**
         * =====================================================
         * 延迟杀所有相关进程
         * =====================================================
         */
        private void killAllAppProcessesDelayed(Context context) {

            // Runs on the UI thread after 200 ms.
            ThreadUtils.runOnUiThreadDelayed(() -> {

                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // If the service or the process list is missing, nothing is killed.
                if (am == null) {
                    return;
                }

                String pkg = context.getPackageName();

                List<ActivityManager.RunningAppProcessInfo> processes =
                        am.getRunningAppProcesses();

                if (processes == null) {
                    return;
                }

                // 子进程优先（进程名更长）
                Collections.sort(processes,
                        new Comparator<ActivityManager.RunningAppProcessInfo>() {

                            @Override
                            public int compare(
                                    ActivityManager.RunningAppProcessInfo o1,
                                    ActivityManager.RunningAppProcessInfo o2
                            ) {

                                // The longest name comes first: for pkg and pkg:web, compare
                                // returns 7 - 3 = 4, so pkg:web sorts ahead. The main process,
                                // named exactly pkg, comes last among the matching ones.
                                return o2.processName.length()
                                        - o1.processName.length();
                            }
                        });

                for (ActivityManager.RunningAppProcessInfo info : processes) {

                    // This matches the main process and any process whose name starts with the
                    // package name, such as a colon-suffixed child.
                    if (!info.processName.startsWith(pkg)) {
                        continue;
                    }

                    Log.i(TAG, "kill process: " + info.processName);
                    // killProcess is given each matching pid in the sorted order.
                    android.os.Process.killProcess(info.pid);
                }

            }, 200);
        }

        private void goHome(Context context) {

            // Launches the home screen. FLAG_ACTIVITY_NEW_TASK is required because the context is
            // not an activity.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    private String getDataDir() {
        // Returns the data directory path as a string, the parent of the files folder, from which
        // clearAppDataInternal builds most of its target folders.
        return mContext.getFilesDir().getParent();
    }


}
