package ru.minotra.port;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start job: MainActivity is created and resumed, the layer loads and the report is written. */
    @Test
    public void startWritesTheReport() throws Exception {
        Downloads downloads = Downloads.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = downloads.read(MainActivity.REPORT_NAME);
        System.out.print(text);
        assertTrue(text, text.startsWith("Darkest Dungeon port startup report\ndevice: "));
        assertTrue(text, text.contains("layer loaded"));
        assertTrue(text, !text.contains("DID NOT LOAD"));
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
    }
}
