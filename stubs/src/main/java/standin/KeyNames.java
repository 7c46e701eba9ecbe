// Stand-in host helper: the plain key names of the input lines and of options.txt. A key is named as GLFW names it,
// without the "GLFW_KEY_" prefix: "U", "7", "F5", "ESCAPE", "ENTER", "SPACE", "LEFT", "BACKSPACE", "UNKNOWN" (no key).
package standin;

import java.util.Locale;

import org.lwjgl.glfw.GLFW;

public final class KeyNames {

    private KeyNames() {}

    /** The GLFW key code of {@code name} (case does not matter); an unknown name is an error. */
    public static int code(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("unknown key " + name);
        }
    }
}
