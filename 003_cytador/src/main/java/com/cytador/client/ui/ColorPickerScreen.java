/*
 * Builds a hue-by-lightness gradient texture sized from the screen width and draws it with a
 * swatch of the current outline colour and a crosshair marker. Each press or drag inside the
 * gradient writes the colour under the cursor into OutlineConfig and saves the store. The layout
 * fields are set in method_25426 before buildGradient runs, because the image size comes from
 * areaW and areaH. The texture is registered under one fixed id and released both before each
 * rebuild and in method_25432; closing returns to the parent screen.
 */
package com.cytador.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.color.HsvUtil;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Large HSL colour picker: a hue x lightness gradient image. Clicking or
 * dragging over it sets the outline colour. HSL instead of HSV so lightness
 * is selectable — full HSV reaches white only at zero saturation.
 */
public class ColorPickerScreen extends class_437 {

    private final class_437 parent;

    private class_1043 texture;
    private class_2960 textureId;

    private int areaX, areaY, areaW, areaH;
    private int panelX, panelY, panelW, panelH;

    private static final int PANEL_X = 8;
    private static final int PANEL_TOP = 8;
    private static final int PAD = 8;
    private static final int HEADER_H = 16;

    private float markX = -1, markY = -1;

    public ColorPickerScreen(class_437 parent) {
        super(class_2561.method_43470("Pick a Color"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The gradient width is 26% of the screen width, clamped to 150..260, so a 640-wide screen
        // gives 166 and a height of 103 (166 * 0.625, truncated).
        areaW = class_3532.method_15340((int) (this.field_22789 * 0.26f), 150, 260);
        areaH = (int) (areaW * 0.625f); // 5:8 aspect
        panelX = PANEL_X;
        panelY = PANEL_TOP;
        panelW = areaW + PAD * 2;
        // The 18 is the height of the Done button and swatch row, so with areaH 103 the panel is
        // 16+8+103+8+18+8 = 161 tall.
        panelH = HEADER_H + PAD + areaH + PAD + 18 + PAD; // header + gradient + preview row
        areaX = panelX + PAD;
        areaY = panelY + HEADER_H + PAD;

        // Layout can run again, for example on resize, so the previous gradient is unregistered
        // before a new one is built at the new size.
        releaseTexture();
        buildGradient();

        int by = areaY + areaH + PAD;
        // The button is 46 px narrower than the gradient, which leaves the right end of the row
        // for the 34-px swatch and its border.
        this.method_37063(
                new StyledButton(areaX, by, areaW - 46, 18, class_2561.method_43470("Done"), this::method_25419)
                        .selected(true));
    }

    private void buildGradient() {
        // Image is built at the area's size (x = hue, y = lightness).
        try {
            int gw = Math.max(1, this.areaW), gh = Math.max(1, this.areaH);
            class_1011 img = new class_1011(gw, gh, false);
            for (int y = 0; y < gh; y++) {
                // Dividing by gh-1 makes the last row reach exactly 1.0 (white), and the max keeps
                // a one-pixel-tall image from dividing by zero.
                float l = (float) y / Math.max(1, gh - 1);
                for (int x = 0; x < gw; x++) {
                    float h = (float) x / Math.max(1, gw - 1);
                    float[] rgb = hslToRgb(h, l);
                    // Channels are truncated rather than rounded, so 1.0 maps to 255 and 0.5 maps
                    // to 127.
                    int r = (int) (rgb[0] * 255), g = (int) (rgb[1] * 255), b = (int) (rgb[2] * 255);
                    // NativeImage packs ABGR
                    img.method_4305(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
                }
            }
            texture = new class_1043(img);
            textureId = class_2960.method_60655("astoutline", "color_picker_gradient");
            class_310.method_1551().method_1531().method_4616(textureId, texture);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: color picker gradient failed: {}", t.toString());
            texture = null;
        }
    }

    // Lightness mapped onto HSV: black at 0, the pure hue at 0.5, white at 1.
    private static float[] hslToRgb(float h, float l) {
        float s, v;
        // For example, l = 0.25 gives s = 1, v = 0.5 (a dark pure hue); l = 0.75 gives s = 0.5, v
        // = 1 (a pastel); l = 1 gives s = 0 (white).
        if (l <= 0.5f) {
            s = 1f;
            v = l * 2f;
        } else {
            s = 1f - (l - 0.5f) * 2f;
            v = 1f;
        }
        return HsvUtil.hsvToRgb(h, s, v);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        UiStyle.panel(g, panelX, panelY, panelW, panelH);
        UiStyle.header(g, field_22793, panelX, panelY, 12, panelW, "Color");

        // Gradient
        if (textureId != null) {
            RenderSystem.enableBlend();
            g.method_25290(textureId, areaX, areaY, 0, 0,
                    areaW, areaH, areaW, areaH);
        }
        UiStyle.border(g, areaX - 2, areaY - 2, areaW + 4, areaH + 4, 2, 0xFF4A4A4A);

        // Current colour swatch
        int sw = 34, sx = areaX + areaW - sw, sy = areaY + areaH + PAD;
        // The float channels are scaled by 255 and packed as opaque ARGB for the fill, unlike the
        // ABGR order used for the image pixels.
        int col = 0xFF000000 | ((int) (OutlineConfig.colorR * 255) << 16)
                  | ((int) (OutlineConfig.colorG * 255) << 8)
                  | (int) (OutlineConfig.colorB * 255);
        g.method_25294(sx, sy, sx + sw, sy + 18, col);
        UiStyle.border(g, sx - 2, sy - 2, sw + 4, 22, 2, 0xFF4A4A4A);

        // Marker
        if (markX >= 0) {
            // A black cross 9 px wide is drawn first and a white cross 7 px wide on top, which
            // leaves a one-pixel dark tip at each arm end.
            int mx = areaX + (int) (markX * areaW), my = areaY + (int) (markY * areaH);
            g.method_25294(mx - 4, my, mx + 5, my + 1, 0xFF000000);
            g.method_25294(mx, my - 4, mx + 1, my + 5, 0xFF000000);
            g.method_25294(mx - 3, my, mx + 4, my + 1, 0xFFFFFFFF);
            g.method_25294(mx, my - 3, mx + 1, my + 4, 0xFFFFFFFF);
        }

        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // no dimmed background
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (pick(mouseX, mouseY)) return true;
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (pick(mouseX, mouseY)) return true;
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    private boolean pick(double mouseX, double mouseY) {
        // Upper bounds are exclusive, so the marks stay in [0, 1); a press or drag outside the
        // area is not consumed and goes to the superclass.
        if (mouseX < areaX || mouseX >= areaX + areaW || mouseY < areaY || mouseY >= areaY + areaH)
            return false;
        markX = (float) ((mouseX - areaX) / areaW);
        markY = (float) ((mouseY - areaY) / areaH);
        float[] rgb = hslToRgb(markX, markY);
        OutlineConfig.colorR = rgb[0];
        OutlineConfig.colorG = rgb[1];
        OutlineConfig.colorB = rgb[2];
        // The store is saved on every pick, so a drag writes it once per drag event.
        OutlineConfigStore.save();
        return true;
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    private void releaseTexture() {
        if (textureId != null) {
            class_310.method_1551().method_1531().method_4615(textureId);
            textureId = null;
            texture = null; // closed by the manager
        }
    }

    @Override
    public void method_25432() {
        releaseTexture();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
