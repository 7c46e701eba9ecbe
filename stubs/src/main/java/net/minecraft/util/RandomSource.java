// Stand-in for net.minecraft.util.RandomSource (host class not served by any registry), for the astoutline build:
// only the members the build calls. A seedable source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    static RandomSource create(long seed) {
        return new JavaRandom(new Random(seed));
    }

    void setSeed(long seed);

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    /** The source backed by java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) { this.random = random; }

        @Override public void setSeed(long seed) { random.setSeed(seed); }

        @Override public int nextInt(int bound) { return random.nextInt(bound); }

        @Override public float nextFloat() { return random.nextFloat(); }

        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
