// Stand-in for com.mojang.authlib.GameProfile (not served by any registry), for the astoutline build: only the
// members the build calls. A player's account: its id and its name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
