/*
 * Each test starts a fresh GameRun, types /astoutline commands into the chat, and reads the whole
 * console output. Chat replies appear after "[chat]", and anything sent on to the server appears
 * after "[server]". Because the command is handled on the client, most tests expect no "[server]"
 * line. The whitelist test also reads the config file back.
 */
package com.cytador.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.GameRun;

/** The /astoutline client command, typed in the chat of the program as it starts on NeoForge. */
class OutlineCommandNeoForgeTest {

    @Test
    void whitelistCommandsAnswerInChatAndLandInTheConfigFile() throws Exception {
        GameRun run = new GameRun();
        String out = run.play("chat /astoutline item add minecraft:stick", "chat /astoutline item add diamond_sword",
                "chat /astoutline item list", "chat /astoutline item remove \"minecraft:stick\"");

        assertTrue(out.contains("[chat] AS-Outline added minecraft:stick to whitelist"), out);
        // The list keeps the order of the adds, and the bare "diamond_sword" shows up under the
        // minecraft namespace.
        assertTrue(out.contains("[chat]  • minecraft:stick\n[chat]  • minecraft:diamond_sword"), out);
        assertTrue(out.contains("[chat] AS-Outline removed minecraft:stick from whitelist"), out);
        assertFalse(out.contains("[server]"), out);
        String config = Files.readString(run.config());
        assertTrue(config.contains("\"minecraft:diamond_sword\""), config);
        // The removal is saved too: the stick is gone from the file and only the sword stays.
        assertFalse(config.contains("minecraft:stick"), config);
    }

    @Test
    void anIdTypedAsTheListShowsItIsRemoved() throws Exception {
        String out = new GameRun().play("chat /astoutline item add stick", "chat /astoutline item remove minecraft:stick");

        // "stick" is stored as minecraft:stick, so removing it by its full id finds it.
        assertTrue(out.contains("[chat] AS-Outline removed minecraft:stick from whitelist"), out);
    }

    @Test
    void malformedArgumentsAreShownAndRunNothing() throws Exception {
        String out = new GameRun().play("chat /astoutline debugdepth 3", "chat /astoutline debug maybe",
                "chat /astoutline frobnicate", "chat /astoutline item add minecraft:no_such_item");

        // The depth argument only accepts values up to 2.
        assertTrue(out.contains("[chat] Integer must not be more than 2, found 3"), out);
        assertTrue(out.contains("[chat] Invalid boolean 'maybe'"), out);
        assertTrue(out.contains("[chat] Unknown subcommand 'frobnicate'"), out);
        assertTrue(out.contains("[chat] Unknown item 'minecraft:no_such_item'"), out);
        // No branch ran, and nothing went to the server.
        assertFalse(out.contains("[chat] AS-Outline"), out);
        // A malformed argument stops the command before anything is sent on.
        assertFalse(out.contains("[server]"), out);
    }

    @Test
    void testChestsLeaveOnTheNextTickAndASecondCallCancels() throws Exception {
        String out = new GameRun().play("chat /astoutline testchests", "chat /astoutline testchests", "tick",
                "chat /astoutline testchests", "tick");

        // The first call starts the fill, the second cancels it, and the tick then sends nothing;
        // the third call queues the fill again.
        int cancelled = out.indexOf("[chat] AS-Outline : remplissage en cours annule.");
        int queued = out.lastIndexOf(" items dans ");
        assertTrue(cancelled > 0 && queued > cancelled, out);
        // Nothing left before the third call; then the chests, and one enchanted tool per slot.
        assertEquals(-1, out.lastIndexOf("[server]", queued), out);
        assertTrue(out.contains("[server] /setblock "), out);
        assertTrue(out.contains(" container.0 with minecraft:bow[minecraft:enchantments={\"minecraft:unbreaking\":1}]"), out);
    }
}
