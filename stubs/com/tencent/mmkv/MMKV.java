// Stand-in for Tencent's MMKV key-value store: the served AAR's native libraries do not load on a
// desktop JVM. Same class, names and behaviour for the members the app calls, kept in one plain text
// file per store id under <files dir>/mmkv. No encryption is done: the crypt key is only recorded.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> OPEN = new HashMap<>();

    /** Opens the stores under the app's files dir; returns that folder. */
    public static String initialize(Context context) {
        return initialize(context, new File(context.getFilesDir(), "mmkv").getAbsolutePath());
    }

    public static synchronized String initialize(Context context, String root) {
        rootDir = root;
        OPEN.clear();
        new File(root).mkdirs();
        return root;
    }

    /**
     * The mode argument is dropped here, so MULTI_PROCESS_MODE gives none of the cross-process
     * locking that real MMKV sets up for it.
     */
    public static MMKV mmkvWithID(String id, int mode) {
        return mmkvWithID(id, mode, null);
    }

    public static synchronized MMKV mmkvWithID(String id, int mode, String cryptKey) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        MMKV kv = OPEN.get(id);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, id));
            OPEN.put(id, kv);
        }
        // The key is only remembered, and values stay in plain text, while real MMKV encrypts a
        // store opened with a crypt key.
        kv.cryptKey = cryptKey;
        return kv;
    }

    private final File file;
    private final Map<String, String> values = new LinkedHashMap<>();
    private String cryptKey;

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) values.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Only records the new key and returns true, whereas real MMKV re-encrypts the store's data
     * with it.
     */
    public boolean reKey(String key) {
        cryptKey = key;
        return true;
    }

    // --- encode / decode ---------------------------------------------------------------------

    public boolean encode(String key, boolean value) { return put(key, String.valueOf(value)); }
    public boolean encode(String key, int value) { return put(key, String.valueOf(value)); }
    public boolean encode(String key, long value) { return put(key, String.valueOf(value)); }
    public boolean encode(String key, float value) { return put(key, String.valueOf(value)); }
    public boolean encode(String key, double value) { return put(key, String.valueOf(value)); }

    public boolean encode(String key, String value) {
        return value == null ? removeKey(key) : put(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        if (value == null) return removeKey(key);
        StringBuilder sb = new StringBuilder();
        for (String s : value) sb.append(Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append(',');
        return put(key, sb.toString());
    }

    public boolean encode(String key, byte[] value) {
        return value == null ? removeKey(key) : put(key, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public boolean encode(String key, Parcelable value) {
        if (value == null) return removeKey(key);
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return put(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            parcel.recycle();
        }
    }

    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean def) { String v = get(key); return v == null ? def : Boolean.parseBoolean(v); }
    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int def) { String v = get(key); return v == null ? def : (int) Double.parseDouble(v); }
    public long decodeLong(String key) { return decodeLong(key, 0L); }
    public long decodeLong(String key, long def) { String v = get(key); return v == null ? def : (long) Double.parseDouble(v); }
    public float decodeFloat(String key, float def) { String v = get(key); return v == null ? def : Float.parseFloat(v); }
    public double decodeDouble(String key, double def) { String v = get(key); return v == null ? def : Double.parseDouble(v); }
    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String def) { String v = get(key); return v == null ? def : v; }

    public Set<String> decodeStringSet(String key) { return decodeStringSet(key, null); }

    public Set<String> decodeStringSet(String key, Set<String> def) {
        String v = get(key);
        if (v == null) return def;
        Set<String> out = new HashSet<>();
        for (String part : v.split(",")) {
            if (!part.isEmpty()) out.add(new String(Base64.decode(part, Base64.NO_WRAP), StandardCharsets.UTF_8));
        }
        return out;
    }

    public byte[] decodeBytes(String key) {
        String v = get(key);
        return v == null ? null : Base64.decode(v, Base64.NO_WRAP);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> type) {
        byte[] bytes = decodeBytes(key);
        if (bytes == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) type.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }

    public void removeValueForKey(String key) { removeKey(key); }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String k : keys) values.remove(k);
        save();
    }

    public synchronized String[] allKeys() { return values.keySet().toArray(new String[0]); }

    /** Every change is already written to the file and the map is its content: nothing to drop. */
    public void clearMemoryCache() { }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    // --- SharedPreferences and its Editor, as the real class offers them ----------------------

    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
    @Override public String getString(String key, String def) { return decodeString(key, def); }
    @Override public Set<String> getStringSet(String key, Set<String> def) { return decodeStringSet(key, def); }
    @Override public int getInt(String key, int def) { return decodeInt(key, def); }
    @Override public long getLong(String key, long def) { return decodeLong(key, def); }
    @Override public float getFloat(String key, float def) { return decodeFloat(key, def); }
    @Override public boolean getBoolean(String key, boolean def) { return decodeBool(key, def); }
    @Override public boolean contains(String key) { return containsKey(key); }
    @Override public Editor edit() { return this; }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not implement in MMKV");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not implement in MMKV");
    }

    @Override public Editor putString(String key, String value) { encode(key, value); return this; }
    @Override public Editor putStringSet(String key, Set<String> values) { encode(key, values); return this; }
    @Override public Editor putInt(String key, int value) { encode(key, value); return this; }
    @Override public Editor putLong(String key, long value) { encode(key, value); return this; }
    @Override public Editor putFloat(String key, float value) { encode(key, value); return this; }
    @Override public Editor putBoolean(String key, boolean value) { encode(key, value); return this; }
    @Override public Editor remove(String key) { removeKey(key); return this; }
    @Override public Editor clear() { clearAll(); return this; }
    /**
     * Every put already rewrote the file, so this returns true at once where real MMKV syncs its
     * data to disk; apply likewise does nothing.
     */
    @Override public boolean commit() { return true; }
    @Override public void apply() { }

    // --- storage ------------------------------------------------------------------------------

    private synchronized String get(String key) { return values.get(key); }

    private synchronized boolean put(String key, String value) {
        values.put(key, value);
        save();
        return true;
    }

    private synchronized boolean removeKey(String key) {
        values.remove(key);
        save();
        return true;
    }

    /**
     * Rewrites the whole store file on each change, while real MMKV appends to a memory-mapped
     * file.
     */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(escape(e.getKey())).append('\t').append(escape(e.getValue())).append('\n');
        }
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
