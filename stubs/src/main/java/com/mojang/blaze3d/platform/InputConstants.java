// Stand-in for com.mojang.blaze3d.platform.InputConstants (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Key codes (GLFW's) and key objects. */
public final class InputConstants {
    public static final int KEY_U = GLFW.GLFW_KEY_U;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    // Used by the stand-in screens and text boxes.
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;

    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {}

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            return value == UNKNOWN.getValue() ? UNKNOWN : new Key(this, value);
        }
    }

    /** A physical key: its type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** What the key shows as: its letter or digit, a few named keys, else its code. */
        public String getDisplayName() {
            if (value == GLFW.GLFW_KEY_UNKNOWN) return "Not bound";
            if ((value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) || (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9))
                return String.valueOf((char) value);
            return switch (value) {
                case GLFW.GLFW_KEY_LEFT -> "Left Arrow";
                case GLFW.GLFW_KEY_RIGHT -> "Right Arrow";
                case GLFW.GLFW_KEY_ESCAPE -> "Escape";
                case GLFW.GLFW_KEY_ENTER -> "Enter";
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
                case GLFW.GLFW_KEY_DELETE -> "Delete";
                case GLFW.GLFW_KEY_HOME -> "Home";
                case GLFW.GLFW_KEY_END -> "End";
                default -> "Key " + value;
            };
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
