package com.cytador.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.cytador.client.ui.OutlineCommand;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Fabric-side client commands, handled with a dispatcher of our own.
 *
 * <ul>
 *   <li>{@link #graftSuggestions} grafts our client-registered tree into the client's
 *       command tree so command-name completion works.</li>
 *   <li>{@link #handle} runs /astoutline through our own client dispatcher, whose source,
 *       {@link #source}, reports results in the local chat.</li>
 * </ul>
 */
public final class ClientCommandsFabric {

    private ClientCommandsFabric() {}

    /** The client command dispatcher, built lazily for the current connection. */
    private static CommandDispatcher<CommandSourceStack> dispatcher;
    /** Which connection the dispatcher was built for; a rebuild is forced when it changes. */
    private static Object builtFor;

    /**
     * Returns the dispatcher cached for this exact connection, compared by identity. A null
     * connection clears the cache and returns null. A build failure also returns null.
     */
    private static CommandDispatcher<CommandSourceStack> dispatcherFor(ClientPacketListener conn) {
        if (conn == null) {
            dispatcher = null;
            builtFor = null;
            return null;
        }
        if (dispatcher != null && builtFor == conn) {
            return dispatcher;
        }
        try {
            // Build context from the current connection's registries and enabled features.
            CommandBuildContext ctx =
                    CommandBuildContext.simple(conn.registryAccess(), conn.enabledFeatures());
            CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
            OutlineCommand.register(d, ctx);
            dispatcher = d;
            builtFor = conn;
            com.cytador.CytaDor.LOGGER.info(
                    "AS-Outline: /{} enregistree cote client (Fabric).", "astoutline");
        } catch (Throwable t) {
            dispatcher = null;
            // The connection is recorded even on failure, so a broken build is not retried until
            // the connection changes. Until then, callers get null.
            builtFor = conn;
            com.cytador.CytaDor.LOGGER.warn(
                    "AS-Outline: commande client indisponible: {}", t.toString());
        }
        return dispatcher;
    }

    /**
     * Grafts our command roots into the client's command tree, for tab-completion.
     * Roots already present in the client's tree are left alone.
     */
    public static void graftSuggestions(ClientPacketListener conn) {
        try {
            CommandDispatcher<CommandSourceStack> ours = dispatcherFor(conn);
            if (ours == null) {
                return;
            }
            RootCommandNode clientRoot = conn.getCommands().getRoot();
            for (CommandNode node : ours.getRoot().getChildren()) {
                // Names already sent by the server are left alone, so a server command of the same
                // name keeps its own node and suggestions.
                if (clientRoot.getChild(node.getName()) == null) {
                    clientRoot.addChild(node);
                }
            }
        } catch (Throwable t) {
            com.cytador.CytaDor.LOGGER.warn(
                    "AS-Outline: greffe de l'autocompletion echouee: {}", t.toString());
        }
    }

    /**
     * Returns true when the input was our command and has been dispatched client-side —
     * the caller must then NOT forward it to the server.
     */
    public static boolean handle(String command) {
        // With limit 2 only the first token is split off, e.g. "astoutline show x" gives
        // "astoutline". The comparison has no leading slash, so callers must strip it first.
        String root = command.split(" ", 2)[0];
        if (!root.equals("astoutline")) {
            return false;
        }
        CommandDispatcher<CommandSourceStack> d =
                dispatcherFor(Minecraft.getInstance().getConnection());
        if (d == null) {
            // Returning false lets the caller forward the command to the server when no client
            // dispatcher could be built.
            return false;
        }
        try {
            d.execute(command, source());
        } catch (CommandSyntaxException e) {
            sendChat(Component.literal("§c" + e.getMessage()));
        } catch (Throwable t) {
            sendChat(Component.literal("§cAS-Outline: " + t));
            com.cytador.CytaDor.LOGGER.warn("AS-Outline: echec de la commande client", t);
        }
        // This is true even after an error, since the error was already shown in chat and the
        // input must not also reach the server.
        return true;
    }

    private static void sendChat(Component c) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(c);
        }
    }

    /**
     * With no player, this falls back to the origin, zero rotation and the name "client". The
     * source always carries full permissions.
     */
    private static CommandSourceStack source() {
        Minecraft mc = Minecraft.getInstance();
        Vec3 pos = mc.player != null ? mc.player.position() : Vec3.ZERO;
        Vec2 rot = mc.player != null ? mc.player.getRotationVector() : Vec2.ZERO;
        String name = mc.player != null ? mc.player.getGameProfile().name() : "client";
        return new CommandSourceStack(
                CommandSource.NULL,
                pos,
                rot,
                null,
                PermissionSet.ALL_PERMISSIONS,
                name,
                Component.literal(name),
                null,
                mc.player) {

            // Feedback goes to local chat rather than to CommandSource.NULL.
            @Override
            public void sendSuccess(Supplier<Component> msg, boolean allowLogging) {
                sendChat(msg.get());
            }

            @Override
            public void sendFailure(Component msg) {
                // "§c" is the red formatting code, applied before the message's own text.
                sendChat(Component.literal("§c").append(msg));
            }
        };
    }
}
