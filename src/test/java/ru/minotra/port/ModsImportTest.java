/*
 * Walks the mods import end to end. The test builds a zip holding one top-level folder with a
 * project file and a string table. It then answers the overview dialog and hands the picker a file
 * URI to that zip. The import finishes off the main thread, so the test waits through
 * SavesImportTest.waitFor for the result dialog. The mod's folder name is kept when it is unpacked
 * into Mods.dir.
 */
package ru.minotra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModsImportTest {

    /** The mods job: the overview's Import opens the picker, the picked zip is unpacked into the mods folder and the result offers a restart. */
    @Test
    public void pickedZipIsImportedAndReported() throws Exception {
        // Storage must exist before the activity starts, or Mods.dir has no folder to unpack into.
        Downloads.phoneStorage();
        Downloads.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File zip = new File(Files.createTempDirectory("picked").toFile(), "cool.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Cool Mod/project.xml"));
            out.write("<project><Title>Cool</Title><Version>1.0</Version></project>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("Cool Mod/localization/cool.string_table.xml"));
            out.write("<root/>".getBytes("UTF-8"));
        }

        activity.importMods();
        shadowOf(Looper.getMainLooper()).idle();
        // The overview dialog's positive button is Import, which launches the document picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Delivering the result by hand stands in for the user picking the file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));

        AlertDialog result = SavesImportTest.waitFor("Mods added");
        String message = shadowOf(result).getMessage().toString();
        // The folder name inside the zip, not the zip's file name, names the mod in the report
        // line.
        assertTrue(message, message.startsWith("✓ Cool Mod — 100%: "));
        assertTrue(new File(Mods.dir(activity), "Cool Mod/project.xml").isFile());
        assertEquals("Restart", result.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
