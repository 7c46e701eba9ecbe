// Stand-in for net.minecraft.world.entity.player.Player (host class not served by any registry), for the astoutline
// build: only the members the build calls. A player: a profile and a main arm.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final GameProfile gameProfile;
    private final HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public HumanoidArm getMainArm() { return mainArm; }
}
