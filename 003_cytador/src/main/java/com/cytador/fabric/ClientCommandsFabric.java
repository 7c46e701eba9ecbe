package com.cytador.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.cytador.CytaDor;
import com.cytador.client.ui.OutlineCommand;

import java.util.function.Supplier;

import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_8839;
import net.minecraft.class_8935;

/**
 * Commande client-only {@code /astoutline} sur Fabric.
 *
 * <p>La commande est exécutée localement par un dispatcher propre au client et n'est pas
 * transmise au serveur. Ses nœuds sont greffés dans l'arbre de commandes client pour
 * l'autocomplétion.</p>
 */
public final class ClientCommandsFabric {
    private ClientCommandsFabric() {}

    /** Notre dispatcher, construit pour la connexion courante. */
    private static CommandDispatcher<class_2168> dispatcher;

    /** Connexion pour laquelle {@link #dispatcher} a été construit. */
    private static Object builtFor;

    /**
     * Retourne le dispatcher client enregistré, ou {@code null} s'il n'y a pas de connexion ou si
     * cela échoue.
     */
    private static CommandDispatcher<class_2168> dispatcherFor(final class_634 conn) {
        // A null connection empties the cache, so the next connection always builds a fresh
        // dispatcher.
        if (conn == null) {
            // pas de connexion : on oublie le cache
            dispatcher = null;
            builtFor = null;
            return null;
        }
        // The cache is keyed by object identity. The same connection reuses the dispatcher, and
        // any other connection object rebuilds it.
        if (dispatcher != null && builtFor == conn) return dispatcher;
        try {
            final class_7157 ctx = class_7157.method_46722(
                    conn.method_29091(), conn.method_45735());
            final CommandDispatcher<class_2168> d = new CommandDispatcher<>();
            OutlineCommand.register(d, ctx);
            dispatcher = d;
            builtFor = conn;
            CytaDor.LOGGER.info("AS-Outline: /{} enregistree cote client (Fabric).",
                    "astoutline");
        } catch (final Throwable t) {
            dispatcher = null;
            // The dispatcher stays null here, so the check above fails and the next call for this
            // connection tries the build again.
            builtFor = conn;
            CytaDor.LOGGER.warn("AS-Outline: commande client indisponible: {}", t.toString());
        }
        return dispatcher;
    }

    /**
     * Greffe nos commandes dans l'arbre de commandes client pour que l'autocomplétion les propose.
     * Les commandes déjà présentes sous le même nom ne sont pas remplacées.
     */
    public static void graftSuggestions(final class_634 conn) {
        try {
            final CommandDispatcher<class_2168> ours = dispatcherFor(conn);
            // Without a dispatcher the client tree is left untouched.
            if (ours == null) return;
            final RootCommandNode clientRoot = conn.method_2886().getRoot();
            for (final CommandNode<class_2168> child : ours.getRoot().getChildren()) {
                // An existing child with the same name keeps its place. Only absent names get our
                // node, and the node object itself is added.
                if (clientRoot.getChild(child.getName()) == null) clientRoot.addChild(child);
            }
        } catch (final Throwable t) {
            // A failure here only loses autocompletion. Execution still goes through handle.
            CytaDor.LOGGER.warn("AS-Outline: greffe de l'autocompletion echouee: {}", t.toString());
        }
    }

    /**
     * {@code true} = consommer (ne pas transmettre au serveur).
     */
    public static boolean handle(final String command) {
        // false pour toutes les commandes qui ne sont pas la nôtre.
        final String root = command.split(" ", 2)[0];
        // The first word is compared exactly and case-sensitively, so the text arrives without its
        // slash. For example, "astoutline reset" gives "astoutline", and an empty command gives ""
        // and returns false.
        if (!root.equals("astoutline")) return false;
        final CommandDispatcher<class_2168> d
                = dispatcherFor(class_310.method_1551().method_1562());
        // If the build failed, the command is not consumed and goes on as usual.
        if (d == null) return false;
        try {
            // The dispatcher parses the full text, root literal included.
            d.execute(command, source());
        } catch (final CommandSyntaxException e) {
            // Syntax errors are shown in red, and the command still counts as consumed.
            sendChat(class_2561.method_43470("§c" + e.getMessage()));
        } catch (final Throwable t) {
            sendChat(class_2561.method_43470("§cAS-Outline: " + t));
            CytaDor.LOGGER.warn("AS-Outline: echec de la commande client", t);
        }
        // Once the root matches and a dispatcher exists, the command is consumed even when it
        // failed.
        return true;
    }

    private static void sendChat(final class_2561 c) {
        final class_310 mc = class_310.method_1551();
        // With no player, the message is dropped.
        if (mc.field_1724 != null) mc.field_1724.method_43496(c);
    }

    /**
     * A new source is built for each execution. Without a player it falls back to fixed defaults
     * and the name "client".
     */
    private static class_2168 source() {
        final class_310 mc = class_310.method_1551();
        final class_243 pos = mc.field_1724 != null ? mc.field_1724.method_19538() : class_243.field_1353;
        final class_241 rot = mc.field_1724 != null ? mc.field_1724.method_5802() : class_241.field_1340;
        final String name = mc.field_1724 != null ? mc.field_1724.method_7334().getName() : "client";
        return new class_2168(class_2165.field_17395, pos, rot, null, 4, name,
                class_2561.method_43470(name), null, mc.field_1724) {
            // Feedback goes only to local chat, and allowLogging is ignored.
            @Override public void method_9226(final Supplier<class_2561> message, final boolean allowLogging) {
                sendChat(message.get());
            }
            @Override public void method_9213(final class_2561 errorMessage) {
                sendChat(class_2561.method_43470("§c").method_10852(errorMessage));
            }
            public class_8839 method_54307(final class_8935 argType) {
                return super.method_9231(argType);
            }
        };
    }
}
