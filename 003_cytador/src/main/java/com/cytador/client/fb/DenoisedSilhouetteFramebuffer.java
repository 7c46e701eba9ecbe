/*
 * Holds one lazily created full-window colour target without depth, cleared to transparent black
 * and sampled with NEAREST filtering. Each accessor first compares the target's stored size with
 * the window's size and reallocates it when they differ, so callers get a target that matches the
 * current window. clearAndBind() clears the target and then binds it for drawing.
 */
package com.cytador.client.fb;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;

/**
 * FBO plein ecran sans depth (filtrage NEAREST) pour la silhouette debruitee,
 * redimensionne a la taille de la fenetre quand elle change.
 */
public final class DenoisedSilhouetteFramebuffer {
  private static DenoisedSilhouetteFramebuffer INSTANCE;

  private final class_276 target;

  private DenoisedSilhouetteFramebuffer() {
    class_310 mc = class_310.method_1551();
    // Sizes are clamped to at least 1, so a zero-sized window still gives a valid allocation.
    int w = Math.max(1, mc.method_22683().method_4489());
    int h = Math.max(1, mc.method_22683().method_4506());
    this.target = new class_6367(w, h, false, class_310.field_1703);
    this.target.method_1236(0f, 0f, 0f, 0f);
    this.target.method_58226(GL11.GL_NEAREST);
    ensureSized();
  }

  public static DenoisedSilhouetteFramebuffer get() {
    if (INSTANCE == null) INSTANCE = new DenoisedSilhouetteFramebuffer();
    return INSTANCE;
  }

  public class_276 getTarget() {
    ensureSized();
    return target;
  }

  /** Bind + clear (clear a 0 systematique). */
  public void clearAndBind() {
    ensureSized();
    target.method_1230(class_310.field_1703);
    target.method_1235(false);
  }

  private void ensureSized() {
    class_310 mc = class_310.method_1551();
    int w = Math.max(1, mc.method_22683().method_4489());
    int h = Math.max(1, mc.method_22683().method_4506());
    if (target.field_1482 != w || target.field_1481 != h) {
      target.method_1234(w, h, class_310.field_1703);
    }
  }
}
