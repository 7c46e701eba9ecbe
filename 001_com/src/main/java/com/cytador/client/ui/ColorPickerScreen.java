/*
 * Lets the user choose the outline colour by clicking or dragging on a generated gradient image.
 * init sizes the panel from the screen width, discards any earlier gradient texture and registers
 * a new one. render blits that texture, a swatch of the current OutlineConfig colour and a
 * crosshair at the last picked point. pick maps the mouse point back through the same hslToRgb
 * used to build the image, writes the result into OutlineConfig and saves it. Leaving the screen
 * releases the texture, and onClose returns to the screen that opened this one.
 */
package com.cytador.client.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.color.HsvUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Colour picker: a hue×lightness gradient (hue across X, lightness down Y)
 * where clicking or dragging anywhere on it sets the colour.
 */
public class ColorPickerScreen extends Screen {
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Gradient texture and its registered id; textureId is what render and releaseTexture test,
     * and it stays null when no texture was registered.
     */
    private DynamicTexture texture;
    private ResourceLocation textureId;

    private static final int PANEL_X = 8, PANEL_TOP = 8, PAD = 8, HEADER_H = 16;
    private int areaX, areaY, areaW, areaH;
    private int panelX, panelY, panelW, panelH;
    /**
     * Last picked point as fractions of the gradient area; -1 means nothing picked yet, so no
     * marker is drawn when the screen first opens.
     */
    private float markX = -1, markY = -1;

    public ColorPickerScreen(Screen parent) {
        super(Component.literal("Pick a Color"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The gradient width follows the screen but is clamped: a width of 400 gives 104, raised
        // to 150 (height 93), and a width of 1000 gives 260 (height 162).
        areaW = Mth.clamp((int) (width * 0.26f), 150, 260);
        areaH = (int) (areaW * 0.625f);

        panelX = PANEL_X;
        panelY = PANEL_TOP;
        panelW = areaW + PAD * 2;
        // Header, gap, gradient, gap, an 18-pixel button row, and a bottom gap; for areaH 93 this
        // is 151.
        panelH = HEADER_H + PAD + areaH + PAD + 18 + PAD;
        areaX = panelX + PAD;
        areaY = panelY + HEADER_H + PAD;

        // init runs again when the screen is resized, so the old texture is released before a new
        // one of the new size is registered.
        releaseTexture();
        buildGradient();

        int by = areaY + areaH + PAD;
        addRenderableWidget(new StyledButton(areaX, by, areaW - 46, 18, Component.literal("Done"),
                this::onClose).selected(true));
    }

    /** Build the hue×lightness gradient as a DynamicTexture. */
    private void buildGradient() {
        try {
            // Pixel fractions divide by size minus one, so the first column and row map to 0 and
            // the last to exactly 1.
            int gw = Math.max(1, areaW), gh = Math.max(1, areaH);
            NativeImage img = new NativeImage(gw, gh, false);
            for (int y = 0; y < gh; y++) {
                float l = (float) y / Math.max(1, gh - 1);
                for (int x = 0; x < gw; x++) {
                    float h = (float) x / Math.max(1, gw - 1);
                    float[] rgb = hslToRgb(h, l);
                    // NativeImage stores pixels as ABGR
                    img.setPixelRGBA(x, y, 0xFF000000 | ((int) (rgb[2] * 255) << 16)
                            | ((int) (rgb[1] * 255) << 8) | (int) (rgb[0] * 255));
                }
            }
            texture = new DynamicTexture(img);
            textureId = ResourceLocation.fromNamespaceAndPath("astoutline", "color_picker_gradient");
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        } catch (Throwable t) {
            // A failed build only logs a warning; render skips the blit when textureId is null,
            // leaving an empty bordered area that can still be clicked.
            CytaDor.LOGGER.warn("AS-Outline: color picker gradient failed: {}", t.toString());
            texture = null;
        }
    }

    /**
     * Maps a lightness fraction onto HSV: the top of the gradient is black, the middle row is
     * fully saturated, and the bottom is white. For example, l = 0.25 gives s = 1, v = 0.5, and l
     * = 0.75 gives s = 0.5, v = 1.
     */
    private static float[] hslToRgb(float h, float l) {
        // Dark half ramps HSV value up from black; light half drains saturation towards white.
        float v, s;
        if (l <= 0.5f) { s = 1; v = l * 2f; } else { s = 1f - (l - 0.5f) * 2f; v = 1f; }
        return HsvUtil.hsvToRgb(h, s, v);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Panel card, rendered before widgets so it sits behind them.
        UiStyle.panel(g, panelX, panelY, panelW, panelH);
        UiStyle.header(g, font, panelX, panelY, HEADER_H - 4, panelW, "Color");

        if (textureId != null) {
            RenderSystem.enableBlend();
            g.blit(textureId, areaX, areaY, 0, 0, areaW, areaH, areaW, areaH);
        }
        UiStyle.border(g, areaX - 2, areaY - 2, areaW + 4, areaH + 4, 2, -11908534);

        // The swatch is right-aligned on the button row; 46 subtracted from the Done button's
        // width is the swatch's 34 plus a 12-pixel gap.
        int sw = 34, sx = areaX + areaW - sw, sy = areaY + areaH + PAD;
        // OutlineConfig holds 0-to-1 floats; these are packed into opaque ARGB for fill.
        int col = 0xFF000000 | ((int) (OutlineConfig.colorR * 255) << 16)
                | ((int) (OutlineConfig.colorG * 255) << 8) | (int) (OutlineConfig.colorB * 255);
        g.fill(sx, sy, sx + sw, sy + 18, col);
        UiStyle.border(g, sx - 2, sy - 2, sw + 4, 22, 2, -11908534);

        if (markX >= 0) {
            // A black cross drawn first, then a smaller white cross on top, so the marker shows on
            // both light and dark parts of the gradient.
            int mx = areaX + (int) (markX * areaW), my = areaY + (int) (markY * areaH);
            g.fill(mx - 4, my, mx + 5, my + 1, 0xFF000000);
            g.fill(mx, my - 4, mx + 1, my + 5, 0xFF000000);
            g.fill(mx - 3, my, mx + 4, my + 1, 0xFFFFFFFF);
            g.fill(mx, my - 3, mx + 1, my + 4, 0xFFFFFFFF);
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        /* panel supplies the backdrop */
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Checking the gradient before super means a press on the gradient never reaches widgets;
        // the mouse button is not checked, so any button picks.
        if (pick(mouseX, mouseY)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (pick(mouseX, mouseY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    private boolean pick(double mouseX, double mouseY) {
        // The bounds are half-open, so markX and markY always fall in [0, 1) and a point just
        // outside the area is passed on to super.
        if (mouseX < areaX || mouseX >= areaX + areaW || mouseY < areaY || mouseY >= areaY + areaH) return false;
        // For areaX 16 and areaW 150, mouseX 91 gives markX 0.5, a hue halfway across the
        // gradient.
        markX = (float) ((mouseX - areaX) / areaW);
        markY = (float) ((mouseY - areaY) / areaH);
        float[] rgb = hslToRgb(markX, markY);
        OutlineConfig.colorR = rgb[0];
        OutlineConfig.colorG = rgb[1];
        OutlineConfig.colorB = rgb[2];
        // Saving happens on every click and on every drag event inside the area, not only when the
        // screen closes.
        OutlineConfigStore.save();
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    private void releaseTexture() {
        if (textureId != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
            textureId = null;
            texture = null;
        }
    }

    /**
     * Releasing on removal frees the registered texture whenever this screen is replaced,
     * including through onClose.
     */
    @Override public void removed() { releaseTexture(); }

    /**
     * Returning false keeps the game running while the picker is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
