/*
 * Registers the client-side /astoutline command tree and turns each subcommand into a direct write
 * to the static OutlineConfig fields. Brigadier parses and range-checks every argument before an
 * executes lambda runs, so the lambdas only copy already-parsed values into the config. Persistent
 * settings are followed by OutlineConfigStore.save() and a chat echo of the new value. The force,
 * debug and debugspawn switches skip the save and change only the in-memory config. Lambdas return
 * 1 on success, while item add returns 0 for a null registry key and item remove returns 0 when
 * nothing was removed.
 */
package com.cytador.client;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Subscribed on the GAME bus because RegisterClientCommandsEvent is fired there, and limited to
 * the client distribution so the command exists without any server-side registration.
 */
@EventBusSubscriber(
        modid = "astoutline",
        bus = EventBusSubscriber.Bus.GAME,
        value = Dist.CLIENT
)
public final class OutlineCommand {

    private OutlineCommand() {}

    /**
     * Receives a dispatcher and a build context for each command registration pass; the build
     * context is what lets ItemArgument resolve item ids further down.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        // Every subcommand hangs off this single root literal through chained then calls, so
        // adding a subcommand means adding another then to this builder; the whole tree goes in
        // with one register call.
        event.getDispatcher().register(
                Commands.literal("astoutline")
                        // /astoutline toggle
                        .then(Commands.literal("toggle").executes(ctx -> {
                            // Flips the master switch, so a second toggle restores the previous
                            // value.
                            OutlineConfig.enabled = !OutlineConfig.enabled;
                            // Saved immediately so the new state survives a restart; every
                            // persistent setting below uses the same write, save, echo order.
                            OutlineConfigStore.save();
                            // The message is built lazily through a supplier, and the false flag
                            // keeps it from being broadcast to operators. It reads the field after
                            // the write, so it echoes the stored value.
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("§dAS-Outline§r enabled = " + OutlineConfig.enabled),
                                    false);
                            // Brigadier treats the returned int as the command result, and 1
                            // signals one successful execution.
                            return 1;
                        }))

                        // /astoutline radius <1..30>
                        .then(Commands.literal("radius")
                                .then(Commands.argument("value", FloatArgumentType.floatArg(1.0F, 30.0F))
                                        .executes(ctx -> {
                                            // floatArg(1, 30) rejects out-of-range values at parse
                                            // time, e.g. "radius 45" fails with a syntax error and
                                            // this line never runs, so radius stays within 1 to
                                            // 30.
                                            OutlineConfig.radius = FloatArgumentType.getFloat(ctx, "value");
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r radius = " + OutlineConfig.radius),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline intensity <0.1..3.0>
                        .then(Commands.literal("intensity")
                                .then(Commands.argument("value", FloatArgumentType.floatArg(0.1F, 3.0F))
                                        .executes(ctx -> {
                                            // Bounded to 0.1..3.0 by the argument type, so
                                            // intensity can never be set to zero or below through
                                            // this command.
                                            OutlineConfig.intensity = FloatArgumentType.getFloat(ctx, "value");
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r intensity = " + OutlineConfig.intensity),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline glow <0..3>  (intensité du glow)
                        .then(Commands.literal("glow")
                                .then(Commands.argument("value", FloatArgumentType.floatArg(0.0F, 3.0F))
                                        .executes(ctx -> {
                                            // Unlike intensity, glow accepts 0 as its lowest value
                                            // within the 0..3 range.
                                            OutlineConfig.glowIntensity = FloatArgumentType.getFloat(ctx, "value");
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r glow = " + OutlineConfig.glowIntensity),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline distancefade <0..1>  (atténuation selon distance)
                        .then(Commands.literal("distancefade")
                                .then(Commands.argument("value", FloatArgumentType.floatArg(0.0F, 1.0F))
                                        .executes(ctx -> {
                                            // The 0..1 range matches the echo text: 0 means no
                                            // distance attenuation and 1 the maximum.
                                            OutlineConfig.distanceFade = FloatArgumentType.getFloat(ctx, "value");
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r distancefade = "
                                                            + OutlineConfig.distanceFade + " §7(0 = aucune atténuation, 1 = max)"),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline mobocclusion <true|false>  (occlusion des outlines par les mobs)
                        .then(Commands.literal("mobocclusion")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // bool() accepts only true or false, and any other
                                            // token fails parsing before this runs.
                                            OutlineConfig.mobBodyOcclusion = BoolArgumentType.getBool(ctx, "value");
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r mobocclusion = "
                                                            + OutlineConfig.mobBodyOcclusion
                                                            + " §7(occlusion des outlines par les corps de mobs)"),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline shadermask <true|false>  (capture bras/corps sous shaders)
                        .then(Commands.literal("shadermask")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // According to its echo text, false turns off arm and
                                            // body capture while shaders are active.
                                            OutlineConfig.playerMaskUnderShaders = BoolArgumentType.getBool(ctx, "value");
                                            OutlineConfigStore.save();
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r shadermask = "
                                                            + OutlineConfig.playerMaskUnderShaders
                                                            + " §7(false = coupe la capture bras/corps sous shaders ; fix Euphoria)"),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline color <r> <g> <b>
                        .then(Commands.literal("color")
                                .then(Commands.argument("r", FloatArgumentType.floatArg(0.0F, 1.0F))
                                        .then(Commands.argument("g", FloatArgumentType.floatArg(0.0F, 1.0F))
                                                .then(Commands.argument("b", FloatArgumentType.floatArg(0.0F, 1.0F))
                                                        .executes(ctx -> {
                                                            // Each channel is a 0..1 float, e.g. "color 1 0 0.5"
                                                            // stores (1.0, 0.0, 0.5). All three channels are
                                                            // written before the HSV conversion reads them.
                                                            OutlineConfig.colorR = FloatArgumentType.getFloat(ctx, "r");
                                                            OutlineConfig.colorG = FloatArgumentType.getFloat(ctx, "g");
                                                            OutlineConfig.colorB = FloatArgumentType.getFloat(ctx, "b");
                                                            // HSV is recomputed from the new RGB so both
                                                            // representations stay in step. Without this, the
                                                            // old hue would remain stored next to the new RGB
                                                            // values.
                                                            float[] hsv = HsvUtil.rgbToHsv(
                                                                    OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB);
                                                            OutlineConfig.hsvH = hsv[0];
                                                            OutlineConfig.hsvS = hsv[1];
                                                            OutlineConfig.hsvV = hsv[2];
                                                            OutlineConfigStore.save();
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal(String.format(
                                                                            "§dAS-Outline§r color = (%.2f, %.2f, %.2f)",
                                                                            OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB)),
                                                                    false);
                                                            return 1;
                                                        })))))

                        // /astoutline reset
                        .then(Commands.literal("reset").executes(ctx -> {
                            // Resets radius, intensity, color, color mode, glow and distance fade.
                            // The enabled flag, mobocclusion, shadermask, the debug flags and the
                            // item whitelist keep their current values.
                            OutlineConfig.radius = 4.0F;
                            OutlineConfig.intensity = 1.0F;
                            // Defaults are given as HSV, the reverse of the color command: here
                            // all three HSV fields are written first, and applyHsv is called only
                            // after that.
                            OutlineConfig.hsvH = 0.861F;
                            OutlineConfig.hsvS = 0.6F;
                            OutlineConfig.hsvV = 1.0F;
                            OutlineConfig.applyHsv();
                            // Forcing MANUAL makes the reset color visible, because OutlineColor
                            // returns these RGB fields for every mode other than CHAMELEON and
                            // RARITY.
                            OutlineConfig.colorMode = OutlineConfig.ColorMode.MANUAL;
                            OutlineConfig.glowIntensity = 0.4F;
                            OutlineConfig.distanceFade = 0.7F;
                            OutlineConfigStore.save();
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("§dAS-Outline§r reset to defaults"),
                                    false);
                            return 1;
                        }))

                        // /astoutline show
                        .then(Commands.literal("show").executes(ctx -> {
                            // Read-only report: it prints enabled, radius, intensity, the RGB
                            // color and the whitelist size, but not glow, distance fade, the color
                            // mode or the debug flags.
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal(String.format(
                                            "§dAS-Outline§r enabled=%s radius=%.1f intensity=%.2f color=(%.2f,%.2f,%.2f) custom=%d",
                                            OutlineConfig.enabled,
                                            OutlineConfig.radius,
                                            OutlineConfig.intensity,
                                            OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB,
                                            OutlineConfig.customItemIds.size()
                                    )),
                                    false);
                            return 1;
                        }))

                        // /astoutline gui  (ouvre l'écran de configuration)
                        .then(Commands.literal("gui").executes(ctx -> {
                            // The screen switch is queued with tell, so it runs as a task on the
                            // client thread instead of inside command execution.
                            Minecraft.getInstance().tell(() ->
                                    Minecraft.getInstance()
                                            .setScreen(new OutlineConfigScreen()));
                            return 1;
                        }))

                        // /astoutline force <true|false>  (DEBUG : outline global)
                        .then(Commands.literal("force")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // No save call follows, so this debug flag changes
                                            // only the in-memory config.
                                            OutlineConfig.forceOutlineAll = BoolArgumentType.getBool(ctx, "enabled");
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r forceOutlineAll = "
                                                            + OutlineConfig.forceOutlineAll + " §7(DEBUG)"),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline debug <true|false>  (DEBUG : affiche le mask silhouette)
                        .then(Commands.literal("debug")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // Like force, this flag is held only in memory and is
                                            // not saved; the echo is tagged DEBUG.
                                            OutlineConfig.debugShowSilhouette = BoolArgumentType.getBool(ctx, "enabled");
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r debugShowSilhouette = "
                                                            + OutlineConfig.debugShowSilhouette + " §7(DEBUG)"),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline debugspawn <true|false>  (DEBUG : masque de spawn des runes
                        // en vert + point de spawn en rouge)
                        .then(Commands.literal("debugspawn")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // According to the echo text, green shows the rune
                                            // spawn mask and red the spawn point; the flag is not
                                            // saved.
                                            OutlineConfig.debugSpawnMask = BoolArgumentType.getBool(ctx, "enabled");
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("§dAS-Outline§r debugSpawnMask = "
                                                            + OutlineConfig.debugSpawnMask
                                                            + " §7(vert = masque de spawn des runes ; rouge = point de spawn)"),
                                                    false);
                                            return 1;
                                        })))

                        // /astoutline item add|remove|list|clear
                        .then(Commands.literal("item")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("item", ItemArgument.item(event.getBuildContext()))
                                                .executes(ctx -> {
                                                    // ItemArgument resolves the token against the item
                                                    // registry at parse time, so unknown ids are
                                                    // rejected before this lambda runs.
                                                    ItemInput input = ItemArgument.getItem(ctx, "item");
                                                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(input.getItem());
                                                    // A null key reports failure and returns 0 without
                                                    // touching the whitelist.
                                                    if (id == null) {
                                                        ctx.getSource().sendFailure(Component.literal("Item invalide"));
                                                        return 0;
                                                    }
                                                    // Stored as the full namespaced string from
                                                    // ResourceLocation.toString, e.g.
                                                    // minecraft:diamond_sword, which is the form that
                                                    // remove must match and list prints.
                                                    OutlineConfig.customItemIds.add(id.toString());
                                                    OutlineConfigStore.save();
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("§dAS-Outline§r added §a" + id + "§r to whitelist"),
                                                            false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("itemId", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // greedyString takes the rest of the line, so the id
                                                    // is trimmed and one pair of surrounding double
                                                    // quotes is stripped, e.g. a quoted minecraft:stick
                                                    // becomes minecraft:stick. Matching is exact and no
                                                    // namespace is added, so plain stick does not match
                                                    // minecraft:stick as stored by add.
                                                    String id = StringArgumentType.getString(ctx, "itemId").trim().replaceAll("^\"(.*)\"$", "$1");
                                                    boolean removed = OutlineConfig.customItemIds.remove(id);
                                                    // Saved only when the whitelist actually changed.
                                                    if (removed) OutlineConfigStore.save();
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("§dAS-Outline§r " + (removed
                                                                    ? "removed §c" + id + "§r from whitelist"
                                                                    : "§c" + id + "§r was not in whitelist")),
                                                            false);
                                                    // A missing id still prints its message through
                                                    // sendSuccess, but the result 0 tells Brigadier that
                                                    // nothing was done.
                                                    return removed ? 1 : 0;
                                                })))
                                .then(Commands.literal("list").executes(ctx -> {
                                    // An empty whitelist gets a single placeholder line instead of
                                    // a bare header.
                                    if (OutlineConfig.customItemIds.isEmpty()) {
                                        ctx.getSource().sendSuccess(
                                                () -> Component.literal("§dAS-Outline§r whitelist: §7(empty)"),
                                                false);
                                    } else {
                                        ctx.getSource().sendSuccess(
                                                () -> Component.literal("§dAS-Outline§r whitelist:"),
                                                false);
                                        // Sends one chat line per entry, in the iteration order of
                                        // customItemIds.
                                        OutlineConfig.customItemIds.forEach(id ->
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal(" §a• §r" + id),
                                                        false));
                                    }
                                    return 1;
                                }))
                                .then(Commands.literal("clear").executes(ctx -> {
                                    // The size is read before clear so the message can report how
                                    // many entries were dropped, e.g. 3 entries give "cleared
                                    // whitelist (3 items)". Clearing an empty whitelist still
                                    // saves and reports 0.
                                    int n = OutlineConfig.customItemIds.size();
                                    OutlineConfig.customItemIds.clear();
                                    OutlineConfigStore.save();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("§dAS-Outline§r cleared whitelist (" + n + " items)"),
                                            false);
                                    return 1;
                                })))
        );
    }
}
