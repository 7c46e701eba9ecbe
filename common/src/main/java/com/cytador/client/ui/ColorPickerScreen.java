package com.cytador.client.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.geom.GlintColor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Color picker panel with an HSL gradient. Clicking or dragging on the gradient sets the
 * outline colour and saves it; Done returns to the parent screen.
 */
public class ColorPickerScreen extends Screen {
    private final Screen parent;

    private DynamicTexture texture;
    private Identifier textureId;

    // Single panel at the top left: gradient on top, Done + colour swatch on the bottom row.
    private static final int PANEL_X = 8, PANEL_TOP = 8, PAD = 8, HEADER_H = 16;
    private int areaX, areaY, areaW, areaH;
    private int panelX, panelY, panelW, panelH;
    private float markX = -1, markY = -1;

    public ColorPickerScreen(Screen parent) {
        super(Component.literal("Pick a Color"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        areaW = Mth.clamp((int) (this.width * 0.26f), 150, 260);
        areaH = (int) (areaW * 0.625f);
        panelX = PANEL_X;
        panelY = PANEL_TOP;
        panelW = areaW + PAD * 2;
        // header + PAD + area + PAD + buttonRow(18) + PAD
        panelH = HEADER_H + PAD + areaH + PAD + 18 + PAD;
        areaX = panelX + PAD;
        areaY = panelY + HEADER_H + PAD;

        releaseTexture();
        buildGradient();

        // Bottom row below the gradient: Done on the left, the small colour swatch to its right.
        int by = areaY + areaH + PAD;
        this.addRenderableWidget(new StyledButton(areaX, by, areaW - 46, 18, Component.literal("Done"), this::onClose)
                .selected(true));
    }

    private void buildGradient() {
        try {
            int gw = Math.max(1, this.areaW);
            int gh = Math.max(1, this.areaH);
            NativeImage img = new NativeImage(gw, gh, false);
            for (int y = 0; y < gh; y++) {
                float l = (float) y / Math.max(1, gh - 1);
                for (int x = 0; x < gw; x++) {
                    float h = (float) x / Math.max(1, gw - 1);
                    float[] rgb = hslToRgb(h, l);
                    img.setPixel(x, y, 0xFF000000 | ((int) (rgb[0] * 255) << 16) | ((int) (rgb[1] * 255) << 8)
                            | (int) (rgb[2] * 255));
                }
            }
            texture = new DynamicTexture(() -> "astoutline/texture", img);
            textureId = Identifier.fromNamespaceAndPath("astoutline", "color_picker_gradient");
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        }
        catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: color picker gradient failed: {}", t.toString());
            texture = null;
        }
    }

    /** Maps a gradient position (hue, lightness) to RGB; used for both the gradient and picking. */
    private static float[] hslToRgb(float h, float l) {
        float s, v;
        if (l <= 0.5f) {
            s = 1f;
            v = l * 2f;
        }
        else {
            s = 1f - (l - 0.5f) * 2f;
            v = 1f;
        }
        return GlintColor.hsvToRgb(h, s, v);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Panel with header; no background fill and no vanilla blur.
        UiStyle.panel(g, panelX, panelY, panelW, panelH);
        UiStyle.header(g, this.font, panelX, panelY, 12, panelW, "Color");
        // Gradient.
        if (textureId != null) {
            g.blit(textureId, areaX, areaY, areaX + areaW, areaY + areaH, 0, 1, 0, 1);
        }
        UiStyle.border(g, areaX - 2, areaY - 2, areaW + 4, areaH + 4, 2, 0xFFBEBEBE);

        // Live preview of the chosen color next to the Done button.
        int sw = 34, sx = areaX + areaW - sw, sy = areaY + areaH + PAD;
        int col = 0xFF000000 | ((int) (OutlineConfig.colorR * 255) << 16)
                | ((int) (OutlineConfig.colorG * 255) << 8) | (int) (OutlineConfig.colorB * 255);
        g.fill(sx, sy, sx + sw, sy + 18, col);
        UiStyle.border(g, sx - 2, sy - 2, sw + 4, 22, 2, 0xFFBEBEBE);

        // Marker at the selection; black cross contoured by white for visibility
        // over both dark and bright areas.
        if (markX >= 0) {
            int mx = areaX + (int) (markX * areaW), my = areaY + (int) (markY * areaH);
            g.fill(mx - 4, my, mx + 5, my + 1, 0xFF000000);
            g.fill(mx, my - 4, mx + 1, my + 5, 0xFF000000);
            g.fill(mx - 3, my, mx + 4, my + 1, 0xFFFFFFFF);
            g.fill(mx, my - 3, mx + 1, my + 4, 0xFFFFFFFF);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // No background: no fill, no vanilla blur.
    public void renderBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (pick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (pick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    private boolean pick(double mouseX, double mouseY) {
        if (mouseX < areaX || mouseX >= areaX + areaW || mouseY < areaY || mouseY >= areaY + areaH) {
            return false;
        }
        markX = (float) ((mouseX - areaX) / areaW);
        markY = (float) ((mouseY - areaY) / areaH);
        float[] rgb = hslToRgb(markX, markY);
        OutlineConfig.colorR = rgb[0];
        OutlineConfig.colorG = rgb[1];
        OutlineConfig.colorB = rgb[2];
        OutlineConfigStore.save();
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    private void releaseTexture() {
        if (textureId != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
            textureId = null;
            texture = null;
        }
    }

    public void removed() {
        releaseTexture();
    }

    // No vanilla blur behind the panel.
    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor g) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
