/*
 * Stand-in for the host's media provider (the gallery, authority "media"), which Robolectric lacks.
 * An insert gets a new row whose file, target/gallery/RELATIVE_PATH/DISPLAY_NAME, the app then writes
 * through openFile. The start and the tests register it (ProgramRun.hostServices).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    /** Where the saved images lie. */
    public static final File FOLDER = new File("target/gallery");

    private final List<File> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = folder == null ? FOLDER : new File(FOLDER, folder);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        rows.add(new File(dir, name == null ? "image" + (rows.size() + 1) : name));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(rows.get((int) id - 1),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }
}
