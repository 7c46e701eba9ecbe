/*
 * Slider that keeps its position as a fraction in [0,1] and maps it linearly onto [min,max]. The
 * constructor reads the start value through getter. Every later change, from a click, a drag or an
 * arrow key, goes through setValue, which clamps, ignores unchanged positions and hands the
 * rounded real value to setter. Rendering draws a fill and a thumb line from the fraction, the
 * label on the left and the rounded value on the right, shortening the label when it would run
 * into the value.
 */
package com.cytador.client.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_6382;

/**
 * Curseur normalisé entre {@code min} et {@code max} ; toute la piste correspond à la plage
 * entière. Le libellé est à gauche, la valeur à droite. <b>Glisser</b> ou cliquer saisit la
 * position ; les <b>flèches gauche/droite</b> ajustent par pas de 0.02 (2 % du parcours).
 */
public class OutlineSlider extends class_339 {
    /**
     * A fraction of the track, not of real units: with a range of 0 to 64, one key press moves
     * 1.28.
     */
    private static final double KEY_STEP = 0.02;

    private final String label;
    private final double min;
    private final double max;
    private final Consumer<Double> setter;
    private double value; // [0,1]

    public OutlineSlider(int x, int y, int width, int height, String label,
                         double min, double max,
                         Supplier<Double> getter, Consumer<Double> setter) {
        super(x, y, width, height, class_2561.method_43473());
        this.label = label;
        this.min = min;
        this.max = max;
        this.setter = setter;
        // The starting value is normalised and clamped, e.g. getter 16 on 0 to 64 gives 0.25, and
        // 80 clamps to 1.0.
        this.value = class_3532.method_15350((getter.get() - min) / (max - min), 0.0, 1.0);
        updateMessage();
    }

    /** Décimales à afficher selon la plage (une grande plage (ex. 0–64) s'affiche en entier). */
    private int decimals() {
        // Examples: a range of 64 gives 0 decimals, 5 gives 1, and 1 gives 2.
        double range = max - min;
        if (range >= 20) return 0;
        if (range >= 2.5) return 1;
        return 2;
    }

    private double actual() {
        // With 0 to 64 and value 0.37, raw is 23.68; decimals is 0, so f is 1 and the result is
        // 24.
        double raw = min + value * (max - min);
        double f = Math.pow(10.0, decimals());
        return Math.round(raw * f) / f;
    }

    private void updateMessage() {
        // The message holds only the label; the value text is drawn separately in the render
        // method.
        method_25355(class_2561.method_43470(label));
    }

    /** Texte de la valeur affiché à droite du libellé. */
    private String valueText() {
        return String.format("%." + decimals() + "f", actual());
    }

    private void setValue(double v) {
        double clamped = class_3532.method_15350(v, 0.0, 1.0);
        // The comparison is exact on clamped doubles, so extra key presses at either end send
        // nothing to setter.
        if (clamped == value) return;       // valeur inchangée : pas de notification
        value = clamped;
        updateMessage();
        // setter receives the rounded value, so the config moves in displayed steps, e.g. two
        // decimals for a range of 0 to 1.
        setter.accept(actual());
    }

    private void setFromMouse(double mouseX) {
        // The track starts one pixel in and is width minus 2 wide, the same area the render method
        // fills; Math.max avoids dividing by zero at widths of 2 or less. Example: x 100, width
        // 102 and mouseX 151 give 50/100 = 0.5.
        setValue((mouseX - (method_46426() + 1)) / Math.max(1, field_22758 - 2));
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, method_46426(), method_46427(), field_22758, field_22759, field_22763, method_49606(), false);

        int inner = field_22758 - 2;
        // Fill width in pixels, e.g. value 0.5 on an inner width of 100 gives 50.
        int fill = (int) Math.round(value * inner);
        if (fill > 0) {
            g.method_25294(method_46426() + 1, method_46427() + 1,
                method_46426() + 1 + fill, method_46427() + field_22759 - 1,
                field_22763 ? 0xFF2A2113 : 0xFF141414);
        }
        // The thumb line is drawn only when it lies strictly inside the track, so it is hidden at
        // both ends.
        if (fill > 0 && fill < inner) {
            g.method_25294(method_46426() + fill, method_46427() + 1,
                method_46426() + 1 + fill, method_46427() + field_22759 - 1,
                field_22763 ? 0xFFD9B45B : 0xFF303030);
        }

        net.minecraft.class_327 font = net.minecraft.class_310.method_1551().field_1772;
        // This local string shadows the value field for the rest of the method.
        String value = valueText();
        int vw = font.method_1727(value);
        // libellé tronqué (à l'ellipsis) pour ne jamais chevaucher la valeur
        String text = method_25369().getString();
        // The value sits 5 px from the right edge and the label starts 5 px from the left, with a
        // 4 px gap between them; a truncated label is cut to 6 px less than this width to leave
        // room for the ellipsis.
        int maxTextW = field_22758 - 10 - 4 - vw;
        if (font.method_1727(text) > maxTextW)
            text = font.method_27523(text, Math.max(0, maxTextW - 6)) + "…";
        g.method_51433(font, text, method_46426() + 5, method_46427() + (field_22759 - 8) / 2,
            UiStyle.textColor(field_22763, false), false);
        g.method_51433(font, value, method_46426() + field_22758 - 5 - vw,
            method_46427() + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFF5A5A5A, false);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) { setFromMouse(mouseX); } // clic saisit

    @Override
    protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
        setFromMouse(mouseX); // suivi pendant le glissement
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Codes 263 and 262 are the GLFW left and right arrows; any other key returns false so it
        // is handled elsewhere.
        boolean left = keyCode == 263;   // GLFW_KEY_LEFT
        boolean right = keyCode == 262;  // GLFW_KEY_RIGHT
        if (!left && !right) return false;
        setValue(value + (left ? -KEY_STEP : KEY_STEP));
        return true;
    }

    @Override
    protected void method_47399(class_6382 out) {
        method_37021(out);
    }
}
