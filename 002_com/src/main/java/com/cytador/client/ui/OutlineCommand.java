/*
 * Registers the command tree under astoutline, whose subcommands set static flags on
 * OutlineConfig, DeferredSilhouette, PerfProbe and BewlrSpawnMask, print the settings, open
 * OutlineConfigScreen, build test chests and edit the custom item whitelist. Each handler reports
 * through method_9226 and returns 1, except item add with no id and item remove of an absent id,
 * which return 0. Handlers that change mobBodyOcclusion, forceDeferred, playerMaskUnderShaders,
 * debugMode or the whitelist then call OutlineConfigStore.save; the rest only change memory.
 * Whitelist edits call OutlineTargets.invalidateCustom before saving.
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
import com.cytador.client.particle.BewlrSpawnMask;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2287;
import net.minecraft.class_2290;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7157;
import net.minecraft.class_7923;

public final class OutlineCommand {
	private OutlineCommand() {
	}

	/**
	 * buildContext is used only to build the item argument of item add.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher,
			class_7157 buildContext) {
		dispatcher.register(class_2170.method_9247("astoutline")
				.then(class_2170.method_9247("profpixel")
						.then(class_2170.method_9244("value", BoolArgumentType.bool())
								.executes(ctx -> {
									// Not saved: unlike mobocclusion, no OutlineConfigStore.save
									// call follows.
									BewlrSpawnMask.rbProfondeurParPixel = BoolArgumentType.getBool(ctx, "value");
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r profpixel = " + BewlrSpawnMask.rbProfondeurParPixel
													+ " §7(false = repli sur la profondeur du centre)"
									), false);
									return 1;
								})
						)
				)
				// Construit les coffres de test et affiche le message retourné
				.then(class_2170.method_9247("testchests")
						.executes(ctx -> {
							// Built before the lambda so TestChests.build runs once, not each time
							// the feedback supplier is read.
							class_2561 msg = TestChests.build();
							ctx.getSource().method_9226(() -> msg, false);
							return 1;
						})
				)
				// Occlusion des contours des mobs par les corps de mobs. Persisté.
				.then(class_2170.method_9247("mobocclusion")
						.then(class_2170.method_9244("value", BoolArgumentType.bool())
								.executes(ctx -> {
									OutlineConfig.mobBodyOcclusion = BoolArgumentType.getBool(ctx, "value");
									// Saving after the assignment writes the new value to the
									// store.
									OutlineConfigStore.save();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r mobocclusion = " + OutlineConfig.mobBodyOcclusion
													+ " §7(occlusion des outlines par les corps de mobs)"), false);
									return 1;
								})
						)
				)
				// Bascule le cache de géométrie aplatie et invalide le cache de meshes.
				// false = retour au chemin d'origine (putBulkData).
				.then(class_2170.method_9247("flatcache")
						.then(class_2170.method_9244("value", BoolArgumentType.bool())
								.executes(ctx -> {
									DeferredSilhouette.flatCacheEnabled = BoolArgumentType.getBool(ctx, "value");
									// Called on every set, even when the value doesn't change, so
									// cached meshes are rebuilt under the current mode.
									DeferredSilhouette.invalidateMeshCache();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r flatcache = " + DeferredSilhouette.flatCacheEnabled
													+ " §7(cache de géométrie aplatie ; false = chemin d'origine putBulkData)"),
											false);
									return 1;
								})
						)
				)
				// Diagnostic de performance : active la sonde (PerfProbe) et remet ses chronos à zéro.
				// Non persisté.
				.then(class_2170.method_9247("perf")
						.then(class_2170.method_9244("value", BoolArgumentType.bool())
								.executes(ctx -> {
									PerfProbe.enabled = BoolArgumentType.getBool(ctx, "value");
									// Timers reset on both enabling and disabling, so averages
									// restart from zero.
									PerfProbe.reset();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r perf = " + PerfProbe.enabled
													+ " §7(overlay des chronos par poste, moyenne/frame, non persisté)"),
											false);
									return 1;
								})
						)
				)
				// Force le chemin d'outlines différé sans shader pack. Persisté ; relog conseillé.
				.then(class_2170.method_9247("deferred")
						.then(class_2170.method_9244("value", BoolArgumentType.bool())
								.executes(ctx -> {
									OutlineConfig.forceDeferred = BoolArgumentType.getBool(ctx, "value");
									OutlineConfigStore.save();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r deferred = " + OutlineConfig.forceDeferred
													+ " §7(force le chemin différé sans shaders, packs Sodium & co ; relog conseillé)"),
											false);
									return 1;
								})
						)
				)
				// Masque du joueur sous shaders ; false = coupe la capture bras/corps. Persisté.
				.then(class_2170.method_9247("shadermask")
						.then(class_2170.method_9244("value", BoolArgumentType.bool())
								.executes(ctx -> {
									OutlineConfig.playerMaskUnderShaders = BoolArgumentType.getBool(ctx, "value");
									OutlineConfigStore.save();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r shadermask = " + OutlineConfig.playerMaskUnderShaders
													+ " §7(false = coupe la capture bras/corps sous shaders ; fix Euphoria)"),
											false);
									return 1;
								})
						)
				)
				// Affichage état actuel
				.then(class_2170.method_9247("show")
						.executes(ctx -> {
							// Example: radius 2.36 prints as radius=2.4 and intensity as two
							// decimals; custom is the whitelist's size, not its contents.
							ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
									"§dAS-Outline§r enabled=%s radius=%.1f intensity=%.2f color=(%.2f,%.2f,%.2f) custom=%d",
									OutlineConfig.enabled,
									OutlineConfig.radius,
									OutlineConfig.intensity,
									OutlineConfig.colorR,
									OutlineConfig.colorG,
									OutlineConfig.colorB,
									OutlineConfig.customItemIds.size()
							)), false);
							return 1;
						})
				)
				// Ouvre le menu de config.
				.then(class_2170.method_9247("gui")
						.executes(ctx -> {
							// Opening is handed to method_18858 as a task instead of calling
							// method_1507 inside the handler.
							class_310.method_1551().method_18858(() ->
									class_310.method_1551().method_1507(new OutlineConfigScreen()));
							return 1;
						})
				)
				// DEBUG : bascule forceOutlineAll. Non persisté.
				.then(class_2170.method_9247("force")
						.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
								.executes(ctx -> {
									// This argument is named enabled, so getBool must use that
									// name, not value.
									OutlineConfig.forceOutlineAll = BoolArgumentType.getBool(ctx, "enabled");
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r forceOutlineAll = " + OutlineConfig.forceOutlineAll
													+ " §7(DEBUG)"
									), false);
									return 1;
								})
						)
				)
				// Débloque les onglets Occlusion + Debug du menu. false = onglets masqués.
				.then(class_2170.method_9247("debug")
						.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
								.executes(ctx -> {
									// Saved, so the tab visibility in the menu survives a config
									// reload.
									OutlineConfig.debugMode = BoolArgumentType.getBool(ctx, "enabled");
									OutlineConfigStore.save();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r debug = " + OutlineConfig.debugMode
													+ " §7(onglets Occlusion + Debug "
													+ (OutlineConfig.debugMode ? "visibles" : "masqués") + " dans le menu)"),
											false);
									return 1;
								})
						)
				)
				// Visualise le masque de spawn des runes : vert = masque, rouge = point de spawn. Non persisté.
				.then(class_2170.method_9247("debugspawn")
						.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
								.executes(ctx -> {
									// Not saved, like force, so only the running session sees it.
									OutlineConfig.debugSpawnMask = BoolArgumentType.getBool(ctx, "enabled");
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r debugSpawnMask = " + OutlineConfig.debugSpawnMask
													+ " §7(vert = masque de spawn des runes ; rouge = point de spawn)"),
											false);
									return 1;
								})
						)
				)
				// Gestion des custom items (whitelist)
				.then(class_2170.method_9247("item")
						// ajout d'un item dans la whitelist
						.then(class_2170.method_9247("add")
								.then(class_2170.method_9244("item", class_2287.method_9776(buildContext))
										.executes(ctx -> {
											class_2290 input = class_2287.method_9777(ctx, "item");
											// A null registry id is the only failure path,
											// reported through method_9213 with result 0.
											class_2960 id = class_7923.field_41178.method_10221(input.method_9785());
											if (id == null) {
												ctx.getSource().method_9213(class_2561.method_43470("Item invalide"));
												return 0;
											}
											// Stored as the id's string form; remove and list
											// match and print these strings.
											OutlineConfig.customItemIds.add(id.toString());
											OutlineTargets.invalidateCustom();
											OutlineConfigStore.save();
											ctx.getSource().method_9226(() -> class_2561.method_43470(
													"§dAS-Outline§r added §a" + id + "§r to whitelist"), false);
											return 1;
										})
								)
						)
						// retrait d'un item dans la whitelist
						.then(class_2170.method_9247("remove")
								.then(class_2170.method_9244("itemId", StringArgumentType.greedyString())
										.executes(ctx -> {
											// Greedy input is trimmed and one surrounding pair of
											// double quotes is stripped, so  "a:b"  becomes a:b;
											// the match is exact, with no namespace added.
											String id = StringArgumentType.getString(ctx, "itemId").trim().replaceAll("^\"(.*)\"$", "$1");
											boolean removed = OutlineConfig.customItemIds.remove(id);
											// Nothing is invalidated or saved when the id was
											// absent.
											if (removed) {
												OutlineTargets.invalidateCustom();
												OutlineConfigStore.save();
											}
											ctx.getSource().method_9226(() -> class_2561.method_43470(
													"§dAS-Outline§r " + (removed
															? "removed §c" + id + "§r from whitelist"
															: "§c" + id + "§r was not in whitelist")), false);
											return removed ? 1 : 0;
										})
								)
						)
						// liste des items whitelistés
						.then(class_2170.method_9247("list")
								.executes(ctx -> {
									if (OutlineConfig.customItemIds.isEmpty()) {
										ctx.getSource().method_9226(() -> class_2561.method_43470(
												"§dAS-Outline§r whitelist: §7(empty)"), false);
									} else {
										ctx.getSource().method_9226(() -> class_2561.method_43470(
												"§dAS-Outline§r whitelist:"), false);
										// One feedback line per entry, in the collection's
										// iteration order.
										OutlineConfig.customItemIds.forEach(id ->
												ctx.getSource().method_9226(() -> class_2561.method_43470(
														" §a• §r" + id), false)
										);
									}
									return 1;
								})
						)
						// vider la whitelist
						.then(class_2170.method_9247("clear")
								.executes(ctx -> {
									// Count taken before clear so the message reports how many
									// were removed.
									int n = OutlineConfig.customItemIds.size();
									OutlineConfig.customItemIds.clear();
									OutlineTargets.invalidateCustom();
									OutlineConfigStore.save();
									ctx.getSource().method_9226(() -> class_2561.method_43470(
											"§dAS-Outline§r cleared whitelist (" + n + " items)"), false);
									return 1;
								})
						)
				)
		);
	}
}
