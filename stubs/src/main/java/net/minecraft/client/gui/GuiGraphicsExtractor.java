// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * The drawing context handed to the HUD, screens and widgets. The stand-in renderer draws nothing:
 * every draw call is accepted and dropped; only the GUI size and the 2D pose are kept.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** A 1px rectangle outline. */
    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    /** A texture named by id, stretched over (x1,y1)-(x2,y2) with the given UV range. */
    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x1, int y1, int x2, int y2,
                     float u0, float u1, float v0, float v1) {
    }

    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
    }
}
