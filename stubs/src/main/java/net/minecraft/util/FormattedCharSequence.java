// Stand-in for net.minecraft.util.FormattedCharSequence (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
