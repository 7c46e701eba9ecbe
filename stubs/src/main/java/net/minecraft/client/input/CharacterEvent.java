// Stand-in for net.minecraft.client.input.CharacterEvent (host class not served by any registry), for the astoutline build:
// the typed character a screen routes to its focused widget (Screen.charTyped, EditBox).
package net.minecraft.client.input;

/** One character typed, as a Unicode code point. */
public record CharacterEvent(int codepoint) {
}
