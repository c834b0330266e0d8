/*
 * Runs the game thread through a real first surface change, and checks the layout merge on its
 * own. The first test builds a mod named big in the phone's mods folder. It holds a layout with an
 * unknown key, a project file and a 400 by 300 PNG. It then reads back the report that the thread
 * writes through the Downloads fake. The second test calls LayoutMerge.merge directly with three
 * small layout texts and compares the exact output.
 */
package ru.minotra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameThreadTest {

    /** The game thread: the first surfaceChanged prepares the mods (layouts cut and merged), hands on the assets and image, and reaches probe. */
    @Test
    public void firstSurfaceChangeRunsTheGameThread() throws Exception {
        // Storage and the fake Downloads must exist before the activity starts, so that Mods.dir
        // resolves and the report has somewhere to go.
        Downloads.phoneStorage();
        Downloads downloads = Downloads.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File mod = new File(Mods.dir(activity), "big");
        new File(mod, "dungeons/crypts").mkdirs();
        new File(mod, "scripts/layout").mkdirs();
        try (OutputStream out = new FileOutputStream(new File(mod, "scripts/layout/hud.layout.darkest"))) {
            // The .bogus key is the one the report must list as dropped, while the other keys
            // stay.
            out.write("widget:\n\t.id \"hud\"\n\t.pos 0 0\n\t.size 1920 1080\n\t.visible false\n\t.bogus 1\n".getBytes("UTF-8"));
        }
        try (OutputStream out = new FileOutputStream(new File(mod, "project.xml"))) {
            out.write("<project><Title>Big</Title></project>".getBytes("UTF-8"));
        }
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(mod, "dungeons/crypts/wall.png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Index 0 of the root layout is the game's own surface.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        // Clearing the static worker field lets this run's surfaceChanged store its own thread,
        // which the test then reads back and joins for up to a minute.
        worker.set(null, null);
        activity.surfaceChanged(surface.getHolder(), 0, 1280, 720);
        ((Thread) worker.get(null)).join(60000);

        String text = downloads.read(MainActivity.REPORT_NAME);
        // The three stages must appear back to back in this order. The image line reads 0 MB in
        // this run.
        assertTrue(text, text.contains("stage: resources taken from the APK\nstage: image read, 0 MB\nstage: the game finished by itself"));
        assertTrue(text, text.contains("; textures re-encoded as ASTC: 1"));
        assertTrue(text, text.contains("keys the iOS engine does not know dropped (1 files): widget.bogus"));
        assertTrue(text, text.contains("the mod's layouts merged with the phone's: scripts/layout/hud.layout.darkest;"));
        // The re-encoded texture is written beside the PNG with a .pvr extension.
        assertTrue(new File(mod, "dungeons/crypts/wall.pvr").isFile());
    }

    /** The layout merge keeps a block the phone lacks whole and writes the mod's leading keys first. */
    @Test
    public void layoutMergeKeepsTheBlockAndTheLeadingKeys() {
        String phone = "widget:\n\t.id \"hud\"\n\t.pos 0 0\n";
        String pc = phone + "icon:\n\t.id \"map\"\n\t.size 64 64\n\t.visible true\n";
        // The mod opens with a key before any block and turns the icon's visible to false.
        String mod = "\t.scale 2\n" + pc.replace("visible true", "visible false");
        // The two lists are passed empty, and the test does not check what they hold.
        String merged = LayoutMerge.merge(phone, pc, mod, new ArrayList<>(), new ArrayList<>());
        // A blank line ends each block. The mod's leading key comes first, widget is kept as both
        // texts have it, and icon, which the phone lacks, is kept whole with the mod's value.
        assertEquals("\t.scale 2\n\nwidget:\n\t.id \"hud\"\n\t.pos 0 0\n\n"
                + "icon:\n\t.id \"map\"\n\t.size 64 64\n\t.visible false\n\n", merged);
    }
}
