// Stand-in for com.mojang.datafixers.util.Either (not served by any registry), for the astoutline build: only the
// members the build calls. One of two values.
package com.mojang.datafixers.util;

import java.util.Optional;

public abstract class Either<L, R> {

    /** The left value, or empty when this holds a right one. */
    public abstract Optional<L> left();
}
