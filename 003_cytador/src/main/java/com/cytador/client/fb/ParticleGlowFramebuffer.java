/*
 * Keeps one lazily created colour target without depth for particle glow, allocated at the window
 * size divided by DOWNSCALE and sampled with LINEAR filtering. getTarget() and clearAndBind() both
 * resize it first, and clearAndBind() clears it to transparent black before binding it.
 */
package com.cytador.client.fb;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;

/**
 * FBO intermédiaire (half resolution, filtrage LINEAR) pour le glow des
 * particules.
 */
public final class ParticleGlowFramebuffer {
  /**
   * Divisor for both sides, also read by ParticleGlowBlurFramebuffer; changing it resizes both
   * glow targets together.
   */
  public static final int DOWNSCALE = 2;

  private static ParticleGlowFramebuffer INSTANCE;

  private final class_276 target;

  private ParticleGlowFramebuffer() {
    class_310 mc = class_310.method_1551();
    // A 1920x1080 window gives 960x540; sides that divide to 0 are clamped to 1.
    int w = Math.max(1, mc.method_22683().method_4489() / DOWNSCALE);
    int h = Math.max(1, mc.method_22683().method_4506() / DOWNSCALE);
    this.target = new class_6367(w, h, false, class_310.field_1703);
    this.target.method_1236(0f, 0f, 0f, 0f);
    this.target.method_58226(GL11.GL_LINEAR);
    this.ensureSized();
  }

  public static ParticleGlowFramebuffer get() {
    if (INSTANCE == null) INSTANCE = new ParticleGlowFramebuffer();
    return INSTANCE;
  }

  public class_276 getTarget() {
    this.ensureSized();
    return target;
  }

  public void clearAndBind() {
    this.ensureSized();
    target.method_1230(class_310.field_1703);
    target.method_1235(false);
  }

  private void ensureSized() {
    class_310 mc = class_310.method_1551();
    int w = Math.max(1, mc.method_22683().method_4489() / DOWNSCALE);
    int h = Math.max(1, mc.method_22683().method_4506() / DOWNSCALE);
    if (target.field_1482 != w || target.field_1481 != h) {
      target.method_1234(w, h, class_310.field_1703);
    }
  }
}
