/*
 * Owns the main outline target: one lazily created full-window framebuffer with its own depth
 * attachment and NEAREST filtering, cleared to transparent black. Each frame, clearAndBind()
 * resizes the target to the window if needed, clears it and binds it for outline drawing.
 * unbindToMain() then hands drawing back to the client's main framebuffer. getTarget() applies the
 * same resize check, so readers always get a target matching the window.
 */
package com.cytador.client.fb;

import com.mojang.blaze3d.platform.GlStateManager;
import com.cytador.CytaDor;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * FBO principal du contour, avec son propre depth buffer (filtrage NEAREST).
 * La copie de la profondeur du main FBO est désactivée.
 */
public final class OutlineFramebuffer {
  private static OutlineFramebuffer INSTANCE;

  private final class_276 target;
  private static final boolean COPY_WORLD_DEPTH = false;

  private OutlineFramebuffer() {
    class_310 mc = class_310.method_1551();
    int w = Math.max(1, mc.method_22683().method_4489());
    int h = Math.max(1, mc.method_22683().method_4506());
    this.target = new class_6367(w, h, true, class_310.field_1703);
    this.target.method_1236(0f, 0f, 0f, 0f);
    this.target.method_58226(GL11.GL_NEAREST);
    this.ensureSized();
    // Logs the size actually allocated, after the clamp to at least 1 pixel.
    CytaDor.LOGGER.info("AS-Outline: OutlineFramebuffer initialisé ({}x{}, GL_NEAREST + depth)",
      this.target.field_1482, this.target.field_1481);
  }

  public static OutlineFramebuffer get() {
    if (INSTANCE == null) INSTANCE = new OutlineFramebuffer();
    return INSTANCE;
  }

  public class_276 getTarget() {
    ensureSized();
    return target;
  }

  /**
   * Bind + clear au démarrage de chaque frame, sans copier la profondeur du
   * main FBO.
   */
  public void clearAndBind() {
    ensureSized();
    target.method_1230(class_310.field_1703);
    target.method_1235(false);
  }

  private void copyDepthFromMain() {
    class_276 main = class_310.method_1551().method_1522();
    if (main == null) return;
    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.target.field_1476);
    GL30.glBlitFramebuffer(
      0, 0, main.field_1482, main.field_1481,
      0, 0, this.target.field_1482, this.target.field_1481,
      GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
  }

  /**
   * Binds the framebuffer returned by method_1522 with false, the same bind call used on this
   * target.
   */
  public void unbindToMain() {
    class_310.method_1551().method_1522().method_1235(false);
  }

  /**
   * Reallocates only when width or height differs from the window size, clamped to at least 1.
   */
  private void ensureSized() {
    class_310 mc = class_310.method_1551();
    int w = Math.max(1, mc.method_22683().method_4489());
    int h = Math.max(1, mc.method_22683().method_4506());
    if (this.target.field_1482 != w || this.target.field_1481 != h) {
      this.target.method_1234(w, h, class_310.field_1703);
    }
  }
}
