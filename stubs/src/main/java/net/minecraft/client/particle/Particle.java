// Stand-in for net.minecraft.client.particle.Particle (host class not served by any registry), for the astoutline
// build: only the members the build calls. A particle moves by its velocity each tick until its lifetime is over.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {

    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    /** Ticks to live; subclasses set their own. */
    protected int lifetime = 20;
    protected float gravity;
    /** Velocity kept each tick. */
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // Velocity is kept as given; Minecraft's constructor adds random spread and rescales it.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Ages, falls by its gravity and moves (the world has no blocks to collide with). */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        x += xd;
        y += yd;
        z += zd;
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    /** Packed light (block light << 4 | sky light << 20): the world is open sky with no lit block. */
    public int getLightCoords(float partialTick) {
        return 15 << 20;
    }

    /** The group the engine keeps this particle in. */
    public abstract ParticleRenderType getGroup();
}
