/*
 * Builds a client-side Brigadier tree under the "astoutline" literal whose subcommands write
 * parsed arguments straight into static fields on OutlineConfig, PlayerMaskRenderer and PerfProbe,
 * then echo the new value to the command source. Only the deferred, shadermask and debug toggles
 * and the item whitelist edits call OutlineConfigStore.save(). The remaining toggles change the
 * in-memory field alone. Each whitelist edit to customItemIds is followed by
 * OutlineTargets.invalidateCustom() before saving. register needs the CommandBuildContext because
 * ItemArgument.item uses it to parse item names against the registries.
 */
package com.cytador.client.ui;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.PerfProbe;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.ContourCompat;
import com.cytador.client.debug.TestChests;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class OutlineCommand {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private OutlineCommand() {}

    /**
     * Each executes lambda returns 1 when the command did its work and 0 on the two failure paths
     * (unknown item key, removal of an id not in the whitelist), which Brigadier reports as the
     * command's result count.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext) {
        dispatcher.register(
                Commands.literal("astoutline")

                        .then(Commands.literal("debugdepth")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 2))
                                        .executes(ctx -> {
                                            // The integer(0, 2) parser rejects values outside 0..2
                                            // before this lambda runs, so no clamping is needed
                                            // here; the field keeps its old value on a rejected
                                            // input.
                                            OutlineConfig.debugDepth = IntegerArgumentType.getInteger(ctx, "value");
                                            // sendSuccess takes a supplier so the message is built
                                            // only when feedback is sent, and false keeps it from
                                            // being broadcast to other operators.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r debugdepth = " + OutlineConfig.debugDepth
                                                            + " §7(1 = ecart de profondeur des corps, 2 = masque joueur en rouge)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("depthbias")
                                .then(Commands.argument("value", FloatArgumentType.floatArg(-2f, 2f))
                                        .executes(ctx -> {
                                            // Copied into a local so the message supplier reports
                                            // the parsed value; the parser limits it to -2..2.
                                            float v = FloatArgumentType.getFloat(ctx, "value");
                                            OutlineConfig.depthBias = v;
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r depthbias = " + v
                                                            + " §7(normalise sur 32 blocs ; -1 = coupe des qu'il y a de l'alpha)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("masqueshaders")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 2))
                                        .executes(ctx -> {
                                            // Like depthbias and debugdepth, this is not followed
                                            // by OutlineConfigStore.save(), so only the in-memory
                                            // field changes.
                                            int v = IntegerArgumentType.getInteger(ctx, "value");
                                            PlayerMaskRenderer.rbMasqueSousShaders = v;
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r masqueshaders = " + v
                                                            + " §7(0 pas de masque, 1 une capture par image, 2 les deux)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("masqueitem")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // The message reads the field back after the
                                            // assignment, so it shows exactly what was stored.
                                            PlayerMaskRenderer.rbAutoriserItem = BoolArgumentType.getBool(ctx, "value");
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r masqueitem = "
                                                            + PlayerMaskRenderer.rbAutoriserItem), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("braspreleve")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            PlayerMaskRenderer.rbBrasPreleve = BoolArgumentType.getBool(ctx, "value");
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r braspreleve = "
                                                            + PlayerMaskRenderer.rbBrasPreleve), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("auditcompat").executes(ctx -> {
                            // One chat line per returned string; an empty result sends nothing yet
                            // still counts as success.
                            for (String ligne : ContourCompat.auditerIdentifiants())
                                ctx.getSource().sendSuccess(() -> Component.literal(ligne), false);
                            return 1;
                        }))

                        .then(Commands.literal("testchests").executes(ctx -> {
                            // Built once, outside the supplier, so TestChests.build() runs exactly
                            // once per invocation no matter when the supplier is evaluated.
                            Component msg = TestChests.build();
                            ctx.getSource().sendSuccess(() -> msg, false);
                            return 1;
                        }))

                        .then(Commands.literal("perf")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            PerfProbe.enabled = BoolArgumentType.getBool(ctx, "value");
                                            // reset() runs whether the probe is switched on or
                                            // off, so measurements start over after every toggle.
                                            PerfProbe.reset();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r perf = " + PerfProbe.enabled
                                                            + " §7(overlay des chronos par poste, moyenne/frame, non persisté)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("deferred")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            OutlineConfig.forceDeferred = BoolArgumentType.getBool(ctx, "value");
                                            // Saved after the assignment so the stored value
                                            // matches the one just set and echoed.
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r deferred = " + OutlineConfig.forceDeferred
                                                            + " §7(force le chemin différé sans shaders, packs Sodium & co ; relog conseillé)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("shadermask")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            OutlineConfig.playerMaskUnderShaders = BoolArgumentType.getBool(ctx, "value");
                                            // Same order as deferred: assign, save, then report.
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r shadermask = " + OutlineConfig.playerMaskUnderShaders
                                                            + " §7(false = coupe la capture bras/corps sous shaders ; fix Euphoria)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("gui").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            // Queued through mc.execute rather than done inline, so the screen
                            // change runs as its own client-thread task after the command handler
                            // has returned.
                            mc.execute(() -> mc.setScreenAndShow(new OutlineConfigScreen()));
                            return 1;
                        }))

                        .then(Commands.literal("force")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // Not saved, so this override lives only in memory.
                                            OutlineConfig.forceOutlineAll = BoolArgumentType.getBool(ctx, "enabled");
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r forceOutlineAll = " + OutlineConfig.forceOutlineAll + " §7(DEBUG)"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("debug")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            OutlineConfig.debugMode = BoolArgumentType.getBool(ctx, "enabled");
                                            // Saved so the menu's tab visibility survives the next
                                            // load of the config.
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r debug = " + OutlineConfig.debugMode
                                                            + " §7(onglets Occlusion + Debug " + (OutlineConfig.debugMode ? "visibles" : "masqués") + " dans le menu)"), false);
                                            return 1;
                                        })))


                        .then(Commands.literal("item")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("item", ItemArgument.item(buildContext))
                                                .executes(ctx -> {
                                                    ItemInput input = ItemArgument.getItem(ctx, "item");
                                                    // Resolves the parsed item to its registry key, e.g.
                                                    // a diamond becomes minecraft:diamond; a null key is
                                                    // reported as a failure with result 0 and nothing
                                                    // changed.
                                                    Identifier id = BuiltInRegistries.ITEM.getKey(input.item().value());
                                                    if (id == null) { ctx.getSource().sendFailure(Component.literal("Item invalide")); return 0; }
                                                    // Stored as the full namespace:path string from
                                                    // Identifier.toString, which is the form remove must
                                                    // match.
                                                    OutlineConfig.customItemIds.add(id.toString());
                                                    // Invalidated before saving so the new id is taken
                                                    // into account by OutlineTargets.
                                                    OutlineTargets.invalidateCustom();
                                                    OutlineConfigStore.save();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "§dAS-Outline§r added §a" + id + "§r to whitelist"
                                                    ), false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("itemId", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // greedyString takes the rest of the line; trim()
                                                    // drops outer spaces and the regex strips one pair
                                                    // of surrounding quotes, so "minecraft:diamond" in
                                                    // quotes becomes minecraft:diamond, while a lone
                                                    // opening quote is left in place.
                                                    String id = StringArgumentType.getString(ctx, "itemId").trim().replaceAll("^\"(.*)\"$", "$1");
                                                    // Matching is exact string equality, so a bare
                                                    // "diamond" does not remove the stored
                                                    // "minecraft:diamond".
                                                    boolean removed = OutlineConfig.customItemIds.remove(id);
                                                    // Invalidation and saving happen only when an id was
                                                    // actually removed.
                                                    if (removed) {
                                                        OutlineTargets.invalidateCustom();
                                                        OutlineConfigStore.save();
                                                    }
                                                    // Both outcomes go through sendSuccess; only the
                                                    // return value distinguishes them.
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "§dAS-Outline§r " + (removed ? "removed §c" + id + "§r from whitelist" : "§c" + id + "§r was not in whitelist")
                                                    ), false);
                                                    return removed ? 1 : 0;
                                                })))
                                .then(Commands.literal("list").executes(ctx -> {
                                    // An empty whitelist gets a single placeholder line instead of
                                    // a bare header.
                                    if (OutlineConfig.customItemIds.isEmpty()) {
                                        ctx.getSource().sendSuccess(() -> Component.literal("§dAS-Outline§r whitelist: §7(empty)"), false);
                                    } else {
                                        ctx.getSource().sendSuccess(() -> Component.literal("§dAS-Outline§r whitelist:"), false);
                                        // One chat line per stored id, in the collection's
                                        // iteration order.
                                        OutlineConfig.customItemIds.forEach(id ->
                                                ctx.getSource().sendSuccess(() -> Component.literal(" §a• §r" + id), false));
                                    }
                                    return 1;
                                }))
                                .then(Commands.literal("clear").executes(ctx -> {
                                    // Size is captured before clear() so the message can report
                                    // how many entries were dropped.
                                    int n = OutlineConfig.customItemIds.size();
                                    OutlineConfig.customItemIds.clear();
                                    // Invalidation and saving run even when the whitelist was
                                    // already empty, and the command always returns 1.
                                    OutlineTargets.invalidateCustom();
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r cleared whitelist (" + n + " items)"
                                    ), false);
                                    return 1;
                                })))

        );
    }

}
