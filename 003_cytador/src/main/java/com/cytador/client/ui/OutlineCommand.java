/*
 * Builds one client command tree under the literal astoutline and registers it on the given
 * dispatcher. Each branch is a literal subcommand, sometimes followed by a bool, item or
 * greedy-string argument, and its executor writes a static field of OutlineConfig,
 * DeferredSilhouette or PerfProbe, then reports the result to the command source. Settings meant
 * to persist call OutlineConfigStore.save() right after the write, so the stored file matches
 * memory. Whitelist edits also call OutlineTargets.invalidateCustom() before saving, so data
 * derived from customItemIds is rebuilt. Executors return 1 on success, and 0 when an item lookup
 * fails or a removal finds nothing.
 */
package com.cytador.client.ui;

import com.mojang.brigadier.CommandDispatcher;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.debug.TestChests;

import net.minecraft.class_2287;
import net.minecraft.class_2290;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7157;
import net.minecraft.class_7923;

/**
 * Commandes client, toutes sous {@code /astoutline}. Certaines modifications de {@link OutlineConfig}
 * sont persistées via {@link OutlineConfigStore}.
 * La whitelist se gère via {@code /astoutline item add <id> | remove <id> | list | clear}.
 */
public final class OutlineCommand {
    private OutlineCommand() {}

    /**
     * The whole tree goes to the dispatcher in a single register call, so every subcommand exists
     * once this returns. buildContext is used only by the item argument of item add, which needs
     * it to resolve and suggest registry items.
     */
    public static void register(CommandDispatcher<net.minecraft.class_2168> dispatcher, class_7157 buildContext) {
        dispatcher.register(net.minecraft.class_2170.method_9247("astoutline")
            // Coffres de test.
            .then(net.minecraft.class_2170.method_9247("testchests").executes(ctx -> {
                // The text from TestChests.build() is computed once per invocation and captured,
                // so the lazy feedback supplier returns that same instance.
                class_2561 msg = TestChests.build();
                ctx.getSource().method_9226(() -> msg, false);
                return 1;
            }))
            // Occlusion du surlignage par les corps de mobs (true) ou surlignés à travers (false)
            .then(net.minecraft.class_2170.method_9247("mobocclusion")
                .then(net.minecraft.class_2170.method_9244("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        // The argument is read back under the name value, which must match the
                        // name declared on the argument node; with a different name, Brigadier
                        // throws when the command runs.
                        OutlineConfig.mobBodyOcclusion =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "value");
                        // Saved at once so the choice survives a restart; flatcache, perf, force
                        // and debugspawn below never reach the store.
                        OutlineConfigStore.save();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r mobocclusion = " + OutlineConfig.mobBodyOcclusion
                                + " §7(occlusion des outlines par les corps de mobs)"), false);
                        return 1;
                    })))
            // Cache de géométrie aplatie (true) ou chemin d'origine putBulkData (false).
            // Non persisté.
            .then(net.minecraft.class_2170.method_9247("flatcache")
                .then(net.minecraft.class_2170.method_9244("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        // The flag is written before the mesh cache is invalidated, so any
                        // geometry built afterwards follows the new mode. Nothing here saves it,
                        // so it lives only in the static field.
                        com.cytador.client.DeferredSilhouette.flatCacheEnabled =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "value");
                        // Called on every toggle, even when the value does not change, so geometry
                        // cached under the previous mode is discarded.
                        com.cytador.client.DeferredSilhouette.invalidateMeshCache();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r flatcache = " + com.cytador.client.DeferredSilhouette.flatCacheEnabled
                                + " §7(cache de géométrie aplatie ; false = chemin d'origine putBulkData)"), false);
                        return 1;
                    })))
            // Overlay des chronos par poste (temps moyen/frame).
            // Non persisté : les mesures sont remises à zéro à chaque bascule.
            .then(net.minecraft.class_2170.method_9247("perf")
                .then(net.minecraft.class_2170.method_9244("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        com.cytador.client.PerfProbe.enabled =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "value");
                        // reset runs whether perf is switched on or off, so averages shown after
                        // enabling start from fresh samples instead of mixing with an earlier run.
                        com.cytador.client.PerfProbe.reset();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r perf = " + com.cytador.client.PerfProbe.enabled
                                + " §7(overlay des chronos par poste, moyenne/frame — non persisté)"), false);
                        return 1;
                    })))
            // Force le chemin différé (sans shaders).
            // Persistant ; relog conseillé.
            .then(net.minecraft.class_2170.method_9247("deferred")
                .then(net.minecraft.class_2170.method_9244("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        OutlineConfig.forceDeferred =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "value");
                        // Saved like mobocclusion. Only the feedback text suggests reconnecting;
                        // this executor does not switch the render path itself.
                        OutlineConfigStore.save();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r deferred = " + OutlineConfig.forceDeferred
                                + " §7(force le chemin différé sans shaders — packs Sodium & co ; relog conseillé)"), false);
                        return 1;
                    })))
            // Capture du masque joueur sous shaders ; false = coupe la capture bras/corps
            // sous shaders. Persistant.
            .then(net.minecraft.class_2170.method_9247("shadermask")
                .then(net.minecraft.class_2170.method_9244("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        OutlineConfig.playerMaskUnderShaders =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "value");
                        // Persisted, so turning off the player mask capture under shaders stays in
                        // effect across sessions.
                        OutlineConfigStore.save();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r shadermask = " + OutlineConfig.playerMaskUnderShaders
                                + " §7(false = coupe la capture bras/corps sous shaders ; fix Euphoria)"), false);
                        return 1;
                    })))
            .then(net.minecraft.class_2170.method_9247("show").executes(ctx -> {
                // Format specifiers round half up and follow the default locale, e.g. radius 3.25
                // prints as 3.3, or 3,3 under a French locale. custom shows only the size of the
                // whitelist; item list prints its contents.
                ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
                    "§dAS-Outline§r enabled=%s radius=%.1f intensity=%.2f color=(%.2f,%.2f,%.2f) custom=%d",
                    OutlineConfig.enabled, OutlineConfig.radius, OutlineConfig.intensity,
                    OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB,
                    OutlineConfig.customItemIds.size())), false);
                return 1;
            }))
            .then(net.minecraft.class_2170.method_9247("gui").executes(ctx -> {
                // The screen is not set directly from the executor; it is passed to method_18858
                // as a task, and both lookups go through the instance returned by method_1551.
                net.minecraft.class_310.method_1551().method_18858(
                    () -> net.minecraft.class_310.method_1551().method_1507(new OutlineConfigScreen()));
                return 1;
            }))
            // Interrupteur DEBUG : force le contour sur tout. Non persisté.
            .then(net.minecraft.class_2170.method_9247("force")
                .then(net.minecraft.class_2170.method_9244("enabled", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        // Debug switch with no save call, and its argument is named enabled, not
                        // value, so getBool must use that name.
                        OutlineConfig.forceOutlineAll =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "enabled");
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r forceOutlineAll = " + OutlineConfig.forceOutlineAll + " §7(DEBUG)"), false);
                        return 1;
                    })))
            // Mode debug (onglets Occlusion + Debug dans le menu). Persistant.
            .then(net.minecraft.class_2170.method_9247("debug")
                .then(net.minecraft.class_2170.method_9244("enabled", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        OutlineConfig.debugMode =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "enabled");
                        // Persisted, and the feedback wording switches between visible and hidden
                        // based on the new value.
                        OutlineConfigStore.save();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r debug = " + OutlineConfig.debugMode
                                + " §7(onglets Occlusion + Debug "
                                + (OutlineConfig.debugMode ? "visibles" : "masqués") + " dans le menu)"), false);
                        return 1;
                    })))
            // Affichage du masque de spawn des runes (vert = masque, rouge = point de spawn).
            // Non persisté.
            .then(net.minecraft.class_2170.method_9247("debugspawn")
                .then(net.minecraft.class_2170.method_9244("enabled", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                    .executes(ctx -> {
                        // Not saved; only the in-memory flag and the feedback change.
                        OutlineConfig.debugSpawnMask =
                            com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "enabled");
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r debugSpawnMask = " + OutlineConfig.debugSpawnMask
                                + " §7(vert = masque de spawn des runes ; rouge = point de spawn)"), false);
                        return 1;
                    })))
            .then(net.minecraft.class_2170.method_9247("item")
                // Ajout via l'argument d'item (avec suggestions) : l'objet doit exister dans le registre
                .then(net.minecraft.class_2170.method_9247("add")
                    .then(net.minecraft.class_2170.method_9244("item",
                            class_2287.method_9776(buildContext))
                        .executes(ctx -> {
                            // The parsed item is mapped back to its registry identifier, so the
                            // whitelist stores namespaced id strings such as minecraft:stone
                            // rather than item objects.
                            class_2290 input = class_2287.method_9777(ctx, "item");
                            class_2960 id = class_7923.field_41178.method_10221(input.method_9785());
                            // On a null id, an error goes to the source and 0 is returned without
                            // touching the whitelist, the targets or the file.
                            if (id == null) {
                                ctx.getSource().method_9213(class_2561.method_43470("Item invalide"));
                                return 0;
                            }
                            // The return value of add is ignored, so adding an id already present
                            // still invalidates, saves and reports it as added; whether a
                            // duplicate is kept depends on the collection behind customItemIds.
                            OutlineConfig.customItemIds.add(id.toString());
                            OutlineTargets.invalidateCustom();
                            OutlineConfigStore.save();
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                "§dAS-Outline§r added §a" + id + "§r to whitelist"), false);
                            return 1;
                        })))
                // Retrait par identifiant brut (chaîne libre, comparée telle quelle)
                .then(net.minecraft.class_2170.method_9247("remove")
                    .then(net.minecraft.class_2170.method_9244("itemId",
                            com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // The greedy string takes the rest of the line, is trimmed, and then
                            // loses one pair of surrounding double quotes: an input of
                            // "minecraft:stone" padded with spaces becomes minecraft:stone. The id
                            // is not checked against the registry, so ids of items that no longer
                            // exist can still be removed.
                            String id = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "itemId").trim().replaceAll("^\"(.*)\"$", "$1");
                            // Matching is an exact, case-sensitive string comparison, so
                            // Minecraft:Stone does not remove minecraft:stone.
                            boolean removed = OutlineConfig.customItemIds.remove(id);
                            // Only a real removal invalidates and saves; a miss leaves memory and
                            // file unchanged and makes the command return 0.
                            if (removed) {
                                OutlineTargets.invalidateCustom();
                                OutlineConfigStore.save();
                            }
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                "§dAS-Outline§r " + (removed
                                    ? "removed §c" + id + "§r from whitelist"
                                    : "§c" + id + "§r was not in whitelist")), false);
                            return removed ? 1 : 0;
                        })))
                .then(net.minecraft.class_2170.method_9247("list").executes(ctx -> {
                    // An empty whitelist gives one line; otherwise a header is followed by one
                    // feedback line per id, in the iteration order of customItemIds.
                    if (OutlineConfig.customItemIds.isEmpty()) {
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r whitelist: §7(empty)"), false);
                    } else {
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§dAS-Outline§r whitelist:"), false);
                        OutlineConfig.customItemIds.forEach(id ->
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                " §a• §r" + id), false));
                    }
                    return 1;
                }))
                .then(net.minecraft.class_2170.method_9247("clear").executes(ctx -> {
                    // The size is captured before clearing for the message. Clear always
                    // invalidates, saves and returns 1, even when the whitelist was already empty.
                    int n = OutlineConfig.customItemIds.size();
                    OutlineConfig.customItemIds.clear();
                    OutlineTargets.invalidateCustom();
                    OutlineConfigStore.save();
                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                        "§dAS-Outline§r cleared whitelist (" + n + " items)"), false);
                    return 1;
                }))));
    }
}
