// Stand-in for com.mojang.datafixers.util.Either (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.datafixers.util;

public class Either {
}
