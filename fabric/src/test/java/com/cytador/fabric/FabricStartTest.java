package com.cytador.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.GameRun;

/** The Fabric start, as the README runs it: the entrypoint and the mod's mixins load it, then /astoutline runs on the client. */
class FabricStartTest {

    @Test
    void startsAndAnswersItsCommandOnTheClient() throws Exception {
        // Outlines are off in the config; both lines are sent as chat commands from the client.
        String out = new GameRun().withConfig("{ \"enabled\": false }")
                .play("chat /astoutline debugdepth 2", "chat /help");

        // Each line checks one start-up stage: config load, particle type, key mapping, particle
        // provider.
        assertTrue(out.contains("config chargée depuis"), out);
        assertTrue(out.contains("Registered particle type astoutline:glow_enchant_hand"), out);
        assertTrue(out.contains("Key mapping in the options: key.astoutline.toggle"), out);
        assertTrue(out.contains("Registered particle provider astoutline:glow_enchant_hand"), out);
        // ClientPacketListenerMixin takes /astoutline from sendCommand; anything else goes to the server.
        assertTrue(out.contains("debugdepth = 2"), out);
        // No server line for /astoutline: the client handled it and cancelled the send.
        assertFalse(out.contains("[server] /astoutline"), out);
        assertTrue(out.contains("[server] /help"), out);
    }
}
