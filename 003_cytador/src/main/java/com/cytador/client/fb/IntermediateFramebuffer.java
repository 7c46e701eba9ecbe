/*
 * Provides one lazily created full-window colour target without depth, sampled with NEAREST
 * filtering, for intermediate passes. Every accessor first resizes the target to the window.
 * clearAndBind() starts it empty for a frame, and bindOnly() lets later passes add onto what was
 * already drawn.
 */
package com.cytador.client.fb;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;

/**
 * FBO intermédiaire plein écran sans depth (filtrage NEAREST).
 */
public final class IntermediateFramebuffer {
  private static IntermediateFramebuffer INSTANCE;

  private final class_276 target;

  private IntermediateFramebuffer() {
    class_310 mc = class_310.method_1551();
    int w = Math.max(1, mc.method_22683().method_4489());
    int h = Math.max(1, mc.method_22683().method_4506());
    this.target = new class_6367(w, h, false, class_310.field_1703);
    this.target.method_1236(0f, 0f, 0f, 0f);
    this.target.method_58226(GL11.GL_NEAREST);
    ensureSized();
  }

  public static IntermediateFramebuffer get() {
    if (INSTANCE == null) INSTANCE = new IntermediateFramebuffer();
    return INSTANCE;
  }

  public class_276 getTarget() {
    ensureSized();
    return target;
  }

  /**
   * Bind + clear au démarrage d'une frame.
   */
  public void clearAndBind() {
    ensureSized();
    target.method_1230(class_310.field_1703);
    target.method_1235(false);
  }

  /** Bind uniquement — ne clear PAS. */
  public void bindOnly() {
    // Resizes if needed and then binds without clearing, so draws add onto what earlier passes
    // left in the target.
    ensureSized();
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
