package ru.minotra.port;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installing community mods on the phone and preparing their folders for the engine.
 */
final class Mods {

    private Mods() {
    }

    /**
     * @return whether this phone shows the Russian wording
     */
    static boolean russian() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    /**
     * @param ru the Russian wording
     * @param en the English wording
     * @return {@code ru} on a Russian phone, {@code en} anywhere else
     */
    static String t(String ru, String en) {
        return russian() ? ru : en;
    }

    private static final String MADE = ".port-made";

    /** Told how far the unpack of an import has got, when set. */
    static volatile Counter unpackCounter;

    /** Folder names an import is writing right now; see {@link #prepareAll}. */
    private static final Set<String> WRITING =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Where the imported mods reside: {@code mods} in the app's external media directory,
     * with a {@code .nomedia} file beside it.
     *
     * @param context the caller's context
     * @return {@code mods} folder in external storage, or {@code null} when unavailable
     */
    static File dir(Context context) {
        File root = null;
        try {
            File[] dirs = context.getExternalMediaDirs();
            if (dirs != null && dirs.length > 0) {
                root = dirs[0];
            }
        } catch (Throwable ignored) {
        }
        if (root == null) {
            // The same folder, derived from the external files directory.
            File files = context.getExternalFilesDir(null);
            String suffix = "/Android/data/" + context.getPackageName() + "/files";
            if (files != null && files.getAbsolutePath().endsWith(suffix)) {
                String p = files.getAbsolutePath();
                root = new File(p.substring(0, p.length() - suffix.length())
                        + "/Android/media/" + context.getPackageName());
            }
        }
        if (root == null) {
            return null;
        }
        File mods = new File(root, "mods");
        mods.mkdirs();
        if (!mods.isDirectory()) {
            return null;
        }
        // Keeps media scanners out of the folder.
        File nomedia = new File(root, ".nomedia");
        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (IOException ignored) {
        }
        return mods;
    }

    /**
     * Prepare every mod in the folder, and remove what an interrupted import left behind.
     *
     * @param dir {@link #dir(Context)}
     * @return notes about what changed; empty when nothing did
     */
    static List<String> prepareAll(File dir) {
        List<String> report = new ArrayList<String>();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File mod : children) {
                String name = mod.getName();
                // Leftovers of an import: .incoming-*/.old-* folders no import is writing now.
                if (name.startsWith(".incoming-") || name.startsWith(".old-")) {
                    if (!WRITING.contains(name)) {
                        deleteTree(mod);
                        report.add(name + ": left over from an import, removed");
                    }
                    continue;
                }
                if (!mod.isDirectory() || name.startsWith(".")) {
                    continue;
                }
                List<String> notes = prepare(mod);
                if (!notes.isEmpty()) {
                    report.add(name + ": " + String.join("; ", notes));
                }
            }
        }
        return report;
    }

    /**
     * Prepare one mod folder for the engine, recording the outcome in {@link ModCheck}.
     *
     * @param mod the folder holding project.xml
     * @return human-readable notes about what was done; empty when nothing to do
     */
    static List<String> prepare(File mod) {
        ModCheck check = ModCheck.begin(mod.getName());
        try {
            List<String> notes = prepareChecked(mod);
            check.notes.addAll(notes);
            return notes;
        } finally {
            ModCheck.end();
        }
    }

    private static List<String> prepareChecked(File mod) {
        List<String> notes = new ArrayList<String>();
        if (!new File(mod, "project.xml").isFile()) {
            ModCheck.current().noProject = true;
        } else {
            checkProject(new File(mod, "project.xml"), notes);
        }

        File optionVd = new File(mod, "shared/options/options.value_definitions.json");
        if (optionVd.isFile()) {
            notes.add(t("свои значения опций мода не применяются (их место занял размер панели похода)",
                    "the mod's own option values are not used (the raid panel's size holds their place)"));
        }

        if (!new File(mod, "project.xml").isFile()) {
            notes.add(t("нет project.xml - игра не увидит это как мод", "no project.xml - the game will not see it as a mod"));
        }

        File modfiles = new File(mod, "modfiles.txt");
        if (modfiles.isFile()) {
            File modfilesPc = new File(mod, "modfiles.txt.pc");
            modfilesPc.delete();
            if (modfiles.renameTo(modfilesPc) || modfiles.delete()) {
                notes.add("modfiles.txt -> modfiles.txt.pc");
            }
        }

        File locDir = new File(mod, "localization");
        if (locDir.isDirectory()) {
            try {
                prepareLocalization(locDir, notes);
            } catch (Exception e) {
                notes.add(t("локализация не собрана: ", "localization not built: ") + e);
            }
        }

        try {
            prepareLayouts(mod, notes);
        } catch (Exception e) {
            notes.add(t("раскладки не проверены: ", "layouts not checked: ") + e);
        }

        try {
            mergeLayouts(mod, notes);
        } catch (Exception e) {
            notes.add(t("раскладки не слиты: ", "layouts not merged: ") + e);
        }

        try {
            fixStartingSave(mod, notes);
        } catch (Exception e) {
            notes.add(t("стартовый сейв не проверен: ", "starting save not checked: ") + e);
        }

        Textures.convert(mod, notes);

        // Sound banks the engine's FMOD will not load, and files naming the arena.
        int[] badBanks = {0};
        List<String> arena = new ArrayList<String>();
        scan(mod, mod, badBanks, arena);
        if (badBanks[0] > 0) {
            notes.add(t("ВНИМАНИЕ: ", "WARNING: ") + badBanks[0] + t(" звуковых банков FMOD новее iOS-движка - их звуки не будут играть",
                    " FMOD sound banks newer than the iOS engine - their sounds will not play"));
        }
        if (!arena.isEmpty()) {
            notes.add(t("ВНИМАНИЕ: ключи Butcher's Circus (арены нет в iOS-движке): ", "WARNING: Butcher's Circus keys (no arena in the iOS engine): ")
                    + String.join(", ", arena.subList(0, Math.min(3, arena.size()))));
        }
        return notes;
    }

    /**
     * Rewrites a UTF-16 project.xml as UTF-8, and sets aside one that does not start
     * with a tag (after a UTF-8 byte order mark and whitespace) or has no
     * {@code </project>}.
     *
     * @param xml   the mod's project.xml
     * @param notes where to leave an account
     */
    private static void checkProject(File xml, List<String> notes) {
        try {
            byte[] all = readAll(xml);
            String utf16 = null;
            if (all.length >= 2 && (all[0] & 0xFF) == 0xFF && (all[1] & 0xFF) == 0xFE) {
                utf16 = new String(all, 2, all.length - 2, StandardCharsets.UTF_16LE);
            } else if (all.length >= 2 && (all[0] & 0xFF) == 0xFE && (all[1] & 0xFF) == 0xFF) {
                utf16 = new String(all, 2, all.length - 2, StandardCharsets.UTF_16BE);
            }
            if (utf16 != null) {
                writeFile(xml, utf16.getBytes(StandardCharsets.UTF_8));
                notes.add(t("project.xml переписан из UTF-16 в UTF-8", "project.xml written again as UTF-8 (was UTF-16)"));
                all = readAll(xml);
            }
            int head = 0;
            if (all.length >= 3 && (all[0] & 0xFF) == 0xEF && (all[1] & 0xFF) == 0xBB && (all[2] & 0xFF) == 0xBF) {
                head = 3;
            }
            while (head < all.length && (all[head] == ' ' || all[head] == '\t' || all[head] == '\r' || all[head] == '\n')) {
                head++;
            }
            String text = new String(all, StandardCharsets.UTF_8);
            if (head < all.length && all[head] == '<' && text.toLowerCase(Locale.ROOT).contains("</project>")) {
                return;
            }
            // Set the unreadable file aside; the mod then counts as having no project.
            File broken = new File(xml.getParentFile(), "project.xml.broken");
            broken.delete();
            if (xml.renameTo(broken)) {
                ModCheck.current().noProject = true;
                notes.add(t("ВНИМАНИЕ: project.xml не читается движком (пустой, обрезан или не XML) - мод отключён, файл отложен как project.xml.broken",
                        "WARNING: project.xml the engine cannot read (empty, cut or not XML) - the mod is off, the file set aside as project.xml.broken"));
            }
        } catch (IOException e) {
            notes.add(t("project.xml не проверен: ", "project.xml not checked: ") + e);
        }
    }

    // --- layout/animation key check ------------------------------------------

    /** Block -&gt; keys the engine knows in a block of that name. */
    private static Map<String, Set<String>> g_keys;

    /** Key sets of the {@code *} rows, matched by the keys a block uses. */
    private static List<Set<String>> g_templates;

    /** Blocks whose key list is incomplete; they are not checked. */
    private static Set<String> g_partial;

    /**
     * Read the engine's keys-per-block list from the bundled assets. Without it the
     * check is off.
     *
     * @param context the caller's context
     */
    static synchronized void loadLayoutKeys(Context context) {
        if (g_keys != null) {
            return;
        }
        try (InputStream stream = context.getAssets().open("layout_keys.txt")) {
            loadLayoutKeys(stream);
        } catch (IOException e) {
            Log.i("dd", "mods: no layout_keys.txt - layouts are not checked (" + e + ")");
        }
    }

    /**
     * Parse the keys list out of a stream. A line {@code block.key} allows that key in
     * that block; a block starting with {@code *} is a template row; a line starting
     * with {@code !} names a block whose list is incomplete.
     *
     * @param stream the list, UTF-8
     * @throws IOException when the stream cannot be read
     */
    static synchronized void loadLayoutKeys(InputStream stream) throws IOException {
        Map<String, Set<String>> keys = new HashMap<String, Set<String>>();
        Map<String, Set<String>> templates = new TreeMap<String, Set<String>>();
        Set<String> partial = new HashSet<String>();
        for (String line : new String(readAll(stream), StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("!")) {
                partial.add(line.substring(1));
                continue;
            }
            int dot = line.indexOf('.');
            if (dot <= 0) {
                continue;
            }
            String block = line.substring(0, dot);
            String key = line.substring(dot + 1);
            Map<String, Set<String>> into =
                    block.startsWith("*") ? templates : keys;
            Set<String> set = into.get(block);
            if (set == null) {
                set = new HashSet<String>();
                into.put(block, set);
            }
            set.add(key);
        }
        g_keys = keys;
        g_templates = new ArrayList<Set<String>>(templates.values());
        g_partial = partial;
    }

    /**
     * The keys allowed in a block: its own list plus every template row sharing keys with
     * it - for a block without a list of its own, only rows holding at least half of its keys.
     *
     * @param block a block header from a mod's layout
     * @param keys  the keys that block uses
     * @return the allowed keys, or {@code null} when the block is not checked
     */
    private static Set<String> allowedKeys(String block, Set<String> keys) {
        if (block == null || g_partial.contains(block)) {
            return null;
        }
        Set<String> exact = g_keys.get(block);
        Set<String> merged = new HashSet<String>();
        if (exact != null) {
            merged.addAll(exact);
        }
        boolean templated = false;
        for (Set<String> template : g_templates) {
            int hits = 0;
            for (String key : keys) {
                if (template.contains(key)) {
                    hits++;
                }
            }
            if (hits > 0 && (exact != null || hits * 2 >= keys.size())) {
                merged.addAll(template);
                templated = true;
            }
        }
        if (exact == null && !templated) {
            return null;
        }
        return merged;
    }

    /**
     * Whether a file's keys are checked: layouts, animations and anything under
     * {@code scripts/layout/}.
     *
     * @param entry the file's path inside the mod
     * @return whether the file is checked
     */
    private static boolean judgedFile(String entry) {
        entry = entry.replace('\\', '/');
        return entry.endsWith(".layout.darkest") || entry.endsWith(".anim.darkest")
                || (entry.endsWith(".darkest") && entry.contains("scripts/layout/"));
    }

    /** A quoted string or a run of non-blank characters. */
    private static final Pattern TOKEN =
            Pattern.compile("\"[^\"]*\"|\\S+");

    /** A key: a name with a leading dot, not a number. */
    private static boolean isKey(String token) {
        return token.length() > 1 && token.charAt(0) == '.'
                && !Character.isDigit(token.charAt(1)) && token.charAt(1) != '-';
    }

    /** A block header: a name ending in a colon. */
    private static boolean isBlock(String token) {
        return token.endsWith(":") && !token.startsWith(".") && !token.startsWith("\"");
    }

    /**
     * Cut from a layout text every key its block does not allow, together with the values
     * after it up to the next key or block. Comments and whitespace stay.
     *
     * @param text    the layout text
     * @param dropped where the dropped {@code block.key} names are added
     * @return the text without them
     */
    static String dropUnknownKeys(String text, List<String> dropped) {
        String[] lines = text.split("\n", -1);
        // First pass: the keys each block uses.
        Map<String, Set<String>> used = new HashMap<String, Set<String>>();
        String block = null;
        for (String line : lines) {
            int comment = line.indexOf("//");
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                String token = m.group();
                if (isBlock(token)) {
                    block = token.substring(0, token.length() - 1);
                    continue;
                }
                if (isKey(token)) {
                    Set<String> keys = used.get(block);
                    if (keys == null) {
                        keys = new HashSet<String>();
                        used.put(block, keys);
                    }
                    keys.add(token.substring(1));
                }
            }
        }
        Map<String, Set<String>> allowed = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> item : used.entrySet()) {
            allowed.put(item.getKey(), allowedKeys(item.getKey(), item.getValue()));
        }
        // Second pass: cut the unknown keys and what follows them.
        StringBuilder out = new StringBuilder(text.length());
        String current = null;
        boolean dropping = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int comment = line.indexOf("//");
            String code = comment >= 0 ? line.substring(0, comment) : line;
            String tail = comment >= 0 ? line.substring(comment) : "";
            StringBuilder kept = new StringBuilder();
            Matcher m = TOKEN.matcher(code);
            int from = 0;
            while (m.find()) {
                String token = m.group();
                if (isBlock(token)) {
                    current = token.substring(0, token.length() - 1);
                    dropping = false;
                } else if (isKey(token)) {
                    Set<String> keys = allowed.get(current);
                    dropping = keys != null && !keys.contains(token.substring(1));
                    if (dropping) {
                        dropped.add(current + "." + token.substring(1));
                    }
                }
                if (dropping) {
                    kept.append(code, from, m.start());
                    from = m.end();
                }
            }
            out.append(kept.append(code.substring(from))).append(tail);
            if (i + 1 < lines.length) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Strip the keys the engine does not know from the mod's layouts, keeping the first
     * original of each changed file under {@code .port-original}.
     *
     * @param mod     the mod folder
     * @param notes   where to leave an account
     */
    private static void prepareLayouts(File mod, List<String> notes) throws IOException {
        if (g_keys == null) {
            return;
        }
        List<File> files = new ArrayList<File>();
        collect(mod, files);
        Set<String> dropped = new TreeSet<String>();
        int fixed = 0;
        for (File file : files) {
            String relative = mod.toPath().relativize(file.toPath()).toString();
            if (!judgedFile(relative)) {
                continue;
            }
            // Latin-1 round-trips every byte.
            String text = new String(readAll(file), StandardCharsets.ISO_8859_1);
            List<String> found = new ArrayList<String>();
            String kept = dropUnknownKeys(text, found);
            if (found.isEmpty()) {
                continue;
            }
            File backup = new File(new File(new File(mod.getParentFile(), ".port-original"),
                    mod.getName()), relative);
            if (!backup.isFile()) {
                File up = backup.getParentFile();
                if (up != null && !up.isDirectory() && !up.mkdirs()) {
                    throw new IOException("cannot make " + up);
                }
                writeFile(backup, text.getBytes(StandardCharsets.ISO_8859_1));
            }
            writeFile(file, kept.getBytes(StandardCharsets.ISO_8859_1));
            dropped.addAll(found);
            fixed++;
            Log.i("dd", "mods: " + mod.getName() + "/" + relative + ": dropped "
                    + String.join(", ", found));
            ModCheck.current().droppedKeys.addAll(found);
        }
        if (fixed > 0) {
            notes.add(t("убраны ключи, которых нет в iOS-движке (", "keys the iOS engine does not know dropped (")
                    + fixed + t(" файл.): ", " files): ") + String.join(", ",
                            new ArrayList<String>(dropped).subList(0, Math.min(6, dropped.size())))
                    + (dropped.size() > 6 ? " ..." : ""));
        }
    }

    /** Every regular file under {@code dir}. */
    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    // --- three-way layout merge ------------------------------------------------

    /** The platform folders a mod's layouts are merged into. */
    static final String[] PLATFORMS = {"ui", "iphone"};

    /** The game's layouts by path ({@code pc/}, {@code ui/}, {@code iphone/}). */
    private static Map<String, byte[]> g_base;

    /**
     * The game's layouts as bundled assets. Without them the merge is off.
     *
     * @param context the caller's context
     */
    static synchronized void loadMergeBase(Context context) {
        if (g_base != null) {
            return;
        }
        try (InputStream stream = context.getAssets().open("ui_merge_base.zip")) {
            loadMergeBase(stream);
        } catch (IOException e) {
            Log.i("dd", "mods: no ui_merge_base.zip - a mod's layouts the platform folder hides stay hidden (" + e + ")");
        }
    }

    static synchronized void loadMergeBase(InputStream stream) throws IOException {
        Map<String, byte[]> base = new HashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                base.put(entry.getName(), readAll(zip));
            }
        }
        g_base = base;
    }

    /**
     * Merge every mod layout that edits a {@code pc} file the game also ships for a platform
     * onto that platform's copy, leaving the result under {@code .port-ui/<platform>/<mod>/}.
     *
     * @param mod     the mod folder
     * @param notes   where to leave an account
     */
    private static void mergeLayouts(File mod, List<String> notes) throws IOException {
        if (g_base == null) {
            return;
        }
        File portUi = new File(mod.getParentFile(), ".port-ui");
        Set<String> merged = new TreeSet<String>();
        Set<String> conflicts = new TreeSet<String>();
        int files = 0;
        for (String side : PLATFORMS) {
            File out = new File(new File(portUi, side), mod.getName());
            deleteTree(out);
            String prefix = side + "/";
            for (Map.Entry<String, byte[]> item : g_base.entrySet()) {
                if (!item.getKey().startsWith(prefix)) {
                    continue;
                }
                String relative = item.getKey().substring(prefix.length());
                File edit = new File(mod, relative);
                byte[] pairBase = g_base.get("pc/" + relative);
                if (!edit.isFile() || pairBase == null) {
                    continue;
                }
                List<String> changes = new ArrayList<String>();
                List<String> fileConflicts = new ArrayList<String>();
                String result = LayoutMerge.merge(
                        new String(item.getValue(), StandardCharsets.ISO_8859_1),
                        new String(pairBase, StandardCharsets.ISO_8859_1),
                        new String(readAll(edit), StandardCharsets.ISO_8859_1),
                        changes, fileConflicts);
                if (result == null) {
                    continue;
                }
                File dest = new File(out, relative);
                File up = dest.getParentFile();
                if (up != null && !up.isDirectory() && !up.mkdirs()) {
                    throw new IOException("cannot make " + up);
                }
                writeFile(dest, result.getBytes(StandardCharsets.ISO_8859_1));
                files++;
                merged.add(relative);
                conflicts.addAll(fileConflicts);
                ModCheck.current().merged.add(relative);
                Log.i("dd", "mods: " + mod.getName() + ": " + side + "/" + relative
                        + " merged: " + String.join(", ", changes));
                for (String conflict : fileConflicts) {
                    Log.i("dd", "mods: " + mod.getName() + ": " + relative + " CONFLICT " + conflict);
                }
            }
        }
        ModCheck.current().conflicts = conflicts.size();
        if (files > 0) {
            notes.add(t("раскладки мода слиты с телефонными: ", "the mod's layouts merged with the phone's: ")
                    + String.join(", ", merged)
                    + (conflicts.isEmpty() ? "" : t("; конфликтов: ", "; conflicts: ") + conflicts.size()));
        }
    }

    // --- starting saves --------------------------------------------------------

    /** A quoted name followed by a negative number of 8 to 10 digits. */
    private static final Pattern NEGATIVE_HASH =
            Pattern.compile("(\"[A-Za-z_]+\"\\s*:\\s*)-(\\d{8,10})(?=\\s*[,}\\]\\r\\n])");

    /**
     * Rewrite the signed hashes in a mod's plain-JSON starting saves (those not starting
     * with 0x01) as unsigned 32-bit values, keeping the first original under
     * {@code .port-original}.
     *
     * @param mod     the mod folder
     * @param notes   where to leave an account
     */
    private static void fixStartingSave(File mod, List<String> notes) throws IOException {
        File saves = new File(mod, "scripts/starting_save");
        File[] children = saves.listFiles();
        if (children == null) {
            return;
        }
        int fixed = 0;
        for (File save : children) {
            if (!save.getName().toLowerCase(Locale.ROOT).endsWith(".json")) {
                continue;
            }
            String text = new String(readAll(save), StandardCharsets.ISO_8859_1);
            if (text.length() < 2 || text.charAt(0) == '\u0001') {
                continue;
            }
            Matcher m = NEGATIVE_HASH.matcher(text);
            StringBuffer out = new StringBuffer(text.length() + 64);
            int n = 0;
            while (m.find()) {
                long v = Long.parseLong(m.group(2));
                if (v < 0x1000000L || v > 0x80000000L) {
                    continue;
                }
                m.appendReplacement(out, Matcher.quoteReplacement(
                        m.group(1) + (0x100000000L - v)));
                n++;
            }
            if (n == 0) {
                continue;
            }
            m.appendTail(out);
            String source = "scripts/starting_save/" + save.getName();
            File backup = new File(new File(new File(mod.getParentFile(), ".port-original"),
                    mod.getName()), source);
            if (!backup.isFile()) {
                File up = backup.getParentFile();
                if (up != null && !up.isDirectory() && !up.mkdirs()) {
                    throw new IOException("cannot make " + up);
                }
                writeFile(backup, text.getBytes(StandardCharsets.ISO_8859_1));
            }
            writeFile(save, out.toString().getBytes(StandardCharsets.ISO_8859_1));
            fixed += n;
            ModCheck.current().saveHashes += n;
            Log.i("dd", "mods: " + mod.getName() + "/" + source + ": " + n + " hashes made unsigned");
        }
        if (fixed > 0) {
            notes.add(t("стартовый сейв: хешей переписано без знака: ", "starting save: hashes made unsigned: ") + fixed);
        }
    }

    // --- FMOD bank compatibility -----------------------------------------------

    /** The lowest bank version the engine's FMOD loads. */
    private static final int FMOD_BANK_VERSION = 44;

    /** The highest bank format value the engine's FMOD loads. */
    private static final int FMOD_BANK_FORMAT = 88;

    /**
     * Whether the bank's {@code "FMT "} chunk, found in its first 4 KB, names a version
     * and format the engine's FMOD loads.
     *
     * @param bank a bank file
     * @return whether it loads; {@code false} when it cannot be read or has no such chunk
     */
    static boolean bankLoads(File bank) {
        byte[] head = new byte[4096];
        int got;
        try (InputStream in = new FileInputStream(bank)) {
            got = in.read(head);
        } catch (IOException e) {
            return false;
        }
        for (int i = 12; i + 16 <= got; i++) {
            if (head[i] == 'F' && head[i + 1] == 'M' && head[i + 2] == 'T' && head[i + 3] == ' ') {
                ByteBuffer buf = ByteBuffer.wrap(head, i + 8, 8)
                        .order(ByteOrder.LITTLE_ENDIAN);
                int version = buf.getInt();
                int format = buf.getInt();
                return version >= FMOD_BANK_VERSION && format <= FMOD_BANK_FORMAT;
            }
        }
        return false;
    }

    /**
     * Walk a mod's folder for sound banks that will not load, files naming the arena, and
     * DLCs named that are not here, recording them in {@link ModCheck}.
     *
     * @param mod       the mod folder
     * @param current   the folder being walked
     * @param badBanks  one element: the number of banks that will not load
     * @param arena     where files naming the Butcher's Circus arena are added
     */
    private static void scan(File mod, File current, int[] badBanks, List<String> arena) {
        File[] children = current.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                scan(mod, file, badBanks, arena);
                continue;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".bank") && !bankLoads(file)) {
                badBanks[0]++;
                ModCheck.current().badBanks.add(mod.toPath().relativize(file.toPath()).toString());
            }
            if ((name.endsWith(".darkest") || name.endsWith(".json")) && file.length() < 4 * 1024 * 1024) {
                try {
                    String text = new String(readAll(file), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
                    if (text.contains("butchers_circus") || text.contains("arena_")) {
                        arena.add(mod.toPath().relativize(file.toPath()).toString());
                        ModCheck.current().arena.add(mod.toPath().relativize(file.toPath()).toString());
                    }
                    Matcher idm = DLC_NAMED.matcher(text);
                    while (idm.find()) {
                        if (!Arrays.asList(ModCheck.DLC_HERE).contains(idm.group(1))) {
                            ModCheck.current().missingDlc.add(idm.group(1));
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A DLC folder named in a mod's text: {@code dlc/<id>_<slug>}. */
    private static final Pattern DLC_NAMED =
            Pattern.compile("dlc/(\\d{5,8}_[a-z0-9_]+)");

    // --- localization ----------------------------------------------------------

    /** Languages the game ships. */
    static final String[] GAME_LANGUAGES = {
            "brazilian", "czech", "english", "french", "german", "italian",
            "koreana", "polish", "russian", "schinese", "spanish"};

    /**
     * The mod's id for its {@code .loc} names: letters, digits and dots of the folder name,
     * other runs turned into {@code _}.
     *
     * @param folder the mod's folder name
     * @return the id, {@code mod} when nothing is left
     */
    static String locId(String folder) {
        String id = folder.replaceAll("[^A-Za-z0-9.]+", "_").replaceAll("^[_.]+|[_.]+$", "");
        return id.isEmpty() ? "mod" : id;
    }

    private static final Pattern LANGUAGE =
            Pattern.compile("<language id=\"([^\"]+)\">(.*?)</language>", Pattern.DOTALL);
    private static final Pattern ENTRY =
            Pattern.compile("<entry id=\"([^\"]*)\"><!\\[CDATA\\[(.*?)\\]\\]></entry>", Pattern.DOTALL);
    private static final Pattern COLOUR_START =
            Pattern.compile("\\{colour_start\\|([^{}|]*)\\}");

    private static long u32(byte[] b, int off) {
        return (b[off] & 0xFFL) | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16) | ((b[off + 3] & 0xFFL) << 24);
    }

    private static int i32(byte[] b, int off) throws IOException {
        long offset = u32(b, off);
        if (offset > Integer.MAX_VALUE) {
            throw new IOException("bad offset at " + off);
        }
        return (int) offset;
    }

    /**
     * Read a {@code .loc2} file: three table offsets, then 512 hash buckets pointing at
     * 12-byte key records; a key record points at an 8-byte run (first entry, count) of
     * 12-byte entries (text offset, length with NUL).
     *
     * @param data the file's bytes
     * @return hash -&gt; texts without their NUL, in file order
     */
    static TreeMap<Long, List<byte[]>> readLoc2(byte[] data) throws IOException {
        int runTable = i32(data, 0);
        int entryTable = i32(data, 4);
        int textBase = i32(data, 8);
        TreeMap<Long, List<byte[]>> out = new TreeMap<Long, List<byte[]>>();
        for (int bucket = 0; bucket < 512; bucket++) {
            int slot = bucket * 8;
            int bucketBase = i32(data, slot + 12);
            int bucketCount = i32(data, slot + 16);
            for (int b = 0; b < bucketCount; b++) {
                int key = bucketBase + b * 12;
                long hash = u32(data, key);
                int run = runTable + i32(data, key + 4) * 8;
                int first = i32(data, run);
                int runCount = i32(data, run + 4);
                List<byte[]> values = new ArrayList<byte[]>();
                for (int i = 0; i < runCount; i++) {
                    int entry = entryTable + (first + i) * 12;
                    int off = textBase + i32(data, entry);
                    int length = i32(data, entry + 4);
                    values.add(Arrays.copyOfRange(data, off, off + Math.max(0, length - 1)));
                }
                out.put(hash, values);
            }
        }
        return out;
    }

    /**
     * Write a {@code .loc} file: a 4104-byte header (entry table and text offsets, then
     * 512 hash buckets), 12-byte key records, 12-byte entries, NUL-terminated texts.
     *
     * @param entries hash -&gt; values, in the order written
     * @return the file's bytes
     */
    static byte[] writeLoc(TreeMap<Long, List<byte[]>> entries) {
        List<List<Long>> buckets = new ArrayList<List<Long>>();
        for (int i = 0; i < 512; i++) {
            buckets.add(new ArrayList<Long>());
        }
        int nEntries = 0;
        int textBytes = 0;
        for (Map.Entry<Long, List<byte[]>> item : entries.entrySet()) {
            buckets.get((int) (item.getKey() >> 23 & 511)).add(item.getKey());
            nEntries += item.getValue().size();
            for (byte[] value : item.getValue()) {
                textBytes += value.length + 1;
            }
        }
        int header = 4104;
        int entryTable = header + entries.size() * 12;
        int textBase = entryTable + nEntries * 12;
        ByteBuffer data = ByteBuffer.allocate(textBase + textBytes).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(0, entryTable).putInt(4, textBase);
        int run = 0;
        int text = 0;
        for (int bucket = 0; bucket < 512; bucket++) {
            List<Long> keys = buckets.get(bucket);
            int slot = bucket * 8;
            data.putInt(slot + 8, header).putInt(slot + 12, keys.size());
            for (long hash : keys) {
                List<byte[]> values = entries.get(hash);
                data.putInt(header, (int) hash).putInt(header + 4, values.size()).putInt(header + 8, run);
                header += 12;
                for (byte[] value : values) {
                    int entry = entryTable + run * 12;
                    data.putInt(entry, text).putInt(entry + 4, value.length + 1).putInt(entry + 8, 0);
                    ((Buffer) data).position(textBase + text);
                    data.put(value).put((byte) 0);
                    text += value.length + 1;
                    run++;
                }
            }
        }
        return data.array();
    }

    /**
     * A base-53 hash over the bytes, kept to 32 bits.
     *
     * @param key the localization key's bytes
     * @return the hash
     */
    static long h53(byte[] key) {
        long hash = 0;
        for (byte b : key) {
            hash = (hash * 53 + (b & 0xFF)) & 0xFFFFFFFFL;
        }
        return hash;
    }

    /** A {@code {?name}} placeholder. */
    private static final Pattern NAMED_ARG =
            Pattern.compile("\\{\\?[A-Za-z0-9_]*\\}");

    /**
     * A string_table.xml text as {@code .loc} bytes: {@code {colour_start|name}} becomes
     * {@code <c>} and six letters of the name's hash, {@code {colour_end}} becomes
     * {@code </c>}, and {@code {?name}} placeholders are dropped.
     *
     * @param xml the string_table.xml value
     * @return the .loc value's UTF-8 bytes
     */
    static byte[] compileTokens(String xml) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Matcher m = COLOUR_START.matcher(xml);
        int at = 0;
        while (m.find()) {
            byte[] pre = plainTokens(xml.substring(at, m.start()));
            out.write(pre, 0, pre.length);
            long hash = h53(m.group(1).getBytes(StandardCharsets.UTF_8));
            out.write('<'); out.write('c'); out.write('>');
            for (int i = 0; i < 6; i++) {
                out.write((int) ((hash >> 6 * i & 63) + 65));
            }
            at = m.end();
        }
        byte[] tail = plainTokens(xml.substring(at));
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    private static byte[] plainTokens(String text) {
        text = text.replace("{colour_end}", "</c>");
        return NAMED_ARG.matcher(text)
                .replaceAll("").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Add every {@code <language>} block's entries of a string_table.xml, by key hash,
     * to the tables.
     *
     * @param xml    the string_table.xml text
     * @param tables language id -&gt; hash -&gt; texts
     */
    static void xmlTables(String xml, Map<String, TreeMap<Long, List<byte[]>>> tables) {
        Matcher language = LANGUAGE.matcher(xml);
        while (language.find()) {
            TreeMap<Long, List<byte[]>> table = tables.get(language.group(1));
            if (table == null) {
                table = new TreeMap<Long, List<byte[]>>();
                tables.put(language.group(1), table);
            }
            Matcher entry = ENTRY.matcher(language.group(2));
            while (entry.find()) {
                long hash = h53(entry.group(1).getBytes(StandardCharsets.UTF_8));
                List<byte[]> texts = table.get(hash);
                if (texts == null) {
                    texts = new ArrayList<byte[]>();
                    table.put(hash, texts);
                }
                texts.add(compileTokens(entry.group(2)));
            }
        }
    }

    /**
     * The language a name ends in: what follows its last underscore, lower-cased; a name
     * without an underscore is its own language.
     */
    static String languageOf(String name) {
        int cut = name.lastIndexOf('_');
        return (cut < 0 ? name : name.substring(cut + 1)).toLowerCase(Locale.ROOT);
    }

    /**
     * The {@code .loc} name for a language: {@code <id>_<language>.loc} for a plain
     * language name, else the name made safe.
     *
     * @param language the language or file name
     * @param id       the mod's id
     * @return the file's name
     */
    private static String outFor(String language, String id) {
        if (language.matches("[A-Za-z]+")) {
            return id + "_" + language + ".loc";
        }
        return language.replaceAll("[^A-Za-z0-9._]", "_") + ".loc";
    }

    /**
     * Bring a mod's localization folder to {@code <id>_<language>.loc} files: rename plain
     * {@code <language>.loc} files, build {@code .loc} files from {@code .loc2} files and
     * string_table.xml files, and give the game's other languages the English one. What was
     * built is recorded in {@link #MADE}.
     *
     * @param localization the mod's localization folder
     * @param notes        where to leave an account
     */
    private static void prepareLocalization(File localization, List<String> notes) throws IOException {
        File made = new File(localization, MADE);
        Map<String, String> madeOut = readMade(made);
        String id = locId(localization.getParentFile().getName());
        File[] existing = localization.listFiles();
        if (existing == null) {
            return;
        }
        Arrays.sort(existing);
        boolean dirty = false;
        // 1. plain <language>.loc files take the <id>_<language>.loc name.
        for (File file : existing) {
            String name = file.getName();
            if (!name.toLowerCase(Locale.ROOT).endsWith(".loc")) {
                continue;
            }
            String language = name.substring(0, name.length() - 4);
            if (!language.matches("[A-Za-z]+")) {
                continue;
            }
            if (madeOut.remove(name) != null) {
                // Built here earlier under the plain name.
                file.delete();
                dirty = true;
                continue;
            }
            File target = new File(localization, outFor(language, id));
            if (target.exists() || !file.renameTo(target)) {
                if (file.renameTo(new File(localization, name + ".replaced"))) {
                    notes.add(name + " -> " + name + ".replaced");
                }
                continue;
            }
            notes.add(name + " -> " + target.getName());
        }
        File[] langs = localization.listFiles();
        if (langs == null) {
            return;
        }
        Arrays.sort(langs);
        // 2. every .loc2 is built into a .loc.
        Set<String> builtNames = new HashSet<String>();
        Set<String> builtLanguages = new HashSet<String>();
        Map<String, String> outputOf = new TreeMap<String, String>();
        for (File file : langs) {
            String name = file.getName();
            if (!name.toLowerCase(Locale.ROOT).endsWith(".loc2")) {
                continue;
            }
            String lang = name.substring(0, name.length() - 5);
            String out = outFor(lang, id);
            builtNames.add(out);
            builtLanguages.add(languageOf(lang));
            outputOf.put(languageOf(lang), out);
            String sourceStamp = stamp(file);
            if (!wanted(localization, out, sourceStamp, madeOut)) {
                continue;
            }
            writeFile(new File(localization, out), writeLoc(readLoc2(readAll(file))));
            madeOut.put(out, sourceStamp);
            notes.add(name + " -> " + out);
            dirty = true;
        }
        // 3. the languages of every string_table.xml that no .loc2 covers.
        List<File> xmls = new ArrayList<File>();
        StringBuilder xmlStamp = new StringBuilder();
        for (File file : langs) {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".string_table.xml")) {
                xmls.add(file);
                xmlStamp.append(stamp(file)).append(',');
            }
        }
        if (!xmls.isEmpty()) {
            String xmlKey = "tokens2:" + xmlStamp;
            TreeMap<String, TreeMap<Long, List<byte[]>>> all =
                    new TreeMap<String, TreeMap<Long, List<byte[]>>>();
            for (File xml : xmls) {
                xmlTables(new String(readAll(xml), StandardCharsets.UTF_8), all);
            }
            int built = 0;
            for (Map.Entry<String, TreeMap<Long, List<byte[]>>> lang : all.entrySet()) {
                String out = outFor(lang.getKey(), id);
                if (builtNames.contains(out)) {
                    continue;
                }
                if (builtLanguages.contains(lang.getKey().toLowerCase(Locale.ROOT))) {
                    // A .loc2 has this language: an earlier xml build of it goes.
                    String previous = madeOut.get(out);
                    if (previous != null && !previous.startsWith("fallback:")) {
                        if (madeOut.remove(out) != null && new File(localization, out).delete()) {
                            notes.add(out + t(" убран: язык есть в .loc2", " removed: the language has a .loc2"));
                            dirty = true;
                        }
                    }
                    continue;
                }
                outputOf.put(lang.getKey().toLowerCase(Locale.ROOT), out);
                if (!wanted(localization, out, xmlKey, madeOut)) {
                    continue;
                }
                writeFile(new File(localization, out), writeLoc(lang.getValue()));
                madeOut.put(out, xmlKey);
                built++;
                dirty = true;
            }
            if (built > 0) {
                notes.add(built + t(" языков собрано из ", " languages built from ") + xmls.size() + " string_table.xml");
            }
        }
        // 4. the game's languages the mod has no text for get its English.
        if (fallbackLanguages(localization, id, outputOf, madeOut, notes)) {
            dirty = true;
        }
        if (dirty) {
            writeMade(made, madeOut);
        }
    }

    /**
     * Give every game language without a built file a copy of the mod's built English
     * {@code .loc}, and remove copies that are stale or whose language now has its own file.
     *
     * @param localization the mod's localization folder
     * @param id           the mod's locId
     * @param outputOf     built language -&gt; its {@code .loc} name
     * @param madeOut      the {@code .port-made} ledger (updated)
     * @param notes        where to leave an account
     * @return whether the ledger changed
     */
    private static boolean fallbackLanguages(File localization, String id,
            Map<String, String> outputOf, Map<String, String> madeOut,
            List<String> notes) throws IOException {
        String english = outputOf.get("english");
        File englishLoc = english == null ? null : new File(localization, english);
        String fallback = englishLoc != null && englishLoc.isFile()
                ? "fallback:" + stamp(englishLoc) : null;

        int built = 0;
        boolean dirty = false;
        for (String language : GAME_LANGUAGES) {
            if (outputOf.containsKey(language)) {
                continue;
            }
            String out = outFor(language, id);
            String own = madeOut.get(out);
            if (fallback == null) {
                // No English any more: earlier copies of it go.
                if (own != null && own.startsWith("fallback:") && new File(localization, out).delete()) {
                    madeOut.remove(out);
                    dirty = true;
                }
                continue;
            }
            // Never over a file that is not a copy of the English.
            if (own != null && !own.startsWith("fallback:")) {
                continue;
            }
            if (!wanted(localization, out, fallback, madeOut) && own != null) {
                continue;
            }
            if (own == null && new File(localization, out).exists()) {
                continue; // shipped by the mod itself
            }
            writeFile(new File(localization, out), readAll(englishLoc));
            madeOut.put(out, fallback);
            built++;
            dirty = true;
        }
        // A copy standing where a built language now has its own file goes.
        for (String language : outputOf.keySet()) {
            String out = outFor(language, id);
            String own = madeOut.get(out);
            if (own != null && own.startsWith("fallback:")
                    && !out.equals(outputOf.get(language)) && new File(localization, out).delete()) {
                madeOut.remove(out);
                dirty = true;
            }
        }
        if (built > 0) {
            notes.add(built + t(" языков без перевода — английский текст мода", " languages without a translation: the mod's English"));
        }
        return dirty;
    }

    /**
     * Whether a built file has to be written: it is missing, or the ledger records it
     * from another source.
     *
     * @param folder      the localization folder
     * @param created     the built file's name
     * @param sourceStamp the source's stamp (see {@link #stamp})
     * @param ledger      the ledger
     * @return whether to write it
     */
    private static boolean wanted(File folder, String created, String sourceStamp, Map<String, String> ledger) {
        if (!new File(folder, created).exists()) {
            return true;
        }
        String recorded = ledger.get(created);
        return recorded != null && !recorded.equals(sourceStamp);
    }

    /**
     * A file's size and modification time.
     *
     * @param file a source or built file
     */
    private static String stamp(File file) {
        return file.length() + ":" + file.lastModified();
    }

    /** The ledger: one {@code name<TAB>stamp} line per built file. */
    private static Map<String, String> readMade(File made) {
        Map<String, String> map = new TreeMap<String, String>();
        if (made.isFile()) {
            try {
                for (String line : new String(readAll(made), StandardCharsets.UTF_8).split("\n")) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        map.put(line.substring(0, tab), line.substring(tab + 1).trim());
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return map;
    }

    private static void writeMade(File made, Map<String, String> map) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> item : map.entrySet()) {
            out.append(item.getKey()).append('\t').append(item.getValue()).append('\n');
        }
        writeFile(made, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- import ----------------------------------------------------------------

    /** What one import did. */
    static final class Result {
        /** What was new or updated. */
        final List<String> added = new ArrayList<String>();
        /** The installed folder names. */
        final List<String> folders = new ArrayList<String>();
        /** Every note, prefixed with the folder it belongs to. */
        final List<String> notes = new ArrayList<String>();
        /** What went wrong; null on success. */
        String failure;
        /** The archive's name. */
        final String source;

        Result(String source) {
            this.source = source;
        }
    }

    /**
     * The mods a zip carries, read from its project.xml files before anything is installed;
     * a project inside another one goes with its parent.
     *
     * @param context the caller's context
     * @param source  the zip
     * @return the mods, by folder name, title and version
     */
    static List<ModInfo> zipMods(Context context, Uri source) throws IOException {
        String label = labelOf(context, source);
        Map<String, String> projects = new TreeMap<String, String>();
        try (ZipInputStream zip = new ZipInputStream(
                context.getContentResolver().openInputStream(source))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = clean(entry.getName());
                if (name == null || entry.isDirectory()) {
                    continue;
                }
                String base = name.substring(name.lastIndexOf('/') + 1);
                if (!base.equalsIgnoreCase("project.xml")) {
                    continue;
                }
                projects.put(name.substring(0, name.length() - base.length()),
                        new String(readAll(zip), StandardCharsets.UTF_8));
            }
        }
        List<ModInfo> infos = new ArrayList<ModInfo>();
        List<String> top = new ArrayList<String>();
        for (Map.Entry<String, String> project : projects.entrySet()) {
            boolean nested = false;
            for (String parent : top) {
                if (project.getKey().startsWith(parent)) {
                    nested = true;
                    break;
                }
            }
            if (nested) {
                continue;
            }
            top.add(project.getKey());
            String folder = project.getKey().isEmpty() ? stripZip(label)
                    : project.getKey().substring(0, project.getKey().length() - 1);
            folder = folderName(folder.substring(folder.lastIndexOf('/') + 1));
            infos.add(infoOf(folder, project.getValue()));
        }
        return infos;
    }

    /**
     * The installed mod a pending one would update: the one in its folder, or else one
     * with the same title.
     *
     * @param mods  the installed {@code mods} folder
     * @param found the pending mod
     * @return the installed mod, or {@code null}
     */
    static ModInfo sameInstalled(File mods, ModInfo found) {
        ModInfo direct = installed(mods, found.folder);
        if (direct != null) {
            return direct;
        }
        File[] children = mods.listFiles();
        if (children == null) {
            return null;
        }
        for (File folder : children) {
            if (!folder.isDirectory() || folder.getName().startsWith(".")) {
                continue;
            }
            ModInfo other = installed(mods, folder.getName());
            if (other != null && !other.title.isEmpty() && other.title.equalsIgnoreCase(found.title)) {
                return other;
            }
        }
        return null;
    }

    /**
     * The archive format by its signature, for archives the import does not take.
     *
     * @param context the caller's context
     * @param uri     the picked file
     * @return {@code "RAR"} or {@code "7z"}, else {@code null}
     */
    static String archiveKind(Context context, Uri uri) {
        byte[] head = new byte[6];
        int read = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                read = in.read(head);
            }
        } catch (IOException ignored) {
            return null;
        }
        if (read < 6) {
            return null;
        }
        if (head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') {
            return "RAR";
        }
        if (head[0] == '7' && head[1] == 'z'
                && (head[2] & 0xFF) == 0xBC && (head[3] & 0xFF) == 0xAF) {
            return "7z";
        }
        return null;
    }

    static final class ModInfo {
        final String folder;
        final String title;
        /** {@code major.minor}, empty when project.xml states neither. */
        final String version;

        ModInfo(String folder, String title, String version) {
            this.folder = folder;
            this.title = title;
            this.version = version;
        }
    }

    /**
     * A mod's title and version out of its {@code project.xml}.
     *
     * @param folder the install folder's name
     * @param xml    the {@code project.xml}
     * @return its folder, title (the folder when none) and version
     */
    static ModInfo infoOf(String folder, String xml) {
        String title = xmlTag(xml, "Title");
        String major = xmlTag(xml, "VersionMajor");
        String minor = xmlTag(xml, "VersionMinor");
        String version = major.isEmpty() && minor.isEmpty() ? ""
                : (major.isEmpty() ? "0" : major) + "." + (minor.isEmpty() ? "0" : minor);
        return new ModInfo(folder, title.isEmpty() ? folder : title, version);
    }

    /**
     * @param mods   the installed {@code mods} folder
     * @param folder the mod
     * @return what its project.xml says, or {@code null} when it has none
     */
    static ModInfo installed(File mods, String folder) {
        File project = new File(new File(mods, folder), "project.xml");
        if (!project.isFile()) {
            return null;
        }
        try {
            return infoOf(folder, new String(readAll(project), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ModInfo(folder, folder, "");
        }
    }

    private static String xmlTag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * The picked file's display name, or else the last segment of its path.
     *
     * @param context the caller's context
     * @param uri     the picked archive
     * @return the file's name, best effort
     */
    static String labelOf(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (Throwable ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "mod.zip" : last.substring(last.lastIndexOf('/') + 1);
    }

    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
            return;
        }
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * How many files and folders a tree holds, itself included.
     *
     * @param root the tree
     * @return the count; 0 when it does not exist
     */
    static int countFiles(File root) {
        if (!root.exists()) {
            return 0;
        }
        if (!root.isDirectory()) {
            return 1;
        }
        int n = 1;
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                n += countFiles(child);
            }
        }
        return n;
    }

    /**
     * The trees that belong to one mod: its folder under {@code mods}, its originals under
     * {@code .port-original}, and its merged layouts per platform under {@code .port-ui}.
     *
     * @param mods   the installed {@code mods} folder
     * @param folder the mod
     * @return those trees, the installed folder first
     */
    static List<File> modTrees(File mods, String folder) {
        List<File> trees = new ArrayList<File>();
        trees.add(new File(mods, folder));
        trees.add(new File(new File(mods, ".port-original"), folder));
        for (String side : PLATFORMS) {
            trees.add(new File(new File(new File(mods, ".port-ui"), side), folder));
        }
        return trees;
    }

    /** Progress of a long file operation. */
    interface Counter {
        /**
         * @param done  files handled so far
         * @param total files to handle
         */
        void at(int done, int total);
    }

    /**
     * Remove one installed mod and all of its trees (see {@link #modTrees}).
     *
     * @param mods   the installed {@code mods} folder
     * @param folder the mod
     * @return whether the mod's folder is gone
     */
    static boolean deleteMod(File mods, String folder) {
        return deleteMod(mods, folder, null);
    }

    /**
     * Remove one installed mod and all of its trees, telling the progress in files over
     * all of them.
     *
     * @param mods     the installed {@code mods} folder
     * @param folder   the mod
     * @param progress told of the progress; may be {@code null}
     * @return whether the mod's folder is gone
     */
    static boolean deleteMod(File mods, String folder, Counter progress) {
        if (folder.isEmpty() || folder.startsWith(".") || folder.contains("/")
                || folder.contains("..")) {
            return false;
        }
        List<File> trees = modTrees(mods, folder);
        int total = 0;
        for (File tree : trees) {
            total += countFiles(tree);
        }
        int[] done = {0};
        for (File tree : trees) {
            if (tree.exists()) {
                deleteCounted(tree, done, total, progress);
            }
        }
        return !new File(mods, folder).exists();
    }

    /**
     * Remove everything below and the file itself, counting each removal and telling the
     * count every 100 files and at the end.
     *
     * @param file     root
     * @param done     one element: files removed so far
     * @param total    files to remove
     * @param progress the callback; may be {@code null}
     */
    private static void deleteCounted(File file, int[] done, int total, Counter progress) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteCounted(child, done, total, progress);
                }
            }
        }
        if (file.delete() || !file.exists()) {
            int n = ++done[0];
            if (progress != null && (n % 100 == 0 || n == total)) {
                progress.at(n, total);
            }
        }
    }

    /**
     * Remove everything below and the file itself, best effort.
     *
     * @param file root
     */
    static void deleteTree(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Install everything in a zip: each project (a folder with {@code project.xml}) becomes
     * a folder under the mods folder, and is prepared.
     * <p>
     * Entries land in hidden {@code .incoming-<folder>} folders first; only when the whole
     * archive is unpacked does each one take its place, the old folder moved aside and removed.
     *
     * @param context the caller's context
     * @param uri     the picked archive
     * @param mods    the installed {@code mods} folder
     * @return what was installed
     */
    static Result importZip(Context context, Uri uri, File mods) {
        loadLayoutKeys(context);
        loadMergeBase(context);
        Textures.loadBase(context);
        String label = labelOf(context, uri);
        Result report = new Result(label);
        List<String> locks = new ArrayList<String>();
        try {
            // First pass: the project folders and the number of files.
            List<String> prefixes = new ArrayList<String>();
            int total = 0;
            try (ZipInputStream scan = new ZipInputStream(
                    context.getContentResolver().openInputStream(uri))) {
                ZipEntry entry;
                while ((entry = scan.getNextEntry()) != null) {
                    String name = clean(entry.getName());
                    if (name == null || entry.isDirectory()) {
                        continue;
                    }
                    total++;
                    String base = name.substring(name.lastIndexOf('/') + 1);
                    if (base.equalsIgnoreCase("project.xml")) {
                        prefixes.add(name.substring(0, name.length() - base.length()));
                    }
                }
            }
            if (prefixes.isEmpty()) {
                String kind = archiveKind(context, uri);
                report.failure = kind != null
                        ? t("это архив " + kind + ", а импорт берёт только zip - перепакуйте мод в zip",
                          "this is a " + kind + " archive; the import takes zip only - repack the mod as a zip")
                        : t("в архиве нет project.xml - это не мод Darkest Dungeon (или архив не zip)",
                          "no project.xml in the archive - not a Darkest Dungeon mod (or not a zip)");
                return report;
            }
            Collections.sort(prefixes);
            List<String> roots = new ArrayList<String>();
            for (String prefix : prefixes) {
                boolean nested = false;
                for (String root : roots) {
                    if (prefix.startsWith(root)) {
                        nested = true;
                        break;
                    }
                }
                if (!nested) {
                    roots.add(prefix);
                }
            }
            String[] folders = new String[roots.size()];
            for (int i = 0; i < roots.size(); i++) {
                String root = roots.get(i);
                String base = root.isEmpty() ? stripZip(label) : root.substring(0, root.length() - 1);
                folders[i] = folderName(base.substring(base.lastIndexOf('/') + 1));
                File incoming = new File(mods, ".incoming-" + folders[i]);
                if (!WRITING.add(incoming.getName())) {
                    throw new IOException(t("этот мод уже добавляется: ", "this mod is being added already: ") + folders[i]);
                }
                locks.add(incoming.getName());
                deleteTree(incoming);
                if (!incoming.mkdirs()) {
                    throw new IOException(t("не создать папку ", "could not make the folder ") + incoming);
                }
            }
            // Second pass: copy into the per-project folders, skipping junk.
            byte[] buffer = new byte[65536];
            Counter counter = Mods.unpackCounter;
            try (ZipInputStream stream = new ZipInputStream(
                    context.getContentResolver().openInputStream(uri))) {
                ZipEntry entry;
                int copied = 0;
                while ((entry = stream.getNextEntry()) != null) {
                    String name = clean(entry.getName());
                    if (name == null || entry.isDirectory()) {
                        continue;
                    }
                    if (counter != null && (++copied % 50 == 0 || copied == total)) {
                        counter.at(copied, total);
                    }
                    if (junk(name)) {
                        continue;
                    }
                    int best = -1;
                    for (int i = 0; i < roots.size(); i++) {
                        if (name.startsWith(roots.get(i))
                                && (best < 0 || roots.get(i).length() > roots.get(best).length())) {
                            best = i;
                        }
                    }
                    if (best < 0) {
                        continue; // loose files outside any project stay out
                    }
                    File out = new File(new File(mods, ".incoming-" + folders[best]),
                            name.substring(roots.get(best).length()));
                    File up = out.getParentFile();
                    if (up != null && !up.mkdirs() && !up.isDirectory()) {
                        throw new IOException(t("не создать папку ", "could not make the folder ") + up);
                    }
                    try (OutputStream write = new FileOutputStream(out)) {
                        int n;
                        while ((n = stream.read(buffer)) > 0) {
                            write.write(buffer, 0, n);
                        }
                    }
                }
            }
            // Every project is unpacked: each takes its place now.
            for (int i = 0; i < folders.length; i++) {
                String folder = folders[i];
                File incoming = new File(mods, ".incoming-" + folder);
                File live = new File(mods, folder);
                boolean replaced = live.exists();
                File old = new File(mods, ".old-" + folder + "-" + System.currentTimeMillis());
                WRITING.add(old.getName());
                locks.add(old.getName());
                if (replaced && !live.renameTo(old)) {
                    copyTree(live, old);
                    deleteTree(live);
                }
                if (!incoming.renameTo(live)) {
                    copyTree(incoming, live);
                    deleteTree(incoming);
                }
                deleteTree(old);
                report.added.add(replaced ? folder + t(" (обновлён)", " (updated)") : folder);
                report.folders.add(folder);
                for (String note : prepare(live)) {
                    report.notes.add(folder + ": " + note);
                }
            }
        } catch (Throwable failure) {
            report.failure = t("не удалось: ", "failed: ") + failure;
        } finally {
            WRITING.removeAll(locks);
        }
        return report;
    }

    /**
     * Normalizes an entry path: forward slashes, no leading slash, no traversal, no
     * macOS resource forks.
     *
     * @param name the entry path
     * @return it cleaned, or {@code null} to skip
     */
    private static String clean(String name) {
        name = name.replace('\\', '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.isEmpty() || name.startsWith("__MACOSX/")) {
            return null;
        }
        for (String part : name.split("/")) {
            if (part.equals("..")) {
                return null;
            }
        }
        return name;
    }

    /**
     * @param path the cleaned entry path
     * @return whether the entry is an operating-system artifact rather than a mod file
     */
    private static boolean junk(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return name.equals(".ds_store") || name.equals("thumbs.db") || name.equals("desktop.ini")
                || path.contains("/.git/") || path.startsWith(".git/");
    }

    /**
     * @param name the zip's file name
     * @return it without its extension, to name a project that did not name itself
     */
    private static String stripZip(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * A filesystem-safe folder name: NFC, forbidden characters as {@code _}, no leading
     * dots, at most 100 characters.
     *
     * @param name the project's claimed name
     * @return it cleaned, {@code mod} when nothing is left
     */
    static String folderName(String name) {
        name = Normalizer.normalize(name, Normalizer.Form.NFC);
        name = name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (name.startsWith(".")) {
            // Hidden folders are the port's own, not mods.
            name = name.substring(1);
        }
        if (name.isEmpty()) {
            name = "mod";
        }
        if (name.length() > 100) {
            name = name.substring(0, 100);
        }
        return name;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, file.length()));
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Writes through a synced {@code .tmp} file renamed over the target. */
    static void writeFile(File to, byte[] data) throws IOException {
        File staging = new File(to.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(staging)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!staging.renameTo(to)) {
            to.delete();
            if (!staging.renameTo(to)) {
                staging.delete();
                throw new IOException("could not write " + to);
            }
        }
    }
}
