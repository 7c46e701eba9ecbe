// Stand-in client input for the runes and the glint: another player in the world (as the server's packets add one),
// and two debug keys of the game: F3 (the debug screen's particle count) and F3+S (dumps the dynamic textures).
package standin;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public final class RuneInput {

    private RuneInput() {}

    static {
        // other-player <item id> [enchanted] ...: a player 3 blocks in front, facing us, holding the item.
        Client.VERBS.put("other-player", w -> {
            Minecraft mc = Minecraft.getInstance();
            Vec3 at = WorldInput.inFront(3.0);
            RemotePlayer other = new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), "Other"));
            other.setPos(at.x, at.y, at.z);
            other.setYRot(mc.player.getYRot() + 180.0F);
            other.setItemInHand(InteractionHand.MAIN_HAND, WorldInput.stack(w));
            WorldInput.add(other);
        });
        // The debug screen's particle line.
        Client.VERBS.put("f3", w -> System.out.println("[f3] P: " + Minecraft.getInstance().particleEngine.countParticles()));
        // F3+S: the dynamic textures go to screenshots/debug in the run folder.
        Client.VERBS.put("f3+s", w -> {
            Path dir = Client.runDir().resolve("screenshots").resolve("debug");
            Minecraft.getInstance().getTextureManager().dumpAllSheets(dir);
            // Plain text with the absolute path; the game's own F3+S message gives the folder as a
            // link that opens it.
            Client.say(Component.literal("[Debug]: Saved dynamic textures to " + dir.toAbsolutePath()));
        });
    }

    /** Makes the verbs known to the input. */
    public static void install() {}
}
