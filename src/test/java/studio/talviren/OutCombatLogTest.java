/*
 * Drives the plug-in end to end through StandInServer. Each test starts the server on a temporary
 * folder, feeds it script lines such as join, hit, wait or chat, and checks the text printed for
 * each player. edit rewrites config.yml before start, so the plug-in loads the changed settings.
 * run clears the captured output first, so each call returns only its own lines. stop shuts the
 * server down after every test.
 */
package studio.talviren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInServer;
import studio.talviren.managers.ConfigManager;

/** Each test runs lines of player actions through the stand-in server and reads what the players get. */
class OutCombatLogTest {
    @TempDir
    File folder;
    /**
     * The server prints through an autoflushing UTF-8 PrintStream over this buffer, so run can
     * read the buffer as soon as server.run returns.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    private OutCombatLog plugin;

    private void start() throws Exception {
        server = new StandInServer(folder, new PrintStream(output, true, UTF_8));
        plugin = (OutCombatLog) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Replaces pairs of strings in the data folder's config.yml, which is first copied from the plug-in's. */
    private void edit(String... replacements) throws IOException {
        Path config = folder.toPath().resolve("plugins/OutCombatLog/config.yml");
        // Once this file exists, saveDefaultConfig skips its copy, so the edits made here are what
        // the plug-in loads.
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.copy(getClass().getResourceAsStream("/config.yml"), config);
        }
        String text = Files.readString(config);
        // Arguments come as (old, new) pairs applied in order to the whole text, and each replace
        // changes every occurrence. For example, "pvp-time: 30" becomes "pvp-time: 2". An old
        // string that is not found changes nothing, and an odd count fails on the last index.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(config, text);
    }

    private String run(String... lines) throws InterruptedException {
        // Clearing the buffer first means the returned text holds only the output of this call's
        // lines.
        output.reset();
        server.run(new ArrayDeque<>(List.of(lines)), () -> true);
        return output.toString(UTF_8);
    }

    /** Each text is printed, after the one before it. */
    private static void assertSays(String out, String... texts) {
        int from = 0;
        for (String text : texts) {
            // from becomes the start of each match, so the next text must begin at or after it,
            // and two equal texts can match the same spot.
            from = out.indexOf(text, from);
            assertTrue(from >= 0, "no \"" + text + "\" in order in:\n" + out);
        }
    }

    private static int count(String out, String text) {
        // split reads text as a regular expression, and the -1 limit keeps trailing empty pieces,
        // so n matches give n+1 pieces. For example, "a,b," split on "," gives 3 pieces and a
        // count of 2.
        return out.split(text, -1).length - 1;
    }

    @Test
    void pvpHitTagsBothWhileSelfMobAndCancelledHitsTagNobody() throws Exception {
        start();
        // Carol's self-hit and the mob line must leave no output naming her at all.
        String out = run("join Alice", "join Bob", "join Carol", "hit Alice Bob", "hit Carol Carol", "mob Carol");
        assertSays(out, "[Bob] boss bar shown", "[Alice] boss bar shown", "[Bob] sound BLOCK_BELL_USE", "[Alice] sound BLOCK_BELL_USE");
        assertEquals(0, count(out, "Carol"), out);

        // This LOWEST-priority handler cancels every hit before the plug-in's handler runs, so
        // Carol hitting Dave must print only the cancellation and tag nobody.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void cancel(EntityDamageByEntityEvent e) {
                e.setCancelled(true);
            }
        }, plugin);
        assertEquals("[Carol] cancelled EntityDamageByEntityEvent\n", run("join Dave", "hit Carol Dave"));
    }

    @Test
    void tagEndsAfterPvpTimeWithTickSoundsThenTheEnd() throws Exception {
        // A 2-second tag and a 2.5-second wait let the tag run out within one run call.
        edit("pvp-time: 30", "pvp-time: 2");
        start();
        String out = run("join Alice", "join Bob", "hit Alice Bob", "wait 2.5");
        assertSays(out, "[Alice] sound BLOCK_NOTE_BLOCK_HAT", "[Alice] boss bar hidden",
            "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ✓ ᴘᴠᴘ ᴍᴏᴅᴇ ᴇɴᴅᴇᴅ", "[Alice] sound ENTITY_PLAYER_LEVELUP");
        assertSays(out, "[Bob] sound BLOCK_NOTE_BLOCK_HAT", "[Bob] sound ENTITY_PLAYER_LEVELUP");
    }

    @Test
    void commandsAreBlockedWhileTaggedButAllowedOnes() throws Exception {
        start();
        // /spawn is refused, while "/CombatLog info" passes despite its capitals and prints the
        // info reply, which gives one cancellation in all.
        String out = run("join Alice", "join Bob", "hit Alice Bob", "chat Alice /spawn", "chat Alice /CombatLog info");
        assertSays(out, "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ❌ ᴄᴀɴɴᴏᴛ ᴜꜱᴇ ᴄᴏᴍᴍᴀɴᴅꜱ ᴅᴜʀɪɴɢ ᴄᴏᴍʙᴀᴛ!",
            "[Alice] cancelled PlayerCommandPreprocessEvent", "ᴘᴠᴘ ᴛɪᴍᴇ: 30 ꜱᴇᴄ");
        assertEquals(1, count(out, "cancelled"), out);
    }

    @Test
    void enderChestIsBlockedWhileTagged() throws Exception {
        start();
        // The first ender chest opens before the hit and the plain chest opens after it, so only
        // the last open is cancelled.
        String out = run("join Alice", "join Bob", "open Alice ENDER_CHEST", "hit Alice Bob", "open Alice CHEST", "open Alice ENDER_CHEST");
        assertSays(out, "[Alice] boss bar shown", "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ❌ ᴄᴀɴɴᴏᴛ ᴏᴘᴇɴ ᴇɴᴅᴇʀ ᴄʜᴇꜱᴛ ᴅᴜʀɪɴɢ ᴄᴏᴍʙᴀᴛ!",
            "[Alice] cancelled InventoryOpenEvent");
        assertEquals(1, count(out, "cancelled"), out);
    }

    @Test
    void secondItemUseWithinTheCooldownIsCancelledWhileTagged() throws Exception {
        // Inserts SNOWBALL and TRIDENT with 2-second cooldowns right after the firework entry.
        edit("  FIREWORK_ROCKET: 5", "  FIREWORK_ROCKET: 5\n  SNOWBALL: 2\n  TRIDENT: 2");
        start();
        // The two meals before the hit are not checked. After it, the second meal, pearl, snowball
        // and trident uses are the cancelled ones.
        String out = run("join Alice", "join Bob", "hold Alice GOLDEN_APPLE", "eat Alice", "eat Alice", "hit Alice Bob",
            "use Alice RIGHT_CLICK_AIR", "eat Alice", "eat Alice",
            "hold Alice ENDER_PEARL", "use Alice RIGHT_CLICK_AIR", "use Alice RIGHT_CLICK_AIR",
            "hold Alice FIREWORK_ROCKET", "use Alice RIGHT_CLICK_AIR", "use Alice RIGHT_CLICK_AIR",
            "hold Alice SNOWBALL", "use Alice RIGHT_CLICK_AIR", "use Alice RIGHT_CLICK_AIR",
            "hold Alice TRIDENT", "use Alice RIGHT_CLICK_AIR", "use Alice RIGHT_CLICK_AIR");
        assertSays(out, "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ❌ ɪᴛᴇᴍ ᴏɴ ᴄᴏᴏʟᴅᴏᴡɴ: 9.9 ꜱᴇᴄ", "[Alice] cancelled PlayerItemConsumeEvent",
            "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ❌ ɪᴛᴇᴍ ᴏɴ ᴄᴏᴏʟᴅᴏᴡɴ: 15.0 ꜱᴇᴄ", "[Alice] cancelled PlayerInteractEvent");
        // A firework in the air, when not gliding, starts no cooldown; the first snowball and
        // trident go through and the second ones are cancelled.
        assertEquals(4, count(out, "cancelled"), out);
        assertEquals(0, count(out, "cannot use"), out);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void deathUntagsTheVictimAndExtendsOrEndsTheKillersTag(boolean combatOnDeath) throws Exception {
        // Runs once with combat-on-death true and once with it false.
        edit("combat-on-death: true", "combat-on-death: " + combatOnDeath);
        start();
        // The 1.2-second wait lets Alice's time fall below 30 before Bob dies, so reading 30 again
        // afterwards shows the kill restarted her tag.
        String out = run("join Alice", "join Bob", "hit Alice Bob", "wait 1.2", "kill Bob Alice", "chat Alice /combatlog");
        assertSays(out, "[Bob] died", "[Bob] boss bar hidden");
        assertEquals(!combatOnDeath, out.contains("[Alice] boss bar hidden"), out);
        assertEquals(combatOnDeath, out.contains("ᴛɪᴍᴇ ʟᴇꜰᴛ: 30 ꜱᴇᴄ"), out);
        // Neither the victim's untag nor the killer's ending tag plays the level-up end sound.
        assertEquals(0, count(out, "ENTITY_PLAYER_LEVELUP"), out);
    }

    @Test
    void logoutWhileTaggedKillsAndTellsNearPlayersOnly() throws Exception {
        start();
        // join takes an optional x y z. Near is 20 blocks away on x and Far is 30 away on z, so
        // the quit notice reaches Bob and Near only, and Far's own quit must print nothing.
        String out = run("join Alice", "join Bob 3 0 0", "join Near 20 0 0", "join Far 0 0 30",
            "hit Alice Bob", "quit Alice", "quit Far", "join Alice");
        assertSays(out, "[Alice] died", "[Bob] [ᴄᴏᴍʙᴀᴛʟᴏɢ] Alice ʟᴇꜰᴛ ᴛʜᴇ ꜱᴇʀᴠᴇʀ ᴅᴜʀɪɴɢ ᴘᴠᴘ!",
            "[Near] [ᴄᴏᴍʙᴀᴛʟᴏɢ] Alice ʟᴇꜰᴛ ᴛʜᴇ ꜱᴇʀᴠᴇʀ ᴅᴜʀɪɴɢ ᴘᴠᴘ!",
            "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ʏᴏᴜ ʟᴇꜰᴛ ᴅᴜʀɪɴɢ ᴘᴠᴘ ᴀɴᴅ ᴡᴇʀᴇ ᴀᴜᴛᴏᴍᴀᴛɪᴄᴀʟʟʏ ᴋɪʟʟᴇᴅ...");
        assertEquals(0, count(out, "Far"), out);
    }

    @Test
    void combatlogCommandSendsStatusInfoCooldownsAndReloads() throws Exception {
        start();
        String out = run("join Alice", "join Bob", "chat Alice /combatlog", "hit Alice Bob", "chat Alice /combatlog",
            "chat Alice /combatlog info", "chat Alice /combatlog cooldowns", "chat Alice /combatlog what");
        // The last text is the usage that PluginCommand sends when "what" makes onCommand return
        // false, with the label filled into <command>.
        assertSays(out, "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ✓ ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ɪɴ ᴘᴠᴘ ᴍᴏᴅᴇ", "ᴛɪᴍᴇ ʟᴇꜰᴛ: 30 ꜱᴇᴄ\n └ ᴏᴘᴘᴏɴᴇɴᴛ: Bob",
            "ᴘᴠᴘ ᴛɪᴍᴇ: 30 ꜱᴇᴄ\n└ ᴅᴇᴀᴛʜ ᴍᴏᴅᴇ: true\n└ ɪᴛᴇᴍꜱ: 5", "ɪᴛᴇᴍꜱ ᴡɪᴛʜ ᴄᴏᴏʟᴅᴏᴡɴꜱ:", "└ ENDER_PEARL: 15 ꜱᴇᴄ",
            "[Alice] /combatlog [info|cooldowns|reload]");

        edit("pvp-time: 30", "pvp-time: 45");
        // Without op the reload is refused and info still shows 30. After "op Alice" the reload
        // goes through and info shows the edited 45.
        out = run("chat Alice /combatlog reload", "chat Alice /combatlog info",
            "op Alice", "chat Alice /combatlog reload", "chat Alice /combatlog info");
        assertSays(out, "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ɴᴏ ᴘᴇʀᴍɪꜱꜱɪᴏɴ", "ᴘᴠᴘ ᴛɪᴍᴇ: 30 ꜱᴇᴄ",
            "[Alice] [ᴄᴏᴍʙᴀᴛʟᴏɢ] ✓ ᴄᴏɴꜰɪɢᴜʀᴀᴛɪᴏɴ ʀᴇʟᴏᴀᴅᴇᴅ", "ᴘᴠᴘ ᴛɪᴍᴇ: 45 ꜱᴇᴄ");
    }

    @Test
    void badConfigValuesAreSkippedOrFallBack() throws Exception {
        // NO_SUCH_ITEM is not a Material and NO_SUCH_COLOUR is not a boss bar colour, so the item
        // is skipped, leaving five entries, and the colour falls back to RED.
        edit("  ENDER_PEARL: 15", "  NO_SUCH_ITEM: 5\n  ENDER_PEARL: 15", "color: RED", "color: NO_SUCH_COLOUR");
        start();
        ConfigManager config = plugin.getConfigManager();
        assertEquals(5, config.getItemCooldowns().size());
        assertEquals(15, config.getItemCooldown(Material.ENDER_PEARL));
        assertEquals(BossBar.Color.RED, config.getBossBarColor());
    }
}
