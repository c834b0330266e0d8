/*
 * Shrinks a mod's textures so they take less GPU memory, using a native ASTC encoder and an index
 * of the game's own texture paths. loadBase must run first, as convert does nothing while that
 * index is unloaded. convert first calls restore to bring back PNGs set aside earlier whose paths
 * the game also has, then walks the mod for .png files and sorts them: undecodable ones are
 * counted, kept ones that are not PNG inside are re-saved as PNG, and large ones at the mod's own
 * paths are queued. Each queued picture is decoded, encoded, wrapped by pvr into a zipped
 * container with a .dsc text file, and only then moved aside by moveAside. Counts go to
 * ModCheck.current() and to the notes list, and the shared progress listener is told before each
 * picture and at the end.
 */
package ru.minotra.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Convert a mod's large PNG textures to ASTC 6x6, scaled by 0.65, in a zipped pvr
 *  with a .dsc beside it. PNGs at paths the game itself has, interface directories,
 *  icons and portraits stay PNG.
 *
 *  The original is set aside under .port-original/, never deleted. */
final class Textures {

    private Textures() {}

    /**
     * Compared with the longer side: 300x200 can be converted, 256x256 cannot.
     */
    static final int SMALL = 256;   // textures no larger than this on either side stay PNG

    /** Scale applied to width and height when re-encoding. */
    static final float SCALE = 0.65f;
    /** Where the work is right now: which mod, how many done, how many in all. */
    static volatile Progress progress;

    /**
     * Called on the converting thread with done counting pictures started before this one; a final
     * call passes done equal to total.
     */
    interface Progress { void at(String mod, int done, int total); }

    // ---- the encoder, in libddastc ---------------------------------------------------

    private static int loaded;   // 0 untried, 1 yes, -1 no

    /** True once the native encoder is loaded. */
    static synchronized boolean ready() {
        // Tried once per process: a failed load is remembered as -1, so later calls return false
        // without retrying, and synchronized keeps two threads from loading at once.
        if (loaded == 0) {
            try { System.loadLibrary("ddastc"); loaded = 1; }
            catch (Throwable t) {
                Log.i("dd", "mods: the texture encoder did not load - " + t);
                loaded = -1;
            }
        }
        return loaded == 1;
    }

    /** Encode w*h RGBA8 pixels as ASTC at dstW*dstH; null when it did not work. */
    static native byte[] astcEncode(ByteBuffer pixels, int w, int h, int dstW, int dstH,
                                    int threads);

    // ---- which names the game already carries -------------------------------------

    /** Every relative path of a .png the game itself carries, from the assets. */
    private static Set<String> g_basePng;

    /** Read the game's own index of textures from base_png.txt. Without it no picture
     *  is converted. */
    static synchronized void loadBase(Context ctx) {
        // A successful load is kept for good; after a failed open the set stays null, so a later
        // call tries again.
        if (g_basePng != null) return;
        Set<String> all = new HashSet<>();
        try (InputStream in = ctx.getAssets().open("base_png.txt")) {
            // One path per line; trim also drops a trailing carriage return, and blank lines are
            // skipped.
            for (String l : new String(Mods.readAll(in), StandardCharsets.UTF_8).split("\n"))
                if (!l.trim().isEmpty()) all.add(l.trim());
        } catch (IOException e) {
            Log.i("dd", "mods: no base_png.txt - no PNG is re-encoded (" + e + ")");
            return;                            // g_basePng stays null: convert() skips
        }
        // Published only once the whole file was read, so a read error never leaves a partial
        // index.
        g_basePng = all;
    }

    /** PNGs set aside earlier whose path the game also has: put them back as PNG,
     *  together with the .pvr and .dsc originals set aside beside them. */
    private static int restore(File root) {
        // Mirrors where moveAside puts files: for a mod folder mods/X the trash is
        // mods/.port-original/X.
        File trash = new File(new File(root.getParentFile(),
                ".port-original"), root.getName());
        if (!trash.isDirectory() || g_basePng == null) return 0;
        List<File> pngs = new ArrayList<>();
        collect(trash, pngs);
        int back = 0;
        for (File f : pngs) {
            // Paths are made relative to the trash and use forward slashes so they match index
            // entries such as heroes/a/b.png.
            String rel = trash.toPath().relativize(f.toPath()).toString()
                    .replace(File.separatorChar, '/');
            if (!g_basePng.contains(rel))
                continue;
            File dst = new File(root, rel);
            // A PNG already back in the mod is left alone, and its set-aside copy stays in the
            // trash.
            if (dst.exists()) continue;
            String stem = rel.substring(0, rel.length() - 4);
            // Current .pvr and .dsc files are deleted and the set-aside ones moved in; if a delete
            // fails, that extension is skipped and its original stays in the trash.
            for (String ext : new String[]{".pvr", ".dsc"}) {
                File r = new File(root, stem + ext);
                if (r.exists() && !r.delete()) continue;
                File s = new File(trash, stem + ext);
                if (s.isFile()) s.renameTo(r);
            }
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // Only successful PNG moves are counted in the result and the log.
            if (f.renameTo(dst)) back++;
        }
        if (back > 0)
            Log.i("dd", "mods: " + root.getName() + ": " + back
                    + " PNGs the game also has put back as PNG");
        return back;
    }

    /** Directories whose pictures always stay PNG. */
    private static final String[] KEEP_DIRS = {
            "panels/", "overlays/", "shared/", "activity_log/", "cursors/", "fonts/"};

    private static boolean keepAsPng(String rel) {
        // Lower-cased first, so Panels/ or Hero_ICON.png match too; heroes/x/x_portrait_roster.png
        // stays PNG by its file name.
        String r = rel.toLowerCase(Locale.ROOT);
        for (String d : KEEP_DIRS) if (r.startsWith(d)) return true;
        // icons and portraits stay PNG as well, by file name
        String base = r.substring(r.lastIndexOf('/') + 1);
        return base.contains("icon") || base.contains("portrait");
    }

    /** Does the file start with the PNG signature; false on any read error. */
    private static boolean isPng(File f) {
        byte[] sig = new byte[8];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(sig) != 8) return false;
        } catch (IOException e) { return false; }
        // Eight bytes are read but only the first four are compared; a file shorter than eight
        // bytes, or a short first read, counts as not PNG.
        return (sig[0] & 0xff) == 0x89 && sig[1] == 'P' && sig[2] == 'N' && sig[3] == 'G';
    }

    private static void collect(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            // Directories whose names start with a dot are not entered; the .png test ignores
            // case.
            if (f.isDirectory()) { if (!f.getName().startsWith(".")) collect(f, out); }
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".png")) out.add(f);
        }
    }

    // ---- the container ---------------------------------------------------------------

    private static void le32(ByteArrayOutputStream o, int v) {
        // Little-endian; ByteArrayOutputStream.write(int) keeps only the low 8 bits of each
        // shifted value.
        o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24);
    }

    /** A 52-byte pvr header (tagged "PVR!") followed by the ASTC data,
     *  deflated into a zip with one entry. */
    private static byte[] pvr(String entryName, final byte[] astc, int w, int h) throws IOException {
        ByteArrayOutputStream d = new ByteArrayOutputStream(astc.length + 52);
        // Thirteen 32-bit little-endian words make the 52-byte header, the first holding that
        // length; height is written before width, and both are the scaled size.
        le32(d, 52); le32(d, h); le32(d, w); le32(d, 0); le32(d, 32793);
        le32(d, astc.length); le32(d, 4); le32(d, 0); le32(d, 0); le32(d, 0);
        le32(d, 1); le32(d, 0x21525650); le32(d, 1);
        d.write(astc, 0, astc.length);

        // The initial capacity only guesses the compressed size; the stream grows as needed.
        ByteArrayOutputStream z = new ByteArrayOutputStream(astc.length / 2 + 512);
        try (ZipOutputStream zip = new ZipOutputStream(z)) {
            zip.putNextEntry(new ZipEntry(entryName));
            // The single entry holds header and data together, deflated by the zip stream's
            // default method.
            d.writeTo(zip);
            zip.closeEntry();
        }
        // Read only after the zip stream is closed, so the finished archive is returned.
        return z.toByteArray();
    }

    /** Move a file, if it exists, to .port-original/<mod>/<rel> beside the mod. */
    private static void moveAside(File root, File src, String rel) throws IOException {
        // A missing source does nothing; an earlier copy at the same place in the trash is deleted
        // and replaced, so only the latest original is kept.
        if (src.exists()) {
            File dst = new File(new File(new File(root.getParentFile(),
                    ".port-original"), root.getName()), rel);
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("cannot make " + parent);
            if (dst.exists() && !dst.delete())
                throw new IOException("cannot replace " + dst);
            if (!src.renameTo(dst))
                throw new IOException("cannot move " + rel + " aside");
        }
    }

    /** Bring the mod's pictures to a form that holds in memory.
     *
     *  A failed picture stays a PNG and is counted, and the original is set aside
     *  only after its replacement is written. */
    static void convert(File root, List<String> notes) {
        if (g_basePng == null) return;           // no index loaded - nothing is converted

        // PNGs set aside earlier at paths the game also has go back first
        int back = restore(root);
        // Mods.t is given the Russian and the English wording of each message.
        if (back > 0)
            notes.add(Mods.t("возвращено PNG (у игры есть свой по тому же пути): ",
                             "PNGs put back (the game has its own at that path): ") + back);

        List<File> pngs = new ArrayList<>();
        collect(root, pngs);
        List<File> todo = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        BitmapFactory.Options probe = new BitmapFactory.Options();
        // Reads only width and height; the one Options object is reused, and a failed decode
        // leaves outWidth at -1, which the check below counts as not decodable.
        probe.inJustDecodeBounds = true;
        List<File> notPng = new ArrayList<>();   // not converted, and not PNG inside
        for (File f : pngs) {
            String rel = root.toPath().relativize(f.toPath()).toString()
                    .replace(File.separatorChar, '/');
            // The signature test is separate from decoding: a JPEG under a .png name decodes fine
            // but is not a PNG inside.
            boolean pngInside = isPng(f);
            BitmapFactory.decodeFile(f.getPath(), probe);
            // a file that does not decode at all is counted and skipped
            if (probe.outWidth <= 0) { ModCheck.current().texNotPng++; continue; }
            // a PNG at a path the game itself also has
            if (!keepAsPng(rel) && g_basePng.contains(rel)) ModCheck.current().texTwins++;
            // only large pictures at paths of the mod's own are re-encoded
            if (keepAsPng(rel) || g_basePng.contains(rel) || Math.max(probe.outWidth, probe.outHeight) <= SMALL) {
                // Kept files that are not PNG inside are queued for re-saving; queued large files
                // need no such step, since the encoder starts from whatever BitmapFactory decodes.
                if (!pngInside) notPng.add(f);
                continue;
            }
            // For example, a 1024x512 file at a path of the mod's own, outside the kept
            // directories and without icon or portrait in its name, is queued here.
            todo.add(f);
            sizes.add(new int[]{probe.outWidth, probe.outHeight});
        }

        // pictures named .png that are not PNG inside are written again as real PNG
        int fixed = 0;
        for (File f : notPng) {
            String rel = root.toPath().relativize(f.toPath()).toString()
                    .replace(File.separatorChar, '/');
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decoded unpremultiplied and at file size, so the re-saved PNG keeps the stored
                // colour values and dimensions.
                o.inPremultiplied = false;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                o.inScaled = false;
                Bitmap bm = BitmapFactory.decodeFile(f.getPath(), o);
                if (bm == null) throw new IOException("not decoded");
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The quality argument does not affect PNG, which is lossless.
                if (!bm.compress(Bitmap.CompressFormat.PNG, 100, png))
                    throw new IOException("not written as PNG");
                bm.recycle();
                // The new PNG is written beside the original first, which then goes to the trash
                // and leaves its path to it.
                File staged = new File(f.getPath() + ".new");
                Mods.writeFile(staged, png.toByteArray());
                moveAside(root, f, rel);
                if (!staged.renameTo(f)) throw new IOException("cannot move the new PNG in");
                fixed++;
                Log.i("dd", "mods: " + root.getName() + "/" + rel
                        + ": not a PNG inside - written again as one");
            } catch (Throwable t) {
                ModCheck.current().texNotPng++;
                Log.i("dd", "mods: " + root.getName() + "/" + rel + " (not a PNG) not rewritten: " + t);
            }
        }
        if (fixed > 0) {
            ModCheck.current().texRepaired += fixed;
            notes.add(Mods.t("картинок не в PNG под именем .png пересохранено в PNG: ",
                             "pictures not PNG under a .png name written again as PNG: ") + fixed);
        }

        // With nothing large to encode, the native library is never loaded.
        if (todo.isEmpty()) return;
        if (!ready()) {
            notes.add(Mods.t("ВНИМАНИЕ: текстуры не перекодированы - нет кодировщика",
                             "WARNING: textures not re-encoded - no encoder"));
            return;
        }

        // All cores go to the encoder for each picture; the pictures themselves are done one after
        // another.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        // full size, ARGB_8888, as the buffer handed to the encoder
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPremultiplied = false;                 // alpha kept as in the file
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inScaled = false;

        long t0 = System.nanoTime();
        long before = 0, after = 0;
        int done = 0, failed = 0;
        String firstErr = null;
        ByteBuffer buf = null;

        for (int i = 0; i < todo.size(); i++) {
            File f = todo.get(i);
            String rel = root.toPath().relativize(f.toPath()).toString()
                    .replace(File.separatorChar, '/');
            Progress p = progress;
            if (p != null) p.at(root.getName(), i, todo.size());
            try {
                Bitmap bm = BitmapFactory.decodeFile(f.getPath(), opts);
                if (bm == null) throw new IOException("not decoded");
                int w = bm.getWidth(), h = bm.getHeight();

                // The direct buffer is reused and grown only when a picture needs more than w*h*4
                // bytes, for example 16 MiB for 2048x2048; clear resets the position so the copy
                // starts at byte 0.
                if (buf == null || buf.capacity() < w * h * 4)
                    buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
                ((Buffer) buf).clear();
                bm.copyPixelsToBuffer(buf);
                bm.recycle();

                // For 1000x600 this gives about 650x390; each side is at least 1 pixel.
                int dw = Math.max(1, Math.round(w * SCALE));
                int dh = Math.max(1, Math.round(h * SCALE));
                // The encoder gets both the source and the target size and does the scaling
                // itself; a null result counts as a failure.
                byte[] zipped = astcEncode(buf, w, h, dw, dh, threads);
                if (zipped == null) throw new IOException("not encoded");

                String stem = rel.substring(0, rel.length() - 4);
                File pvr = new File(root, stem + ".pvr");
                File dsc = new File(root, stem + ".dsc");

                // a .pvr or .dsc already there is set aside first
                moveAside(root, pvr, stem + ".pvr");
                moveAside(root, dsc, stem + ".dsc");

                // The zip entry name is the stem with a /data/ prefix: heroes/a/b.png gives
                // /data/heroes/a/b.pvr.
                Mods.writeFile(pvr, pvr("/data/" + stem + ".pvr", zipped, dw, dh));
                // the .dsc: the source size, then the encoded size
                Mods.writeFile(dsc, ("  pixelWidth: " + w + "\n  pixelHeight: " + h
                        + "\n  pixelWidth: " + dw + "\n  pixelHeight: " + dh
                        + "\n").getBytes(StandardCharsets.US_ASCII));

                moveAside(root, f, rel);  // last: if this fails, both files are here

                // Counts the decoded source at 4 bytes a pixel, so 1000x600 adds 2,400,000.
                before += (long) w * h * 4;
                after += zipped.length - 16;   // the encoded data, less a 16-byte header
                done++;
            } catch (Throwable t) {
                // Each failure is logged, but only the first one's message goes into the notes;
                // the PNG itself stays in the mod.
                failed++;
                if (firstErr == null) firstErr = rel + ": " + t.getMessage();
                Log.i("dd", "mods: " + root.getName() + "/" + rel + " not re-encoded: " + t);
            }
        }
        // Reports the finished total, so the listener sees done equal to total even when the last
        // picture failed.
        Progress p = progress;
        if (p != null) p.at(root.getName(), todo.size(), todo.size());

        // Whole seconds, rounded down: a run under one second reports 0 s.
        long s = (System.nanoTime() - t0) / 1_000_000_000L;
        ModCheck mc = ModCheck.current();
        mc.texConverted += done; mc.texFailed += failed;
        // These totals add up across mods; the shift by 20 below turns bytes into whole MiB,
        // rounding down.
        mc.gpuBefore += before; mc.gpuAfter += after;
        Log.i("dd", "mods: " + root.getName() + ": " + done + " textures to ASTC 6x6 x"
                + SCALE + " in " + s + " s, GPU memory " + (before >> 20) + " -> "
                + (after >> 20) + " MB" + (failed > 0 ? ", " + failed + " failed" : ""));

        notes.add(Mods.t("текстур перекодировано в ASTC: ", "textures re-encoded as ASTC: ") + done
                + " (" + (before >> 20) + " -> " + (after >> 20)
                + Mods.t(" МБ видеопамяти", " MB of GPU memory") + ", " + s + Mods.t(" с)", " s)")
                + (failed > 0 ? Mods.t("; не вышло: ", "; failed: ")
                   + failed + " (" + firstErr + ")" : ""));
    }
}
