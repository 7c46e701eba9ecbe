// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host class not served by any registry), for the
// astoutline build: only the members the build calls. The client's world: the entities the input put in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(RegistryAccess registryAccess) {
        super(registryAccess);
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableList(entities);
    }

    /** Spawns a particle through the client's particle engine. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }
}
