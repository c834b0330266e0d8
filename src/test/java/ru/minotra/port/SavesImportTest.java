/*
 * Covers the saves import from a picked folder tree. Tree is a small documents provider whose
 * document ids are paths relative to a temporary base folder. Registered under saves.picked, it
 * lets the real picker flow browse files on disk. The test places profile_2 under remote and picks
 * remote. It then checks the confirmation text, the import report and the copied save file, all
 * through dialogs found by waitFor. waitFor is shared with the mods import test, because both
 * imports finish off the main thread.
 */
package ru.minotra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SavesImportTest {

    /** A picked folder tree for tests: document ids are paths below a temporary folder. */
    public static class Tree extends ContentProvider {
        /**
         * The provider is created from its class, so the test sets the base folder here before
         * registering it.
         */
        static File base;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File f = new File(base, DocumentsContract.getDocumentId(uri));
            // A URI ending in children lists a folder's entries. Any other URI describes the
            // document itself as a single row.
            File[] rows = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[]{f};
            MatrixCursor c = new MatrixCursor(projection);
            for (File row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // A document id is the path relative to base, so remote/profile_2 comes back
                    // as that string. Any column other than id and display name receives the MIME
                    // type.
                    values[i] = column.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? base.toPath().relativize(row.toPath()).toString()
                        : column.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? row.getName()
                        : row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/json";
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored and every file opens read-only.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The saves job: Import opens the folder picker, the profile found in the picked folder is copied into its slot. */
    @Test
    public void pickedProfileIsImportedIntoItsSlot() throws Exception {
        Tree.base = Files.createTempDirectory("picked").toFile();
        // The profile sits one level below the picked folder, so the import has to search inside
        // it.
        File profile = new File(Tree.base, "remote/profile_2");
        profile.mkdirs();
        Files.write(new File(profile, "persist.game.json").toPath(), "{\"roster\":1}".getBytes("UTF-8"));
        // Two files are written, yet the report below expects one file copied.
        Files.write(new File(profile, "steam_autocloud.vdf").toPath(), new byte[]{1});
        Robolectric.setupContentProvider(Tree.class, "saves.picked");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.manageSaves();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(DocumentsContract.buildTreeDocumentUri("saves.picked", "remote")));

        AlertDialog confirm = waitFor("Import the saves?");
        // The profile number plus one gives the slot, so profile_2 goes to slot 3.
        assertEquals("profile_2 → slot 3", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = waitFor("Saves imported");
        assertTrue(shadowOf(done).getMessage().toString().startsWith("✓ profile_2 → slot 3 (1 files)"));
        // The copy keeps the profile's folder name under the saves root.
        File slot = new File(Saves.root(activity), "profile_2");
        assertEquals("{\"roster\":1}", new String(Files.readAllBytes(new File(slot, "persist.game.json").toPath()), "UTF-8"));
    }

    /** Idles the main looper until the latest dialog has the title; the import tests share it. */
    static AlertDialog waitFor(String title) throws InterruptedException {
        // This allows up to 200 rounds of 50 ms, about ten seconds, before the test gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // contentEquals compares the title's text, since the shadow's title is a CharSequence
            // rather than a String.
            if (title.contentEquals(shadowOf(latest).getTitle())) return latest;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }
}
