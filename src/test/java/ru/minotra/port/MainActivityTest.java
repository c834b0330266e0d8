/*
 * Checks what MainActivity's start does to files: it writes a startup report through the Downloads
 * fake, and it rotates logs in the app's external files folder. The rotation test sizes the files
 * so that exactly one old log has to go.
 */
package ru.minotra.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start job: MainActivity is created and resumed, the layer loads and the report is written. */
    @Test
    public void startWritesTheReport() throws Exception {
        // The fake must be registered before setup so that the report written during start lands
        // in it.
        Downloads downloads = Downloads.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = downloads.read(MainActivity.REPORT_NAME);
        // Printing the report shows its full text in the test output even when the assertions
        // pass.
        System.out.print(text);
        assertTrue(text, text.startsWith("Darkest Dungeon port startup report\ndevice: "));
        assertTrue(text, text.contains("layer loaded"));
        assertTrue(text, !text.contains("DID NOT LOAD"));
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
    }

    /** The start keeps the last log under its stamped name and drops the oldest kept logs past the limit. */
    @Test
    public void startKeepsThePreviousLogAndDropsTheOldest() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        String[] names = {"dd-log_2020-01-01_00-00-00.txt", "dd-log_2021-01-01_00-00-00.txt", MainActivity.LOG_NAME};
        for (String name : names) {
            try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
                // Each file is two fifths of the limit, so the three together are six fifths and
                // over it. Dropping the oldest leaves four fifths, which fits.
                f.setLength(MainActivity.LOGS_KEPT_BYTES / 5 * 2);
            }
        }
        // The current log's modified time is what its stamped name is made from.
        new File(dir, names[2]).setLastModified(1700000000000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        String[] left = dir.list((d, name) -> name.startsWith("dd-log"));
        Arrays.sort(left);
        // The stamp is formatted in the JVM's default time zone, the same way the expected name is
        // built here.
        assertArrayEquals(new String[]{"dd-log_2021-01-01_00-00-00.txt",
                "dd-log_" + new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", java.util.Locale.US)
                        .format(new java.util.Date(1700000000000L)) + ".txt"}, left);
        // The live log name must be free after the start, since its contents moved under the
        // stamped name.
        assertFalse(new File(dir, MainActivity.LOG_NAME).exists());
    }
}
