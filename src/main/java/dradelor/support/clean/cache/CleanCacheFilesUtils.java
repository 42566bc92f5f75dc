/*
 * Adds up the bytes held by a fixed set of folders under the app's private data directory, which
 * is the parent of its files folder. Each folder is walked recursively by getDirSizeSafe. An
 * optional IgnoreRule cuts whole subtrees out of the count, and an error while walking counts that
 * subtree as zero rather than failing the total.
 */
package dradelor.support.clean.cache;

import android.content.Context;

import java.io.File;

public class CleanCacheFilesUtils {

    /**
     * Decides for each path whether that file or folder, and everything under it, is left out of
     * the size.
     */
    public interface IgnoreRule {
        boolean shouldIgnore(File file);
    }

    public static long getAppDataSize(Context context) {

        long total = 0L;

        // The parent of the files folder is the data directory; if it cannot be derived, the total
        // is zero.
        File dataDir = context.getFilesDir().getParentFile();
        if (dataDir == null) {
            return 0L;
        }

        // dex
        total += getDirSizeSafe(new File(dataDir, "app_dex"));

        // rpk
        total += getDirSizeSafe(
                new File(dataDir, "app_rpk"),
                file -> {
                    String path = file.getAbsolutePath();

                    // Matching on the absolute path prunes the libs folder and one named package
                    // folder under apps. Because the rule is checked before descending, their
                    // contents are never listed.
                    return path.contains(
                            File.separator + "app_rpk" + File.separator + "apps" + File.separator + "es.tv.huan.escast")
                            || path.contains(File.separator + "app_rpk" + File.separator + "libs");
                });

        // tbs
        total += getDirSizeSafe(new File(dataDir, "app_tbs"));

        // tbs_common_share
        total += getDirSizeSafe(new File(dataDir, "app_tbs_common_share"));

        // textures
        total += getDirSizeSafe(new File(dataDir, "app_textures"));

        // webview
        total += getDirSizeSafe(new File(dataDir, "app_webview"));

        // webview_:dradelor_process
        total += getDirSizeSafe(new File(dataDir, "app_webview_:dradelor_process"));

        // x5webview
        total += getDirSizeSafe(new File(dataDir, "app_x5webview"));

        // cache
        total += getDirSizeSafe(new File(dataDir, "cache"));

        // databases
        total += getDirSizeSafe(new File(dataDir, "databases"));

        // files
        total += getDirSizeSafe(new File(dataDir, "files"));

        // commonCache
        total += getDirSizeSafe(new File(dataDir, "filescommonCache"));

        // shared_prefs
        total += getDirSizeSafe(new File(dataDir, "shared_prefs"));


        return total;
    }

    /**
     * 安全计算目录大小（递归）
     */
    private static long getDirSizeSafe(File dir) {
        return getDirSizeSafe(dir, null);
    }

    /**
     * 安全计算目录大小（递归）
     */
    private static long getDirSizeSafe(File dir, IgnoreRule ignoreRule) {

        // A missing folder counts as zero, so getAppDataSize can name folders that may not exist.
        if (dir == null || !dir.exists()) {
            return 0L;
        }

        try {

            if (ignoreRule != null
                    && ignoreRule.shouldIgnore(dir)) {
                return 0L;
            }

            // A plain file ends the recursion with its byte length. Every child receives the same
            // rule.
            if (dir.isFile()) {
                return dir.length();
            }

            long size = 0L;

            File[] files = dir.listFiles();

            // listFiles returns null when a folder cannot be read, and such a folder counts as
            // empty.
            if (files != null) {

                for (File file : files) {

                    size += getDirSizeSafe(file, ignoreRule);
                }
            }

            return size;

        } catch (Throwable e) {
            // Each recursive call has its own catch, so a failure zeroes only that child and the
            // parent's loop keeps the sizes it has already summed.
            return 0L;
        }
    }
}
