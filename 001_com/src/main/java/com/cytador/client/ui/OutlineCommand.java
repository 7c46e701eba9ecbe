/*
 * Builds the /astoutline Brigadier command tree. Its subcommands set static flags in
 * OutlineConfig, DeferredSilhouette and PerfProbe, edit the OutlineConfig.customItemIds whitelist,
 * print the current settings, open OutlineConfigScreen or run TestChests.build(). Each leaf reads
 * its argument, writes the shared static state, runs any follow-up call that the change needs and
 * replies through sendSuccess or sendFailure. Where a leaf calls OutlineConfigStore.save(), it
 * does so after assigning the field. The flatcache, perf, force and debugspawn leaves do not call
 * save. Whitelist edits call OutlineTargets.invalidateCustom() before saving.
 */
package com.cytador.client.ui;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.cytador.client.DeferredSilhouette;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.PerfProbe;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.debug.TestChests;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class OutlineCommand {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private OutlineCommand() {}

    /**
     * buildContext is used only by ItemArgument.item for the item add argument. Every subcommand
     * is chained with then() under the single root literal astoutline.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext buildContext) {
        dispatcher.register(Commands.literal("astoutline")
                .then(Commands.literal("testchests")
                        .executes(ctx -> {
                            // The component is built once when the command runs, and the lambda
                            // captures it, so the supplier passed to sendSuccess returns that same
                            // message.
                            Component msg = TestChests.build();
                            // The false argument keeps this feedback from being broadcast to
                            // operators. As in the other leaves, returning 1 reports one success
                            // to Brigadier.
                            ctx.getSource().sendSuccess(() -> msg, false);
                            return 1;
                        }))
                .then(Commands.literal("mobocclusion")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // BoolArgumentType accepts only true or false. The field is
                                    // set first and saved afterwards.
                                    OutlineConfig.mobBodyOcclusion =
                                            BoolArgumentType.getBool(ctx, "value");
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r mobocclusion = "
                                                    + OutlineConfig.mobBodyOcclusion
                                                    + " §7(occlusion des outlines par les corps "
                                                    + "de mobs)"), false);
                                    return 1;
                                })))
                .then(Commands.literal("flatcache")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    DeferredSilhouette.flatCacheEnabled =
                                            BoolArgumentType.getBool(ctx, "value");
                                    // The mesh cache is cleared on every change of the flag, in
                                    // either direction, so the switch between the cached path and
                                    // the putBulkData path named in the reply starts from an empty
                                    // cache.
                                    DeferredSilhouette.invalidateMeshCache();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r flatcache = "
                                                    + DeferredSilhouette
                                                    .flatCacheEnabled
                                                    + " §7(cache de géométrie aplatie ; false = "
                                                    + "chemin d'origine putBulkData)"), false);
                                    return 1;
                                })))
                .then(Commands.literal("perf")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    PerfProbe.enabled =
                                            BoolArgumentType.getBool(ctx, "value");
                                    // The probe is reset whether it is being turned on or off, so
                                    // the next overlay starts from fresh counts.
                                    PerfProbe.reset();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r perf = "
                                                    + PerfProbe.enabled
                                                    + " §7(overlay des chronos par poste, "
                                                    + "moyenne/frame — non persisté)"), false);
                                    return 1;
                                })))
                .then(Commands.literal("deferred")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // The reply tells the user a relog is advised after changing
                                    // this flag.
                                    OutlineConfig.forceDeferred = BoolArgumentType.getBool(ctx, "value");
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r deferred = " + OutlineConfig.forceDeferred
                                                    + " §7(force le chemin différé sans shaders "
                                                    + "— packs Sodium & co ; relog conseillé)"), false);
                                    return 1;
                                })))
                .then(Commands.literal("shadermask")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Saved like the other persistent flags. The reply explains
                                    // that false stops the arm and body capture under shaders.
                                    OutlineConfig.playerMaskUnderShaders =
                                            BoolArgumentType.getBool(ctx, "value");
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r shadermask = "
                                                    + OutlineConfig.playerMaskUnderShaders
                                                    + " §7(false = coupe la capture bras/corps "
                                                    + "sous shaders ; fix Euphoria)"), false);
                                    return 1;
                                })))
                .then(Commands.literal("show")
                        .executes(ctx -> {
                            // String.format uses the default locale, so the decimal separator
                            // depends on it. For example, radius 3.0 prints as 3.0 and intensity
                            // 0.5 as 0.50. custom shows only the number of whitelist entries; item
                            // list prints the ids themselves.
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    String.format(
                                            "§dAS-Outline§r enabled=%s radius=%.1f intensity=%.2f " +
                                                    "color=(%.2f,%.2f,%.2f) custom=%d",
                                            OutlineConfig.enabled,
                                            OutlineConfig.radius,
                                            OutlineConfig.intensity,
                                            OutlineConfig.colorR,
                                            OutlineConfig.colorG,
                                            OutlineConfig.colorB,
                                            OutlineConfig.customItemIds.size())
                            ), false);
                            return 1;
                        }))
                .then(Commands.literal("gui")
                        .executes(ctx -> {
                            // Open the screen as a task on the client thread
                            Minecraft.getInstance().tell(() ->
                                    Minecraft.getInstance().setScreen(
                                            new OutlineConfigScreen()));
                            // Returns 1 right away because tell() only queues the task, so the
                            // screen opens later on the client thread.
                            return 1;
                        }))
                .then(Commands.literal("force")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // A debug-only flag that is not saved, so it changes only the
                                    // in-memory OutlineConfig value.
                                    OutlineConfig.forceOutlineAll = BoolArgumentType.getBool(ctx, "enabled");
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r forceOutlineAll = "
                                                    + OutlineConfig.forceOutlineAll + " §7(DEBUG)"), false);
                                    return 1;
                                })))
                // Debug mode: shows or hides the Occlusion + Debug menu tabs — persisted via config.
                .then(Commands.literal("debug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Unlike force and debugspawn, this flag is saved. The reply
                                    // reports whether the Occlusion and Debug tabs are now visible
                                    // or hidden in the menu.
                                    OutlineConfig.debugMode = BoolArgumentType.getBool(ctx, "enabled");
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r debug = " + OutlineConfig.debugMode
                                                    + " §7(onglets Occlusion + Debug "
                                                    + (OutlineConfig.debugMode ? "visibles" : "masqués")
                                                    + " dans le menu)"), false);
                                    return 1;
                                })))
                .then(Commands.literal("debugspawn")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Not saved. The reply explains that green marks the rune
                                    // spawn mask and red marks the spawn point.
                                    OutlineConfig.debugSpawnMask =
                                            BoolArgumentType.getBool(ctx, "enabled");
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r debugSpawnMask = "
                                                    + OutlineConfig.debugSpawnMask
                                                    + " §7(vert = masque de spawn des "
                                                    + "runes ; rouge = point de spawn)"),
                                            false);
                                    return 1;
                                })))
                .then(Commands.literal("item")
                        .then(Commands.literal("add")
                                .then(Commands.argument("item", ItemArgument.item(buildContext))
                                        .executes(ctx -> {
                                            // ItemArgument resolves the typed item, and
                                            // BuiltInRegistries.ITEM.getKey maps it back to its
                                            // namespaced registry id, such as minecraft:diamond.
                                            ItemInput input = ItemArgument.getItem(ctx, "item");
                                            ResourceLocation id = BuiltInRegistries.ITEM.getKey(input.getItem());
                                            // On a null key, the command replies with a failure,
                                            // returns 0 and leaves the whitelist untouched.
                                            if (id == null) {
                                                ctx.getSource().sendFailure(Component.literal("Item invalide"));
                                                return 0;
                                            }
                                            // Ids are stored as the full string form of the
                                            // ResourceLocation, which is the exact text that item
                                            // remove compares against.
                                            OutlineConfig.customItemIds.add(id.toString());
                                            OutlineTargets.invalidateCustom();
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r added §a" + id + "§r to whitelist"), false);
                                            return 1;
                                        })))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("itemId", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // greedyString takes the rest of the line. trim() and
                                            // the regex then strip one pair of surrounding quotes,
                                            // so "minecraft:stone" in quotes becomes
                                            // minecraft:stone. The match is exact, so a bare stone
                                            // does not remove minecraft:stone.
                                            String id = StringArgumentType.getString(ctx, "itemId").trim().replaceAll("^\"(.*)\"$", "$1");
                                            boolean removed = OutlineConfig.customItemIds.remove(id);
                                            // The targets are invalidated and the config saved
                                            // only when an entry was actually removed; a miss
                                            // changes nothing.
                                            if (removed) {
                                                OutlineTargets.invalidateCustom();
                                                OutlineConfigStore.save();
                                            }
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "§dAS-Outline§r " + (removed
                                                            ? "removed §c" + id + "§r from whitelist"
                                                            : "§c" + id + "§r was not in whitelist")), false);
                                            // A miss returns 0 to Brigadier even though the reply
                                            // is sent with sendSuccess.
                                            return removed ? 1 : 0;
                                        })))
                        .then(Commands.literal("list")
                                .executes(ctx -> {
                                    if (OutlineConfig.customItemIds.isEmpty()) {
                                        ctx.getSource().sendSuccess(() ->
                                                Component.literal("§dAS-Outline§r whitelist: §7(empty)"), false);
                                    } else {
                                        ctx.getSource().sendSuccess(() ->
                                                Component.literal("§dAS-Outline§r whitelist:"), false);
                                        // Sends one chat line per id, in the collection's
                                        // iteration order.
                                        OutlineConfig.customItemIds.forEach(id ->
                                                ctx.getSource().sendSuccess(() ->
                                                        Component.literal(" §a• §r" + id), false));
                                    }
                                    return 1;
                                }))
                        .then(Commands.literal("clear")
                                .executes(ctx -> {
                                    // The size is captured before clear() so the reply can report
                                    // how many entries were dropped. Invalidation and saving run
                                    // even when the list was already empty.
                                    int n = OutlineConfig.customItemIds.size();
                                    OutlineConfig.customItemIds.clear();
                                    OutlineTargets.invalidateCustom();
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§dAS-Outline§r cleared whitelist (" + n + " items)"), false);
                                    return 1;
                                })))
        );
    }
}
