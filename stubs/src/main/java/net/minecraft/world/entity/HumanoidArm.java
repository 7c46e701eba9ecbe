// Stand-in for net.minecraft.world.entity.HumanoidArm (host class not served by any registry), for the astoutline
// build: only the members the build calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
