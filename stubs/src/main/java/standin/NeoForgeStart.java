// Stand-in NeoForge loader (plays FML's part, no more): reads the mods' neoforge.mods.toml, builds each mod's bus,
// constructs the @Mod classes, registers the @EventBusSubscriber classes, posts the registration events, the client
// setup and, on joining the world, the client commands event; chat commands go first to that client dispatcher.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec2;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.launch.Launch;

public final class NeoForgeStart {

    private static final Logger LOG = LoggerFactory.getLogger("neoforge");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private NeoForgeStart() {}

    public static void main(String[] args) throws Exception {
        // The mods of the class path, from their metadata.
        List<IModInfo> infos = new ArrayList<>();
        List<Path> roots = new ArrayList<>();
        for (URL url : Launch.resources(Launch.MODS_TOML)) {
            for (Map<String, String> table : Launch.toml(url)) {
                if ("[[mods]]".equals(table.get(""))) {
                    infos.add(IModInfo.of(table.get("modId"), table.getOrDefault("displayName", table.get("modId")),
                            table.getOrDefault("version", "0")));
                }
            }
            roots.add(modRoot(url));
        }
        ModList.set(infos);
        FMLPaths.CONFIGDIR.set(Client.runDir().resolve("config"));
        for (IModInfo info : infos) LOG.info("Loading mod {} ({}) {}", info.getModId(), info.getDisplayName(), info.getVersion());

        Client.openWindow();

        // Mod construction, then the subscribers on their bus.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        for (Path root : roots) scan(root, mods, subscribers);
        ClassLoader loader = NeoForgeStart.class.getClassLoader();
        for (String name : mods) {
            Class<?> c = Class.forName(name, true, loader);
            c.getConstructor(IEventBus.class).newInstance(modBus);
            LOG.info("Constructed mod {} ({})", c.getAnnotation(Mod.class).value(), name);
        }
        for (String name : subscribers) subscribe(Class.forName(name, true, loader), modBus);

        // Registries, key mappings, particle providers, then the client and the setup.
        modBus.post(new RegisterEvent(Registries.PARTICLE_TYPE, BuiltInRegistries.PARTICLE_TYPE));
        for (Identifier id : BuiltInRegistries.PARTICLE_TYPE.keySet()) LOG.info("Registered particle type {}", id);
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        keys.getMappings().forEach(k -> LOG.info("Registered key mapping {} ({})", k.getName(), k.getKey().getDisplayName()));
        Minecraft mc = Client.create(keys.getMappings());
        RegisterParticleProvidersEvent providers = modBus.post(new RegisterParticleProvidersEvent());
        for (RegisterParticleProvidersEvent.SpriteSetRegistration<?> r : providers.getSpriteSetRegistrations()) {
            registerProvider(mc, r);
        }
        Client.reloadResources();
        modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();

        // Joining the world: the client commands.
        Client.joinWorld();
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands,
                CommandBuildContext.simple(mc.player.connection.registryAccess(), mc.player.connection.enabledFeatures())));
        commands.getRoot().getChildren().forEach(n -> LOG.info("Registered client command /{}", n.getName()));
        Client.clientCommands = command -> runClientCommand(commands, command);

        Client.run(System.in);
    }

    private static <T extends ParticleOptions> void registerProvider(Minecraft mc,
            RegisterParticleProvidersEvent.SpriteSetRegistration<T> r) {
        mc.getParticleResources().register(r.type(), r.registration());
    }

    /** Runs a chat command on the client dispatcher when its first word is one of its commands. */
    private static boolean runClientCommand(CommandDispatcher<CommandSourceStack> commands, String command) {
        if (commands.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        Minecraft mc = Minecraft.getInstance();
        CommandSourceStack source = new CommandSourceStack(Client::say, mc.player.position(), Vec2.ZERO, null,
                PermissionSet.ALL_PERMISSIONS, mc.player.getGameProfile().name(),
                Component.literal(mc.player.getGameProfile().name()), null, mc.player);
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            Client.say(Component.literal("§c" + e.getMessage()));
        }
        return true;
    }

    /** Registers the static @SubscribeEvent methods of a subscriber: mod-bus events on the mod bus, others on the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus modBus) {
        // Only the annotation's dist is checked here. Its modid is ignored, so a subscriber joins
        // the shared bus whichever mod it names, unlike NeoForge, which ties each subscriber to
        // the bus of its own mod.
        if (!List.of(c.getAnnotation(EventBusSubscriber.class).value()).contains(FMLEnvironment.getDist())) return;
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener((Class<Event>) type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex);
                }
            });
        }
        LOG.info("Registered event subscriber {}", c.getName());
    }

    /** The folder or jar holding a mod's metadata. */
    private static Path modRoot(URL toml) throws IOException {
        String s = toml.toString();
        String base = s.substring(0, s.length() - Launch.MODS_TOML.length());
        if (base.startsWith("jar:")) {
            URI jar = URI.create(base.substring(0, base.length() - 2));
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(jar, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(jar);
            }
            return fs.getPath("/");
        }
        return Path.of(URI.create(base));
    }

    /** Finds the @Mod and @EventBusSubscriber classes of a mod, by their annotations, without loading them. */
    private static void scan(Path root, List<String> mods, List<String> subscribers) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(f)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int v, int a, String name, String sig, String sup, String[] itf) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                            if (desc.equals(MOD)) mods.add(name);
                            if (desc.equals(SUBSCRIBER)) subscribers.add(name);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
    }
}
