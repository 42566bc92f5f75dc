package com.tencent.mmkv;

import com.sunrain.toolkit.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Replacement for MMKV (stubs/), whose native engine can't load on the JVM: each id's values
 * are kept in a properties file under the app's files/mmkv.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The mode is ignored in this stub, unlike MMKV, where MULTI_PROCESS_MODE lets processes share
     * an id's values. Here, each call rereads the id's properties file.
     */
    public static MMKV mmkvWithID(String id, int mode) {
        return new MMKV(new File(new File(Utils.getApp().getFilesDir(), "mmkv"), id));
    }

    public boolean encode(String key, String value) {
        values.setProperty(key, value);
        return save();
    }

    public String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public MMKV remove(String key) {
        values.remove(key);
        save();
        return this;
    }

    private boolean save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
