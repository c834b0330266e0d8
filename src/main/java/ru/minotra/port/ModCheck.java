/*
 * Collects facts per mod about how that mod was adapted (counters and lists) and turns them into a
 * completeness percentage, a verdict, up to three reasons and a sectioned report. begin creates a
 * record, registers it by mod name in a process-wide map and binds it to the calling thread. Code
 * on that thread reaches the record through current until end unbinds it, and of finds it later by
 * name for reporting. The instance fields have no synchronization of their own. Every message is
 * built from a pair of strings passed to Mods.t.
 */
package ru.minotra.port;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Check result of one mod: what the port had to rework, what it dropped and the
 * completion percentage.
 */
final class ModCheck {
  /**
   * Holds the latest record for each mod name; a second begin with the same name replaces the
   * earlier record here.
   */
  private static final Map<String, ModCheck> BY_MOD = new ConcurrentHashMap<>();
  // Collector for the mod being applied on the current thread.
  private static final ThreadLocal<ModCheck> CURRENT = new ThreadLocal<>();

  /** DLC folders present in this version. */
  static final String[] DLC_HERE = {
      "445700_musketeer", "580100_crimson_court", "580100_feature_crimson_court",
      "580100_feature_districts", "580100_feature_flagellant", "702540_shieldbreaker",
      "735730_color_of_madness"};

  /**
   * The name given to begin, or "" for the fallback record from current.
   */
  final String mod;
  final Set<String> droppedKeys = new TreeSet<>();   // keys dropped because iOS does not know them
  int conflicts;                                     // how many times the mod's value won over the phone's
  final Set<String> merged = new TreeSet<>();        // layouts where the mod's keys were merged with the phone's
  int texConverted;                                  // textures re-encoded to ASTC
  int texTwins;                                      // textures kept as PNG because the game has its own at those paths
  // Pictures under a .png name that are not PNG inside, written again as PNG.
  int texRepaired;
  long gpuBefore, gpuAfter;                          // GPU memory of the textures before and after conversion
  /**
   * Sound bank names; each one gets its own line in details, and the count drives both a penalty
   * and a reason.
   */
  final List<String> badBanks = new ArrayList<>();
  /** Arena (Butcher's Circus) content of the mod, which the iOS version does not have. */
  final Set<String> arena = new LinkedHashSet<>();
  /**
   * Sorted and free of duplicates, so a DLC reported twice costs 15 points only once.
   */
  final Set<String> missingDlc = new TreeSet<>();
  /**
   * Free-form lines, printed as they are in the first section of details.
   */
  final List<String> notes = new ArrayList<>();
  int texFailed;                                     // textures that could not be re-encoded
  int texNotPng;                                     // textures whose contents turned out not to be PNG
  boolean noProject;                                 // true if the archive has no project.xml - not a mod
  int saveHashes;                                    // fixes to the starting save for the iOS engine

  ModCheck(String mod) {
    this.mod = mod;
  }

  /** Opens a collector for the mod being applied and binds it to the current thread. */
  static ModCheck begin(String mod) {
    // The new record replaces any record already bound to this thread; the previous one stays
    // reachable through of.
    ModCheck c = new ModCheck(mod);
    BY_MOD.put(mod, c);
    CURRENT.set(c);
    return c;
  }

  /** Detaches the collector from the thread. */
  static void end() {
    // Without this call the thread keeps the record bound, and later work on the same thread would
    // write into it through current.
    CURRENT.remove();
  }

  /** The current mod's collector, or an empty one if none is bound to this thread. */
  static ModCheck current() {
    ModCheck c = CURRENT.get();
    // The fallback record is not put in BY_MOD, so anything written to it cannot be reached later
    // and is lost.
    return c != null ? c : new ModCheck("");
  }

  static ModCheck of(String mod) {
    // Returns null for a name that never went through begin.
    return BY_MOD.get(mod);
  }

  /** Completeness: 100 minus penalties for each kind of problem, kept between 5 and 100;
   *  0 if the archive is not a mod. */
  int score() {
    // Example: 3 dropped keys (-6), 1 bad bank (-10), arena content (-5), 12 failed textures (-10,
    // capped) and 1 conflict (-2) give 67. The capped penalties add up to at most 106, so s can
    // fall to -6 before the final clamp.
    if (noProject) return 0;
    int s = 100;
    s -= Math.min(16, droppedKeys.size() * 2);     // -2 per dropped key, no more than -16
    s -= Math.min(30, badBanks.size() * 10);       // -10 for each sound bank the phone will not play
    if (!arena.isEmpty()) s -= 5;                  // -5 for arena content
    s -= Math.min(30, missingDlc.size() * 15);     // -15 for each missing DLC
    s -= Math.min(10, texFailed);
    s -= Math.min(5, texNotPng);
    s -= Math.min(10, conflicts * 2);              // -2 for each conflict with the phone's layout
    // With dropped keys the score is capped at 95%.
    if (!droppedKeys.isEmpty()) s = Math.min(s, 95);
    // The floor of 5 keeps any real mod above 0, the value that verdict keeps for a missing
    // project.xml.
    return Math.max(5, Math.min(100, s));
  }

  /** One-sentence verdict by the score. */
  String verdict() {
    // Bands: 0 means not a mod, 90 to 100, 70 to 89, 40 to 69, and 5 to 39 for the rest.
    int s = score();
    if (s == 0) return Mods.t("\u044d\u0442\u043e \u043d\u0435 \u043c\u043e\u0434: \u043d\u0435\u0442 project.xml",
        "not a mod: no project.xml");
    if (s >= 90) return Mods.t("\u0434\u043e\u043b\u0436\u0435\u043d \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e",
        "should work fully");
    if (s >= 70) return Mods.t("\u0441\u043a\u043e\u0440\u0435\u0435 \u0432\u0441\u0435\u0433\u043e \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442, \u0441 \u043c\u0435\u043b\u043a\u0438\u043c\u0438 \u0440\u0430\u0441\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f\u043c\u0438",
        "most likely works, with small differences");
    if (s >= 40) return Mods.t("\u0447\u0430\u0441\u0442\u044c \u043c\u043e\u0434\u0430 \u043c\u043e\u0436\u0435\u0442 \u043d\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c",
        "part of the mod may not work");
    return Mods.t("\u0432\u0435\u0440\u043e\u044f\u0442\u043d\u043e, \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u043d\u0435 \u0431\u0443\u0434\u0435\u0442",
        "probably will not work");
  }

  /** The most important reasons for the verdict, at most three. */
  List<String> reasons() {
    // Reasons are added in priority order and cut to the first three, so the texture reason shows
    // only when fewer than three earlier ones apply. Conflicts and texNotPng never appear here.
    List<String> out = new ArrayList<>();
    if (!missingDlc.isEmpty())
      out.add(Mods.t("\u043d\u0443\u0436\u043d\u044b DLC, \u043a\u043e\u0442\u043e\u0440\u044b\u0445 \u043d\u0435\u0442 \u0432 \u044d\u0442\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438: ",
          "needs DLCs this version lacks: ")
          + String.join(", ", missingDlc));
    if (!badBanks.isEmpty())
      out.add(Mods.t("\u0437\u0432\u0443\u043a\u0438 \u043c\u043e\u0434\u0430 \u043d\u0435 \u0431\u0443\u0434\u0443\u0442 \u0438\u0433\u0440\u0430\u0442\u044c ("
          + badBanks.size() + " \u0431\u0430\u043d\u043a.)",
          "the mod's sounds will not play (" + badBanks.size() + " banks)"));
    if (!arena.isEmpty())
      out.add(Mods.t("\u043a\u043e\u043d\u0442\u0435\u043d\u0442 Butcher's Circus \u043d\u0435 \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f (\u0430\u0440\u0435\u043d\u044b \u043d\u0435\u0442 \u0432 iOS-\u0432\u0435\u0440\u0441\u0438\u0438)",
          "Butcher's Circus content will not appear (no arena in the iOS version)"));
    if (!droppedKeys.isEmpty())
      out.add(Mods.t("\u0441\u0434\u0435\u043b\u0430\u043d \u043f\u043e\u0434 \u0431\u043e\u043b\u0435\u0435 \u043d\u043e\u0432\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e \u0438\u0433\u0440\u044b: "
          + droppedKeys.size()
          + " \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u0430 \u0443\u0431\u0440\u0430\u043d\u043e",
          "made for a newer game: " + droppedKeys.size() + " interface settings dropped"));
    if (texFailed > 0)
      out.add(Mods.t("\u043d\u0435 \u043f\u0435\u0440\u0435\u043a\u043e\u0434\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0442\u0435\u043a\u0441\u0442\u0443\u0440: ",
          "textures not re-encoded: ") + texFailed);
    if (out.isEmpty()) out.add(Mods.t("\u043f\u0440\u043e\u0431\u043b\u0435\u043c \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e",
        "no problems found"));
    // subList returns a view of out, not a copy.
    return out.size() > 3 ? out.subList(0, 3) : out;
  }

  /** Detailed text of the check. */
  String details() {
    StringBuilder r = new StringBuilder();
    // The header line is the mod name, the score with a percent sign and the verdict, followed by
    // a blank line.
    r.append(mod).append(" \u2014 ").append(score()).append("%: ").append(verdict()).append("\n\n");
    r.append(Mods.t("\u0421\u0414\u0415\u041b\u0410\u041d\u041e \u0414\u041b\u042f \u0422\u0415\u041b\u0415\u0424\u041e\u041d\u0410\n",
        "DONE FOR THE PHONE\n"));
    // The memory figures are shifted right by 20, which divides by 1,048,576 and rounds down:
    // 5,000,000 shows as 4. They are printed only together with a nonzero conversion count.
    if (texConverted > 0)
      r.append(Mods.t("\u2022 \u0442\u0435\u043a\u0441\u0442\u0443\u0440\u044b \u0432 ASTC: ",
              "\u2022 textures as ASTC: ")).append(texConverted)
          .append(" (").append(gpuBefore >> 20).append(" \u2192 ").append(gpuAfter >> 20)
          .append(Mods.t(" \u041c\u0411 \u0432\u0438\u0434\u0435\u043e\u043f\u0430\u043c\u044f\u0442\u0438)\n",
              " MB of GPU memory)\n"));
    if (texTwins > 0)
      r.append(Mods.t("\u2022 \u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u044b PNG (\u0443 \u0438\u0433\u0440\u044b \u0435\u0441\u0442\u044c \u0441\u0432\u043e\u0438 \u043f\u043e \u0442\u0435\u043c \u0436\u0435 \u043f\u0443\u0442\u044f\u043c): ",
              "\u2022 kept as PNG (the game has its own at those paths): "))
          .append(texTwins).append('\n');
    if (!merged.isEmpty())
      r.append(Mods.t("\u2022 \u0440\u0430\u0441\u043a\u043b\u0430\u0434\u043a\u0438 \u043c\u043e\u0434\u0430 \u0441\u043b\u0438\u0442\u044b \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043d\u044b\u043c\u0438: ",
              "\u2022 the mod's layouts merged with the phone's: "))
          .append(String.join(", ", merged)).append('\n');
    if (texRepaired > 0)
      r.append(Mods.t("\u2022 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0438 \u043d\u0435 \u0432 PNG \u043f\u043e\u0434 \u0438\u043c\u0435\u043d\u0435\u043c .png \u043f\u0435\u0440\u0435\u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b \u0432 PNG: ",
              "\u2022 pictures not PNG under a .png name written again as PNG: "))
          .append(texRepaired).append('\n');
    if (saveHashes > 0)
      r.append(Mods.t("\u2022 \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u0441\u0435\u0439\u0432 \u043f\u043e\u043f\u0440\u0430\u0432\u043b\u0435\u043d \u043f\u043e\u0434 iOS-\u0434\u0432\u0438\u0436\u043e\u043a: ",
              "\u2022 the starting save fixed for the iOS engine: "))
          .append(saveHashes).append('\n');
    // Each note follows the fixed counters, so notes always end the first section.
    for (String n : notes) r.append("\u2022 ").append(n).append('\n');
    r.append(Mods.t("\n\u0412\u042b\u0411\u0420\u041e\u0428\u0415\u041d\u041e\n", "\nDROPPED\n"));
    // An empty set prints a single "nothing" line. Otherwise each key goes on its own indented
    // line, in the TreeSet's sorted order.
    if (droppedKeys.isEmpty())
      r.append(Mods.t("\u2022 \u043d\u0438\u0447\u0435\u0433\u043e\n", "\u2022 nothing\n"));
    else {
      r.append(Mods.t("\u2022 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0440\u0430\u0441\u043a\u043b\u0430\u0434\u043e\u043a \u043d\u043e\u0432\u043e\u0439 \u041f\u041a-\u0432\u0435\u0440\u0441\u0438\u0438, \u043a\u043e\u0442\u043e\u0440\u044b\u0445 iOS-\u0434\u0432\u0438\u0436\u043e\u043a \u043d\u0435 \u0437\u043d\u0430\u0435\u0442 (\u0438\u043d\u0430\u0447\u0435 \u043e\u043d \u0431\u0440\u043e\u0441\u0438\u043b \u0431\u044b \u0444\u0430\u0439\u043b):\n",
          "\u2022 layout settings of the newer PC game the iOS engine does not know "
          + "(it would drop the file):\n"));
      for (String k : droppedKeys) r.append("    ").append(k).append('\n');
    }
    // The conflict count is printed in this second section, even though the mod's value was kept
    // in those cases.
    if (conflicts > 0)
      r.append(Mods.t("\u2022 \u043a\u043e\u043d\u0444\u043b\u0438\u043a\u0442\u043e\u0432 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043d\u043e\u0439 \u0440\u0430\u0441\u043a\u043b\u0430\u0434\u043a\u043e\u0439 (\u0432\u0437\u044f\u0442\u043e \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043c\u043e\u0434\u0430): ",
              "\u2022 conflicts with the phone's layout (the mod's value taken): "))
          .append(conflicts).append('\n');
    r.append(Mods.t("\n\u041d\u0415 \u0411\u0423\u0414\u0415\u0422 \u0420\u0410\u0411\u041e\u0422\u0410\u0422\u042c\n",
        "\nWILL NOT WORK\n"));
    // Records whether any line was written in this section, so that a placeholder line can be
    // printed when none was.
    boolean anything = false;
    if (!missingDlc.isEmpty()) {
      anything = true;
      r.append(Mods.t("\u2022 \u043a\u043e\u043d\u0442\u0435\u043d\u0442 DLC, \u043a\u043e\u0442\u043e\u0440\u044b\u0445 \u043d\u0435\u0442 \u0432 \u044d\u0442\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438: ",
              "\u2022 content of DLCs this version lacks: "))
          .append(String.join(", ", missingDlc)).append('\n');
    }
    for (String bank : badBanks) {
      anything = true;
      r.append(Mods.t("\u2022 \u0437\u0432\u0443\u043a\u0438 \u0431\u0430\u043d\u043a\u0430 ",
              "\u2022 the sounds of the bank ")).append(bank)
          .append(Mods.t(" (\u0441\u043e\u0431\u0440\u0430\u043d \u043d\u043e\u0432\u0435\u0435 FMOD iOS-\u0432\u0435\u0440\u0441\u0438\u0438)\n",
                  " (built newer than the iOS version's FMOD)\n"));
    }
    if (!arena.isEmpty()) {
      anything = true;
      r.append(Mods.t("\u2022 Butcher's Circus (\u0430\u0440\u0435\u043d\u0430): ",
              "\u2022 Butcher's Circus (arena): "))
          .append(String.join(", ", arena)).append('\n');
    }
    // Failed and non-PNG textures are shown as one summed count, although score penalizes them
    // separately.
    if (texFailed > 0 || texNotPng > 0) {
      anything = true;
      r.append(Mods.t("\u2022 \u0442\u0435\u043a\u0441\u0442\u0443\u0440 \u043d\u0435 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e (\u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u044b \u0438\u043b\u0438 \u043d\u0435 PNG): ",
              "\u2022 textures not read (damaged or not PNG): "))
          .append(texFailed + texNotPng).append('\n');
    }
    if (!anything) r.append(Mods.t("\u2022 \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e\n",
        "\u2022 nothing found\n"));
    // This closing section is the same for every mod and is always appended.
    r.append(Mods.t("\n\u041d\u0415 \u041f\u0420\u041e\u0412\u0415\u0420\u042f\u0415\u0422\u0421\u042f\n\u2022 \u0438\u0433\u0440\u043e\u0432\u0430\u044f \u043b\u043e\u0433\u0438\u043a\u0430 \u043c\u043e\u0434\u0430 (\u0435\u0433\u043e JSON): \u0435\u0441\u043b\u0438 \u043e\u043d \u0441\u0434\u0435\u043b\u0430\u043d \u043f\u043e\u0434 \u0431\u043e\u043b\u0435\u0435 \u043d\u043e\u0432\u0443\u044e \u041f\u041a-\u0432\u0435\u0440\u0441\u0438\u044e, \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u044b\u0435 \u043c\u0435\u0445\u0430\u043d\u0438\u043a\u0438 \u043c\u043e\u0433\u0443\u0442 \u0432\u0435\u0441\u0442\u0438 \u0441\u0435\u0431\u044f \u0438\u043d\u0430\u0447\u0435 - \u044d\u0442\u043e \u0432\u0438\u0434\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0438\u0433\u0440\u0435.",
            "\nNOT CHECKED\n"
            + "\u2022 the mod's game logic (its JSON): made for a newer PC game, some mechanics may "
            + "behave differently - seen only in play."));
    return r.toString();
  }
}
