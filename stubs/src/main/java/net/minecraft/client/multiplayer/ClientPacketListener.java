// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host class not served by any registry), for
// the astoutline build: only the members the build calls. The client's end of the connection: it handles the
// server's packets and sends commands; the server is absent, so what is sent is printed as "[server] /...".
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {

    private final ClientLevel level;
    private final FeatureFlagSet enabledFeatures;
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();

    public ClientPacketListener(ClientLevel level, FeatureFlagSet enabledFeatures) {
        this.level = level;
        this.enabledFeatures = enabledFeatures;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    /** The server's command tree (for suggestions). */
    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    public void handleCommands(ClientboundCommandsPacket packet) {
        this.commands = new CommandDispatcher<>(packet.root());
    }

    /** An entity took damage: the host would play its hurt effects; the stand-in draws and plays nothing. */
    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
    }

    public void sendCommand(String command) {
        System.out.println("[server] /" + command);
    }

    /** Sends a command that needs no signature; true when it was sent. */
    public boolean sendUnsignedCommand(String command) {
        // Always true here; Minecraft's returns false and sends nothing when the command has
        // signable arguments.
        System.out.println("[server] /" + command);
        return true;
    }
}
