/*
 * STAND-IN: the host's media provider (authority "media"), which MediaStore.Downloads writes
 * through from Android 10 on. Under Robolectric it keeps each inserted entry as a row in memory
 * and its bytes as a file in <files>/media; it inserts, opens for writing and reading, updates
 * IS_PENDING, deletes (row and file) and answers queries, so MainActivity's QDownloads.save runs
 * as it is.
 */
package site.meltato.vault.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE };

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    private File file(long id) {
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        return new File(dir, id + ".bin");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        if (rows.remove(id) == null) return 0;
        file(id).delete();
        return 1;
    }

    /** Every entry under the given URI's collection, or the one entry it names. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        String last = uri.getLastPathSegment();
        for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
            if (last != null && last.matches("\\d+") && Long.parseLong(last) != e.getKey()) continue;
            ContentValues v = e.getValue();
            c.addRow(new Object[] { e.getKey(), v.getAsString(COLUMNS[1]), v.getAsString(COLUMNS[2]),
                    v.getAsString(COLUMNS[3]), v.getAsInteger(COLUMNS[4]), file(e.getKey()).length() });
        }
        return c;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
