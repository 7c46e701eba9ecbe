package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the program as the README does (the stand-in loader, the mod's metadata and mixins), in a JVM
 * of its own on the test class path, with its own run folder; feeds it input lines and returns what it printed.
 */
public final class GameRun {

    /** The run folder: {@code config/astoutline.json} and {@code options.txt} live here. */
    public final Path runDir;
    private final List<String> properties = new ArrayList<>();

    public GameRun() throws IOException {
        runDir = Files.createTempDirectory("astoutline-run");
    }

    /** The mod's config file. */
    public Path config() {
        return runDir.resolve("config").resolve("astoutline.json");
    }

    /** Writes the mod's config file before the start. */
    public GameRun withConfig(String json) throws IOException {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), json);
        return this;
    }

    /** Adds a JVM system property ({@code -Dname=value}). */
    public GameRun with(String name, String value) {
        properties.add("-D" + name + "=" + value);
        return this;
    }

    /** Starts the program, types the lines then "quit", and returns its output; fails if it does not end well. */
    public String play(String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.runDir=" + runDir,
                "-Dorg.lwjgl.system.SharedLibraryExtractPath=" + Path.of("target", "lwjgl").toAbsolutePath()));
        command.addAll(properties);
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "standin.launch.Launch"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            for (String line : lines) in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            in.write("quit\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(2, TimeUnit.MINUTES) || process.exitValue() != 0) {
            throw new AssertionError("the program did not end well:\n" + out);
        }
        return out;
    }
}
