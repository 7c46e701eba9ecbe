package com.cytador.client.compat;

import com.cytador.client.OutlineConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * This class decides per item whether to keep the vanilla outline, draw only the ring, or fall
 * back after a failed contour render.
 */
public final class ContourCompat {
    private ContourCompat() {
    }

    // Cibles de compat Contour, par mod : namespace, contour sur tout le namespace ou sur une liste
    // de chemins d'id, et items à ignorer. On en dérive ALL_NAMESPACES, ITEMS et SKIPPED.
    // Un mod absent de l'instance n'a aucun item correspondant et reste donc inerte.
    public interface ModEntry {
        String namespace();

        boolean ringAll(); // tout le namespace contouré

        List<String> ringItems(); // chemins d'id (sans namespace)

        default List<String> skipItems() { // identifiants conservant leur outline vanilla
            return List.of();
        }
    }

    /**
     * List order has no effect on lookups. The sets below are built once from this list when the
     * class loads.
     */
    private static final List<ModEntry> ENTRIES = List.of(
            new SilentGearContour(),
            new IronsSpellbooksContour(),
            new OritechContour(),
            new ArsNouveauContour(),
            new MekanismContour(),
            new WitherSkeletonTweaksContour(),
            new AppliedEnergisticsContour(),
            new FdBossesContour(),
            new CreateStuffAdditionsContour(),
            new CreateBigCannonsContour(),
            new CreateContour(),
            new MahouTsukaiContour(),
            new CataclysmContour(),
            new HazennstuffContour(),
            new MacabreContour(),
            new BlockFactorysBossesContour(),
            new BornInChaosContour(),
            new EternalStarlightContour(),
            new LegendaryMonstersContour(),
            new MowziesMobsContour(),
            new NethermanContour(),
            new IceAndFireContour(),
            new SimplySwordsContour(),
            new PaladinsContour(),
            new ForbiddenArcanusContour(),
            new UndergardenContour(),
            new ArmorOfTheAgesContour(),
            new MoBossesContour(),
            new RemnantBossesContour(),
            new ExtraDelightContour());

    private static final java.util.Set<String> ALL_NAMESPACES = new java.util.HashSet<>();
    private static final java.util.Set<String> ITEMS = new java.util.HashSet<>();
    private static final java.util.Set<String> SKIPPED = new java.util.HashSet<>();

    static {
        for (ModEntry e : ENTRIES) {
            if (e.ringAll()) ALL_NAMESPACES.add(e.namespace());
            // Keys are stored as "namespace:path" to match Identifier.toString(), which is what
            // ringOnly and skipOutline look up.
            for (String id : e.ringItems()) ITEMS.add(e.namespace() + ":" + id);
            for (String id : e.skipItems()) SKIPPED.add(e.namespace() + ":" + id);
        }
    }

    /**
     * Audite les identifiants de compat Contour contre les items réellement enregistrés dans
     * l'instance, et en produit un rapport lisible. Seules les entrées dont le mod est PRÉSENT sont
     * vérifiées : un mod absent de l'instance est inerte (non compté comme une erreur).
     *
     * Les items « périmés » signalés correspondent à des identifiants absents du registre. Le
     * contrôle utilise {@code containsKey}, non {@code getValue} : {@code BuiltInRegistries.ITEM}
     * est un Registry par défaut dont {@code getValue} substitue l'item par défaut quand la clé est
     * absente, ce qui déclarerait à tort chaque cible valide.
     */
    public static List<String> auditerIdentifiants() {
        List<String> rapport = new ArrayList<>();
        int rbModsAbsents = 0;
        int rbModsPresents = 0;
        int rbItemsOk = 0;
        int rbItemsPerimes = 0;
        List<String> rbDetail = new ArrayList<>();
        for (ModEntry e : ENTRIES) {
            String ns = e.namespace();
            // A mod counts as present if any registered item uses its namespace. The full key set
            // is scanned once for each entry.
            boolean rbModPresent = BuiltInRegistries.ITEM.keySet().stream()
                    .anyMatch(k -> k.getNamespace().equals(ns));
            if (!rbModPresent) {
                rbModsAbsents++;
                continue;
            }
            rbModsPresents++;
            List<String> rbManquants = new ArrayList<>();
            // Only ringItems are audited. An entry with ringAll and an empty list reports 0/0, and
            // its skipItems are never checked.
            for (String chemin : e.ringItems()) {
                Identifier id = Identifier.fromNamespaceAndPath(ns, chemin);
                if (BuiltInRegistries.ITEM.containsKey(id)) {
                    rbItemsOk++;
                } else {
                    rbItemsPerimes++;
                    rbManquants.add(chemin);
                }
            }
            // The § codes are Minecraft chat formatting. An entry with 5 paths and 1 missing
            // prints "4/5 valides" and then the missing path.
            rbDetail.add(String.format("§e%s§r : %d/%d valides%s",
                    ns, e.ringItems().size() - rbManquants.size(), e.ringItems().size(),
                    rbManquants.isEmpty() ? "" : "  §cperimes§r : " + String.join(", ", rbManquants)));
        }
        rapport.add(String.format(
                "§dAS-Outline§r audit compat : §a%d§r mod(s) present(s), §7%d§r absent(s) donc inertes ;"
                        + " items §a%d§r valides, §c%d§r perimes",
                rbModsPresents, rbModsAbsents, rbItemsOk, rbItemsPerimes));
        rapport.addAll(rbDetail);
        // The summary line is always first, followed by one detail line per present mod.
        if (rbModsPresents == 0)
            rapport.add("§7Aucun des mods de compat n'est charge : rien a porter dans cette instance.§r");
        return rapport;
    }

    /** Vrai si l'item ne doit PAS être outliné du tout (outline vanilla conservé). */
    public static boolean skipOutline(ItemStack stack) {
        // Null or empty stacks are never skipped and follow the normal outline path.
        if (stack == null || stack.isEmpty()) return false;
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && SKIPPED.contains(key.toString());
    }

    // Items dont le rendu du contour a échoué, mémorisés pour basculer sur le repli.
    private static final Set<Item> CONTOUR_ECHOUE = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Mémorise que le rendu du contour de cet item a échoué. */
    public static void noterEchecContour(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) CONTOUR_ECHOUE.add(stack.getItem());
    }

    /** Vrai si le rendu du contour de cet item a déjà échoué. */
    public static boolean contourEchoue(ItemStack stack) {
        return stack != null && !stack.isEmpty() && CONTOUR_ECHOUE.contains(stack.getItem());
    }

    /**
     * Vrai si cet item ne doit porter QUE l'anneau : item listé dans blacklistRing de la config,
     * namespace entièrement contouré, ou item listé par une entrée de compat.
     */
    public static boolean ringOnly(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) return false;
        // Any one of the three sources is enough. blacklistRing entries must be full
        // "namespace:path" strings.
        return OutlineConfig.blacklistRing.contains(key.toString())
                || ALL_NAMESPACES.contains(key.getNamespace())
                || ITEMS.contains(key.toString());
    }
}
