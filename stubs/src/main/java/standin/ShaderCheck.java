// Stand-in check of the mods' shaders (plays the part of the game's shader compiler, no more): the first time a
// render pass uses a pipeline whose shaders a mod ships, they are compiled and linked with the real GL context of the
// hidden window, and the program is checked for every sampler and uniform block the pipeline binds. One line is
// printed per pipeline: "[shader] <pipeline> ok", or what failed. The stand-in then draws nothing with it.
package standin;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

public final class ShaderCheck {
    private static final Set<RenderPipeline> CHECKED = ConcurrentHashMap.newKeySet();

    private ShaderCheck() {}

    /** Compiles the pipeline's shaders once, when they are shipped on the class path and a GL context is current. */
    public static void check(RenderPipeline pipeline) {
        if (pipeline == null || !CHECKED.add(pipeline) || GLFW.glfwGetCurrentContext() == 0L) return;
        String vertex = source(pipeline.getVertexShader(), ".vsh", pipeline.getShaderDefines());
        String fragment = source(pipeline.getFragmentShader(), ".fsh", pipeline.getShaderDefines());
        if (vertex == null || fragment == null) return;   // the game's own shaders are not part of the stand-in
        List<String> problems = new ArrayList<>();
        int program = GL20.glCreateProgram();
        int vs = compile(GL20.GL_VERTEX_SHADER, vertex, problems);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, fragment, problems);
        if (problems.isEmpty()) {
            GL20.glAttachShader(program, vs);
            GL20.glAttachShader(program, fs);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                problems.add("link: " + GL20.glGetProgramInfoLog(program).strip());
            } else {
                for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
                    for (String s : layout.samplers()) {
                        if (GL20.glGetUniformLocation(program, s) < 0) problems.add("no sampler " + s);
                    }
                    for (String u : layout.uniforms()) {
                        if (GL31.glGetUniformBlockIndex(program, u) == GL31.GL_INVALID_INDEX) problems.add("no uniform block " + u);
                    }
                }
            }
        }
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        GL20.glDeleteProgram(program);
        System.out.println("[shader] " + pipeline.getLocation() + (problems.isEmpty() ? " ok" : ": " + String.join("; ", problems)));
    }

    /** {@code assets/<namespace>/shaders/<path><ext>} with the pipeline's defines after the #version line, or null. */
    private static String source(Identifier shader, String ext, Map<String, Float> defines) {
        if (shader == null) return null;
        String path = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + ext;
        try (InputStream in = ShaderCheck.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder lines = new StringBuilder();
            defines.forEach((k, v) -> lines.append("#define ").append(k).append(' ').append(v).append('\n'));
            int eol = text.indexOf('\n', text.indexOf("#version"));
            return text.substring(0, eol + 1) + lines + text.substring(eol + 1);
        } catch (IOException e) {
            return null;
        }
    }

    private static int compile(int type, String source, List<String> problems) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            problems.add((type == GL20.GL_VERTEX_SHADER ? "vertex: " : "fragment: ") + GL20.glGetShaderInfoLog(shader).strip());
        }
        return shader;
    }
}
