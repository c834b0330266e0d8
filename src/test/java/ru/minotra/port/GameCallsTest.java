/*
 * Drives the calls the game makes into MainActivity's window and checks the views they change. The
 * test finds those views by their position among the children of the activity's root layout. Each
 * call hands its work to the main thread, so the test idles the main looper before it asserts
 * anything.
 */
package ru.minotra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    /** The game's calls into the window: keyboard on its field, a caption label, the screen kept on, a cutscene that cannot play ends. */
    @Test
    public void gameCallsReachTheWindow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test relies on the order of the root's children: index 1 is the video surface, index
        // 2 the text field and index 3 the caption label.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        activity.showKeyboard(true, "Reynauld");
        // The keyboard call only posts its work, so the field is filled only after the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = (EditText) root.getChildAt(2);
        assertEquals("Reynauld", field.getText().toString());
        assertTrue(field.hasFocus());

        // The caption arrives as UTF-8 bytes, and its 100 is the x position that the assertion
        // below reads back from the label.
        activity.labelShow(true, "Ruin has come".getBytes("UTF-8"), 100, 50, 0, 0, 20, 0xFFFFFFFF, 1, 0, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = (TextView) root.getChildAt(3);
        assertEquals("Ruin has come", label.getText().toString());
        assertEquals(100f, label.getX(), 0);
        assertEquals(View.VISIBLE, label.getVisibility());

        activity.keepScreenOn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        SurfaceView video = (SurfaceView) root.getChildAt(1);
        activity.videoPlay("no-such-cutscene.mp4", 0, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, video.getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface by itself, so the test fires the
        // callbacks. Playback of the missing file then fails, and the view is hidden again.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        assertEquals(View.GONE, video.getVisibility());
    }
}
