package com.cytador.client;

import com.cytador.CytaDor;
import com.cytador.geom.GlintColor;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1049;
import net.minecraft.class_1060;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_5253;

/** Texture de glint fabriquee par le mod.
*
* <p>Quand le glint vibrant est actif, les 3 textures de glint vanilla
* (enchanted_glint_item/_entity/_armor) sont relues, recolorees pixel par pixel via
* {@link GlintColor#apply} (saturation, luminosite, teinte) puis enregistrees a leur place.
* Sinon, les textures vanilla sont reenregistrees telles quelles.
*
* <p>Les pixels sont lus au format ABGR de NativeImage, convertis en ARGB pour le calcul, puis
* reecrits en ABGR. La texture n'est refabriquee que si la config change, avec un throttle.
*/
public final class GlintTexture {

   private static final class_2960[] VANILLA = {
   class_2960.method_60656("textures/misc/enchanted_glint_item.png"),
   class_2960.method_60656("textures/misc/enchanted_glint_entity.png"),
   class_2960.method_60656("textures/misc/enchanted_glint_armor.png")};

   private record State(boolean on, float saturation, float brightness, float hue) {}

   private static State applied;
   private static long lastBuild;

   /** Intervalle minimal entre deux fabrications, une fois un etat deja applique. */
   private static final long MIN_INTERVAL_MS = 120L;

   private GlintTexture() {}

   /** Invalide l'etat applique : le prochain {@link #sync()} rebake meme si la config est identique. */
   public static void invalidate() {
      applied = null;
   }

   /** Applique la config courante si elle differe de l'etat applique, au plus une fois par fenetre de throttle. */
   public static void sync() {
      State want = new State(
         OutlineConfig.vibrantGlint,
         OutlineConfig.glintSaturation,
         OutlineConfig.glintBrightness,
         OutlineConfig.glintHue);
      // Records compare every component, so a change to any one of the four values forces a
      // rebuild. An identical config costs nothing.
      if (want.equals(applied)) return;
      long now = class_156.method_658();
      // The throttle only applies once a state has been applied, so the first build and the first
      // build after invalidate() are never delayed. lastBuild is set before the work, so a failed
      // build still starts a new 120 ms window.
      if (applied != null && now - lastBuild < MIN_INTERVAL_MS) return;
      lastBuild = now;

      class_310 mc = class_310.method_1551();
      // Returns before applied is set, so a later sync() tries again.
      if (mc == null) return;
      class_1060 tm = mc.method_1531();
      if (tm == null) return;
      try {
         for (class_2960 id : VANILLA) {
            // When the glint is off, the vanilla texture is registered again under the same id.
            if (!want.on()) {
               tm.method_4616(id, new class_1049(id));
               continue;
            }
            class_1011 img = load(id);
            // If an image cannot be read, that id falls back to vanilla and the other ids are
            // still processed. The state still counts as applied.
            if (img == null) {
               tm.method_4616(id, new class_1049(id));
               continue;
            }
            boolean handedOver = false;
            try {
               bake(img, want.saturation(), want.brightness(), want.hue());
               tm.method_4616(id, new class_1043(img));
               handedOver = true; /* le NativeImage appartient desormais a la texture : ne plus le fermer */
            } finally {
               if (!handedOver) img.close(); /* bake ou enregistrement a plante : ne pas fuiter le buffer natif */
            }
         }
         // This is only reached when all three ids were registered. After an exception, applied
         // stays unchanged and the next sync() after the throttle retries.
         applied = want;
         CytaDor.LOGGER.info(
            "AS-Outline: glint {} pose.",
            want.on()
               ? "du mod (sat " + want.saturation() + ", lum " + want.brightness() + ", teinte " + want.hue() + ")"
               : "vanilla");
      } catch (Throwable t) {
         CytaDor.LOGGER.warn("AS-Outline: fabrication de la texture de glint échouée: {}", t.toString());
      }
   }

   /* ========================================================================================== */

   /** Lit la texture via le gestionnaire de ressources ; null si absente ou illisible. */
   private static class_1011 load(class_2960 id) {
      try {
         Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(id);
         if (res.isEmpty()) return null;
         try (InputStream in = res.get().method_14482()) {
            // The stream is closed by try-with-resources whether or not decoding succeeds.
            return class_1011.method_4309(in);
         }
      } catch (Throwable t) {
         CytaDor.LOGGER.warn("AS-Outline: lecture de {} échouée: {}", id, t.toString());
         return null;
      }
   }

   private static void bake(class_1011 img, float saturation, float brightness, float hue) {
      for (int y = 0, h = img.method_4323(); y < h; y++) {
         for (int x = 0, w = img.method_4307(); x < w; x++) {
            // The pixel is read as ABGR and repacked as ARGB so GlintColor.apply receives its
            // expected layout. Alpha goes through apply as well and is written back in the ABGR
            // order.
            int abgr = img.method_4315(x, y);
            int argb = class_5253.class_5254.method_27764(
               class_5253.class_8045.method_48342(abgr),
               class_5253.class_8045.method_48345(abgr),
               class_5253.class_8045.method_48346(abgr),
               class_5253.class_8045.method_48347(abgr));
            argb = GlintColor.apply(argb, saturation, brightness, hue);
            img.method_4305(x, y, class_5253.class_8045.method_48344(
               class_5253.class_5254.method_27762(argb),
               class_5253.class_5254.method_27767(argb),
               class_5253.class_5254.method_27766(argb),
               class_5253.class_5254.method_27765(argb)));
         }
      }
   }
}
