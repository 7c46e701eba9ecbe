// Stand-in for com.mojang.logging.LogUtils (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.logging;

public class LogUtils {
}
