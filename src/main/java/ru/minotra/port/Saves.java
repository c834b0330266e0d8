/*
 * Finds the game's local save folder, browses a folder the user picked through the Storage Access
 * Framework, and copies save profiles in both directions. Local saves sit under the app's external
 * files directory as profile_N folders, and a slot is taken when its persist.game.json file
 * exists. The picked tree is read as Node values: top wraps the granted root, children lists a
 * folder through a provider query, and findProfiles walks the tree collecting profile folders with
 * valid slot numbers. copyIn pulls one such folder into local storage file by file, each through a
 * temporary name, and copyOut pushes a local directory back into a picked tree. setAside, named
 * with stamp, moves an existing local slot into a replaced folder instead of deleting it.
 */
package ru.minotra.port;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The game's saves: profile_N folders, each with its persist.game.json.
 *  Copies them between the app's own storage and a folder picked through SAF. */
final class Saves {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private Saves() {}

    /**
     * slotOf accepts profile_0 through profile_8 only; a folder named profile_9 or profile_12
     * yields -1 and is never collected as a save.
     */
    static final int SLOTS = 9;

    /** saves/Darkest under the app's external files dir; null when that is not available. */
    static File root(Context ctx) {
        // getExternalFilesDir returns null when shared storage is not available, so callers must
        // check the result before building save paths on it.
        File d = ctx.getExternalFilesDir(null);
        return d == null ? null : new File(new File(d, "saves"), "Darkest");
    }

    /** Is there a save in this slot - by the game's own test: persist.game.json. */
    static boolean taken(File root, int slot) {
        // Only a regular file counts: a profile folder without persist.game.json, or with a
        // directory under that name, is an empty slot.
        return new File(new File(root, "profile_" + slot), "persist.game.json").isFile();
    }

    // ---- reading straight from the folder the user chose ----

    /** A folder or file as SAF sees it. */
    static final class Node {
        final Uri tree;      // the tree the picker granted; every id below is inside it
        final String id;     // document id of this folder or file
        final String name;
        final boolean dir;

        Node(Uri tree, String id, String name, boolean dir) {
            this.tree = tree;
            this.id = id;
            this.name = name;
            this.dir = dir;
        }

        /**
         * Builds the document URI through the granted tree, so the content resolver opens it under
         * the picker's tree permission.
         */
        Uri uri() {
            return DocumentsContract.buildDocumentUriUsingTree(tree, id);
        }
    }

    /** The folder the picker returned, wrapped as a node. */
    static Node top(Context ctx, Uri tree) {
        // A tree URI is not itself a document URI; getTreeDocumentId extracts the root folder's id
        // so children can list it like any other node.
        String id = DocumentsContract.getTreeDocumentId(tree);
        return new Node(tree, id, label(ctx, tree, id), true);
    }

    /** Display name of a document; its id when the name cannot be read. */
    private static String label(Context ctx, Uri tree, String docId) {
        // Any failure, a provider that throws or a cursor with no row, falls through to returning
        // the raw document id.
        try (Cursor c = ctx.getContentResolver().query(
                DocumentsContract.buildDocumentUriUsingTree(tree, docId),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable t) {}
        return docId;
    }

    /** Everything directly inside a folder. */
    static List<Node> children(Context ctx, Node dir) {
        List<Node> out = new ArrayList<>();
        // Unlike label, nothing is caught here: a provider error during the query propagates to
        // the caller.
        Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(dir.tree, dir.id);
        try (Cursor c = ctx.getContentResolver().query(u, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor gives an empty list; entries are flagged as folders only by the
            // directory MIME type, everything else counts as a file.
            while (c != null && c.moveToNext())
                out.add(new Node(dir.tree, c.getString(0), c.getString(1),
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))));
        }
        return out;
    }

    /** Is this a profile folder - it holds a persist.game.json file. */
    static boolean isProfile(Context ctx, Node dir) {
        // Costs one provider query; findProfiles calls it only on folders whose name already
        // parses as a valid slot.
        for (Node n : children(ctx, dir))
            if (!n.dir && "persist.game.json".equals(n.name)) return true;
        return false;
    }

    /** Walk down from here and collect the profile_N folders, at most depth levels down. */
    static void findProfiles(Context ctx, Node dir, int depth, List<Node> saves) {
        // A matching folder is collected and not descended into. Depth 0 still checks the node
        // itself, so depth 2 from the picked folder checks its children and grandchildren but
        // nothing below.
        if (slotOf(dir.name) >= 0 && isProfile(ctx, dir)) { saves.add(dir); return; }
        if (depth == 0) return;
        for (Node n : children(ctx, dir))
            if (n.dir) findProfiles(ctx, n, depth - 1, saves);
    }

    /** The slot of a profile_N folder name; -1 on any other name. */
    static int slotOf(String folder) {
        // substring(8) is the text after the eight-character prefix: profile_3 gives 3, profile_
        // gives an empty string that fails to parse, and profile_-1 parses but fails the range
        // test.
        if (folder == null || !folder.startsWith("profile_")) return -1;
        try {
            int n = Integer.parseInt(folder.substring(8));
            return n >= 0 && n < SLOTS ? n : -1;
        } catch (NumberFormatException e) { return -1; }
    }

    private static void pump(InputStream in, OutputStream out) throws Exception {
        // A 64 KiB buffer; the loop ends when read returns 0 or -1. Neither stream is closed here,
        // the callers' try blocks own them.
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /** Copy a profile folder out of the picked tree into an internal directory,
     *  skipping .vdf files. Returns the number of files copied. */
    static int copyIn(Context ctx, Node src, File dst) throws Exception {
        // Nested directories are created as needed; an existing directory is reused, and files
        // already there that the source lacks stay.
        if (!dst.isDirectory() && !dst.mkdirs())
            throw new java.io.IOException("cannot make " + dst);
        int n = 0;
        for (Node c : children(ctx, src)) {
            // Subfolders are copied recursively under their display names and their counts added;
            // the .vdf skip applies to files only.
            if (c.dir) { n += copyIn(ctx, c, new File(dst, c.name)); continue; }
            if (c.name.endsWith(".vdf")) continue;
            // write under another name, and swap - a copy that dies halfway is not a save
            File tmp = new File(dst, c.name + ".incoming");
            try (InputStream in = ctx.getContentResolver().openInputStream(c.uri());
                 FileOutputStream out = new FileOutputStream(tmp)) {
                // openInputStream can return null; the check sits inside the try so the temporary
                // output stream is still closed.
                if (in == null) throw new java.io.IOException("cannot read " + c.name);
                pump(in, out);
                // Forces the written bytes to storage before the rename, so a renamed file is
                // complete on disk.
                out.getFD().sync();
            }
            // A failed rename stops the whole copy with an exception; files already placed stay,
            // and the .incoming file is left in dst.
            if (!tmp.renameTo(new File(dst, c.name)))
                throw new java.io.IOException("cannot place " + c.name);
            n++;
        }
        return n;
    }

    /** Move the slot aside, under replaced/<stamp>/. Null when there was no save there. */
    static File setAside(File root, int slot, String stamp) throws Exception {
        File prof = new File(root, "profile_" + slot);
        // No local profile folder means nothing to keep, and the null return tells the caller the
        // slot was empty.
        if (!prof.exists()) return null;
        // With stamp S, root/profile_2 goes to root/replaced/S/profile_2.
        File dst = new File(new File(new File(root, "replaced"), stamp), "profile_" + slot);
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new java.io.IOException("cannot make " + parent);
        // A rename rather than a copy: the folder moves whole or the call fails with the save
        // still in place.
        if (!prof.renameTo(dst)) throw new java.io.IOException("cannot move " + prof + " aside");
        return dst;
    }

    /** The current time, for naming the folder saves are set aside in. */
    static String stamp() {
        // Locale.US keeps the digits plain ASCII on any device locale; the resolution is one
        // second, so two calls in the same second give the same name.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    private static String mimeOf(String name) {
        // Only the extension decides the type given to the provider; anything not ending in .json
        // is plain binary.
        return name.endsWith(".json") ? "application/json" : "application/octet-stream";
    }

    /** Write an internal directory out into the picked tree, creating folders beside
     *  the files and skipping .tmp files. Returns the number of files written. */
    static int copyOut(Context ctx, File src, Uri dstTree) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        // listFiles returns null when src is not a readable directory, which counts as zero files
        // written.
        File[] kids = src.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (File f : kids) {
            if (f.isDirectory()) {
                // Each local subdirectory becomes a new folder document, and its URI serves as the
                // parent when its contents are written recursively.
                Uri sub = DocumentsContract.createDocument(cr, dstTree,
                        DocumentsContract.Document.MIME_TYPE_DIR, f.getName());
                if (sub == null) throw new java.io.IOException("cannot make " + f.getName());
                n += copyOut(ctx, f, sub);
                continue;
            }
            // Only .tmp files are left out here; .vdf files, skipped by copyIn, are written if
            // present.
            if (f.getName().endsWith(".tmp")) continue;
            Uri doc = DocumentsContract.createDocument(cr, dstTree,
                    mimeOf(f.getName()), f.getName());
            if (doc == null) throw new java.io.IOException("cannot write " + f.getName());
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = cr.openOutputStream(doc, "w")) {
                if (out == null) throw new java.io.IOException("cannot write " + f.getName());
                pump(in, out);
            }
            n++;
        }
        return n;
    }
}
