/*
 * Fakes the media store's Downloads collection for Robolectric tests: install registers an
 * instance under the media authority, so the app's inserts, lookups by display name and writes
 * land here. insert records a display name and returns a URI whose id is that name's position in
 * names. openFile turns the id back into a file of the same name under dir, and read lets a test
 * fetch the written text afterwards. An entry must be inserted before it can be opened, since
 * openFile looks the id up in names.
 */
package ru.minotra.port;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** The media store's Downloads for tests: each entry a file in a temporary folder, found by its display name. */
public class Downloads extends ContentProvider {
    /**
     * Every entry's file lives directly in this folder under its display name.
     */
    private final File dir;
    /**
     * The position in this list is the entry's id, so entries are never removed or reordered.
     */
    private final List<String> names = new ArrayList<>();

    private Downloads(File dir) { this.dir = dir; }

    /** Serves the media authority from a new temporary folder. */
    public static Downloads install() throws IOException {
        Downloads d = new Downloads(Files.createTempDirectory("downloads").toFile());
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // The provider needs its context and authority attached before the resolver hands it out.
        d.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", d);
        return d;
    }

    /** Gives the phone a shared storage volume, so that Mods.dir finds the app's Android/media folder. */
    public static void phoneStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** The text of the entry of that name. */
    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id"});
        // Only the first selection argument is compared and the selection text itself is ignored;
        // with a duplicate name the first entry's id wins.
        int i = names.indexOf(args[0]);
        // A name never inserted yields an empty cursor, which the caller can take as "not there
        // yet".
        if (i >= 0) c.addRow(new Object[]{(long) i});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.add(values.getAsString("_display_name"));
        // Ids count from zero: the first insert gets id 0 and the second gets id 1.
        return ContentUris.withAppendedId(uri, names.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id that was never handed out makes names.get throw rather than open some other file.
        File f = new File(dir, names.get((int) ContentUris.parseId(uri)));
        // MODE_CREATE is added to the caller's mode so that a write to a fresh entry creates its
        // file.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override public String getType(Uri uri) { return "text/plain"; }
    /**
     * Nothing is ever deleted or updated, and each call reports zero rows touched.
     */
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
