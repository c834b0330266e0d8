/*
 * Performs a three-way merge of the game's layout text (the phone's text, the original text and
 * the mod's text) on plain whitespace tokens. parse turns each text into blocks of keys.
 * byIdentity and keysByIdentity give each block and each key a stable identity. merge then walks
 * the mod's blocks and keys in the mod's order: it skips keys the mod left equal to the original
 * and writes the rest into the phone's parsed blocks in place. If anything changed, write turns
 * the phone's blocks back into text, so // comments and the source spacing are not kept.
 */
package ru.minotra.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges a mod's layout text into the phone's one. The text is parsed into blocks
 * and keys, and the keys the mod changed overwrite the phone's keys of the same identity.
 * This is a pure text merge without android dependencies.
 */
final class LayoutMerge {
  private LayoutMerge() {}

  // Tokens: a quoted string or a word without spaces. A comment // is cut off separately.
  private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

  // A key is a dot followed by anything but a digit or a minus (.5 and .-1 are numbers).
  private static boolean isKey(String tok) {
    // For example, ".id" is a key, but ".5", ".-1" and a lone "." are not.
    return tok.length() > 1 && tok.charAt(0) == '.' && !Character.isDigit(tok.charAt(1))
        && tok.charAt(1) != '-';
  }

  // A block header is a word ending with a colon. Letters do not matter here,
  // quoted values and keys with a dot are excluded.
  private static boolean isBlock(String tok) {
    // For example, "icon:" opens block icon, while ".x:" is a key and "\"a:\"" is a value. A bare
    // ":" gives a block with an empty name.
    return tok.endsWith(":") && !tok.startsWith(".") && !tok.startsWith("\"");
  }

  static final class Key {
    final String name;
    /**
     * All value tokens after the key, across lines, up to the next key or block header; "" if
     * there are none.
     */
    String values;           // joined by space and without a trailing newline

    Key(String name, String values) {
      this.name = name;
      this.values = values;
    }
  }

  static final class Block {
    final String name;       // without the colon, "" - the keys before the first block
    /**
     * Stays null when the block has no id key; an id key with no values gives "", which still
     * counts as an id.
     */
    String id;               // the value of the id key - blocks of the same name are told apart by it
    final List<Key> keys = new ArrayList<>();

    Block(String n) {
      name = n;
    }
  }

  /** Splits the layout file into blocks and keys, skipping //. */
  static List<Block> parse(String text) {
    List<Block> blocks = new ArrayList<>();
    Block cur = null;
    Key curKey = null;
    StringBuilder vals = null;
    for (String raw : text.split("\n", -1)) {
      String line = raw;
      // The cut happens before tokenizing, so a // inside a quoted value also ends the line.
      int c = line.indexOf("//");
      if (c >= 0) line = line.substring(0, c);
      Matcher m = TOKEN.matcher(line);
      while (m.find()) {
        String tok = m.group();
        if (isBlock(tok)) {
          // Stores the pending key's values before the header starts a new block; vals is never
          // null while curKey is set.
          if (curKey != null) curKey.values = vals.toString();
          curKey = null;
          cur = new Block(tok.substring(0, tok.length() - 1));
          blocks.add(cur);
        } else if (isKey(tok)) {
          if (curKey != null) curKey.values = vals.toString();
          if (cur == null) {               // keys before any block go to a nameless one
            cur = new Block("");
            blocks.add(cur);
          }
          curKey = new Key(tok.substring(1), "");
          cur.keys.add(curKey);
          vals = new StringBuilder();
        } else if (curKey != null) {
          if (vals.length() > 0) vals.append(' ');
          vals.append(tok);
        }
      }
    }
    // Stores the values of the last key, which no later header or key has stored.
    if (curKey != null) curKey.values = vals.toString();
    // The id is looked up only after parsing, because the id key may come after other keys; the
    // first id key in a block wins.
    for (Block b : blocks) {
      for (Key k : b.keys) {
        if (k.name.equals("id")) {
          b.id = k.values;
          break;
        }
      }
    }
    return blocks;
  }

  /**
   * Map block identity -> the block itself. The identity is the name plus id,
   * if there is an id, otherwise the block name plus its ordinal number.
   * Takes the first of identical blocks.
   */
  private static Map<String, Block> byIdentity(List<Block> blocks, List<String> order) {
    // Example: two "button:" blocks without an id get button\0#0 and button\0#1. A button with id
    // x gets button\0id=x and does not advance the counter. A later block with the same name and
    // id is neither mapped nor added to order, so merge ignores it.
    Map<String, Block> map = new HashMap<>();
    Map<String, Integer> ordinal = new HashMap<>();
    for (Block b : blocks) {
      String identity = b.id != null ? b.name + "\0id=" + b.id
          : b.name + "\0#" + ordinal.getOrDefault(b.name, 0);
      if (b.id == null) ordinal.put(b.name, ordinal.getOrDefault(b.name, 0) + 1);
      if (!map.containsKey(identity)) {
        map.put(identity, b);
        if (order != null) order.add(identity);
      }
    }
    return map;
  }

  /** Map key identity inside a block -> the key (the nth repeat of a name). */
  private static Map<String, Key> keysByIdentity(Block b, List<String> order) {
    // Repeated names are numbered, so two .pos keys become pos\0#0 and pos\0#1, and the nth repeat
    // in the mod matches the nth in the other texts. No entry is skipped here, so order lists
    // every key.
    Map<String, Key> map = new HashMap<>();
    Map<String, Integer> ordinal = new HashMap<>();
    for (Key k : b.keys) {
      String identity = k.name + "\0#" + ordinal.getOrDefault(k.name, 0);
      ordinal.put(k.name, ordinal.getOrDefault(k.name, 0) + 1);
      map.put(identity, k);
      if (order != null) order.add(identity);
    }
    return map;
  }

  /**
   * Merges the keys the mod changed against the original text into the phone's
   * text. Returns the text to write, or null if nothing changed.
   * On a value conflict the mod's value overwrites the phone's and a line about it
   * is added to conflicts.
   */
  static String merge(String phone, String original, String mod,
                      List<String> changes, List<String> conflicts) {
    List<Block> phoneBlocks = parse(phone);
    List<Block> originalBlocks = parse(original);
    List<Block> modBlocks = parse(mod);
    List<String> modOrder = new ArrayList<>();
    // The phone's blocks are looked up through this map, and the map is extended as blocks are
    // added below.
    Map<String, Block> phoneByIdentity = byIdentity(phoneBlocks, new ArrayList<>());
    Map<String, Block> originalByIdentity = byIdentity(originalBlocks, null);
    Map<String, Block> modByIdentity = byIdentity(modBlocks, modOrder);

    boolean changed = false;
    // Walks the mod's first-seen order, so new blocks are appended after the phone's blocks in the
    // mod's order; a nameless leading block goes first, as it has no header to write.
    for (String identity : modOrder) {
      Block mb = modByIdentity.get(identity);
      Block ob = originalByIdentity.get(identity);
      Block pb = phoneByIdentity.get(identity);
      // The mod's own Block object, with all its keys, joins the phone's list and is reported once
      // as "name id (new)".
      if (ob == null && pb == null) { // a new block neither the original nor the phone knows
        phoneBlocks.add(mb.name.isEmpty() ? 0 : phoneBlocks.size(), mb);
        phoneByIdentity.put(identity, mb);
        changes.add(mb.name + (mb.id != null ? " " + mb.id : "") + " (new)");
        changed = true;
        continue;
      }
      List<String> keyOrder = new ArrayList<>();
      Map<String, Key> modKeys = keysByIdentity(mb, keyOrder);
      // With no original block, every mod key counts as changed.
      Map<String, Key> originalKeys = ob != null ? keysByIdentity(ob, null) : new HashMap<>();
      for (String kid : keyOrder) {
        Key mk = modKeys.get(kid);
        Key ok = originalKeys.get(kid);
        if (ok != null && ok.values.equals(mk.values)) continue;   // the mod left it as in the original
        // The block exists only in the original, so a phone block with the mod's name and id and
        // the original's keys is made, and only once a changed key needs it.
        if (pb == null) {                                          // the phone has no such block yet
          pb = new Block(mb.name);
          pb.id = mb.id;
          for (Key k : ob.keys) pb.keys.add(new Key(k.name, k.values));
          phoneBlocks.add(mb.name.isEmpty() ? 0 : phoneBlocks.size(), pb);
          phoneByIdentity.put(identity, pb);
        }
        // Rebuilt for each key, because earlier steps may have appended keys to pb.
        Key pk = keysByIdentity(pb, null).get(kid);
        if (pk != null && pk.values.equals(mk.values)) continue;   // already the same
        // Example: original 1, phone 2, mod 3 gives a conflict, and the phone gets 3. If the
        // original lacks the key, no conflict is reported.
        if (pk != null && ok != null && !pk.values.equals(ok.values))
          conflicts.add(mb.name + "." + mk.name + ": the platform's " + pk.values
              + ", the mod's " + mk.values);
        if (pk != null) pk.values = mk.values;
        else pb.keys.add(new Key(mk.name, mk.values));
        changes.add(mb.name + "." + mk.name);
        changed = true;
      }
    }
    // null tells the caller there is nothing to write.
    return changed ? write(phoneBlocks) : null;
  }

  /** Collects a block list into text in the game format. */
  static String write(List<Block> blocks) {
    // Writes a normalized form: each header on its own line, each key as a tab, a dot, its name
    // and its joined values, and a blank line after each block. The nameless leading block gets no
    // header.
    StringBuilder sb = new StringBuilder();
    for (Block b : blocks) {
      if (!b.name.isEmpty()) sb.append(b.name).append(":\n");
      for (Key k : b.keys) {
        sb.append("\t.").append(k.name);
        if (!k.values.isEmpty()) sb.append(' ').append(k.values);
        sb.append('\n');
      }
      sb.append('\n');
    }
    return sb.toString();
  }
}
