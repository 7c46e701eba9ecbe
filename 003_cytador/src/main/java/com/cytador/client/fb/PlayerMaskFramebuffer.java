package com.cytador.client.fb;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;

/**
 * FBO plein écran sans depth dédié au masque de silhouette des joueurs
 * suivis, avec un indicateur de contenu écrit depuis le dernier clear.
 */
public final class PlayerMaskFramebuffer {
  private static PlayerMaskFramebuffer INSTANCE;

  private final class_276 target;
  /**
   * Marked volatile for cross-thread visibility. The flag reflects markFilled calls, not the
   * pixels themselves.
   */
  private volatile boolean hasContent = false;

  private PlayerMaskFramebuffer() {
    class_310 mc = class_310.method_1551();
    int w = Math.max(1, mc.method_22683().method_4489());
    int h = Math.max(1, mc.method_22683().method_4506());
    // Colour only (false), unlike MobBodyMaskFramebuffer, which passes true and gets a depth
    // buffer.
    this.target = new class_6367(w, h, false, class_310.field_1703);
    this.target.method_1236(0f, 0f, 0f, 0f);
    this.target.method_58226(GL11.GL_NEAREST);
    ensureSized();
  }

  public static PlayerMaskFramebuffer get() {
    if (INSTANCE == null) INSTANCE = new PlayerMaskFramebuffer();
    return INSTANCE;
  }

  public class_276 getTarget() {
    ensureSized();
    return target;
  }

  /** Bind + clear au debut d'une frame de tracage (alpha 0 partout). */
  public void clearAndBind() {
    ensureSized();
    target.method_1230(class_310.field_1703);
    target.method_1235(false);
    // Reset with every clear, so hasContent() only covers draws made after this frame's clear.
    hasContent = false;
  }

  /** A appeler apres chaque draw de joueur suivi quand du contenu a ete ecrit. */
  public void markFilled() {
    hasContent = true;
  }

  /**
   * Vrai si du contenu a été marqué depuis le dernier clear ou reset.
   */
  public boolean hasContent() {
    return hasContent;
  }

  /** Reset l'indicateur de contenu. */
  public void reset() {
    // Clears the flag without clearing the pixels, so earlier content can remain in the target
    // until the next clearAndBind.
    hasContent = false;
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
