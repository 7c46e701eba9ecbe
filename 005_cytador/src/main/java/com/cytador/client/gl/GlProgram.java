/*
 * Reads vertex and fragment sources from the resource manager, compiles each stage, binds the
 * Position and UV0 attributes to fixed indices and links them into one program whose id this
 * instance wraps. Any read, compile or link failure is logged and makes compile return null.
 * Shader objects are always freed in compile's finally block, so the program id is the only GL
 * object an instance keeps. Calls to sampler and set go through a location cache that also
 * remembers missing uniforms, and they apply to the program made current by use().
 */
package com.cytador.client.gl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.cytador.CytaDor;
import com.cytador.client.OutlineProgram;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Compile et câble un programme GLSL maison (vertex + fragment). Un échec de lecture,
 * de compilation ou d'édition de liens est journalisé et retourne null.
 *
 * <p>Les emplacements d'uniformes sont cherchés une fois puis gardés dans
 * {@code locations}. Un uniforme absent (emplacement -1, par exemple éliminé par le
 * compileur GLSL) est ignoré.</p>
 */
public final class GlProgram implements OutlineProgram {

    // Emplacements d'attribut liés avant l'édition de liens.
    public static final int ATTR_POSITION = 0;
    /**
     * Bound in compile before glLinkProgram, since a binding only takes effect at the next link.
     */
    public static final int ATTR_UV0 = 1;

    private final String name;
    private final int id;
    /**
     * Stores -1 for absent names as well, so a missing uniform costs one GL query and one debug
     * log, not one per call.
     */
    private final Map<String, Integer> locations = new HashMap<>();

    private GlProgram(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Compile shaders/post/&lt;name&gt;.vsh + .fsh. Null si un étage ne compile pas ou si la
     * lecture échoue.
     */
    public static GlProgram compile(ResourceManager resources, String name) {
        // Held at 0 until each object exists, so catch and finally only delete what was actually
        // created.
        int vs = 0, fs = 0, prog = 0;
        try {
            String vsSrc = read(resources, name, "vsh");
            String fsSrc = read(resources, name, "fsh");
            // Both sources are read before any GL object is created, so a missing file leaves
            // nothing to release.
            if (vsSrc == null || fsSrc == null) return null;

            vs = compileStage(GL20.GL_VERTEX_SHADER,   vsSrc, name, "vsh");
            fs = compileStage(GL20.GL_FRAGMENT_SHADER, fsSrc, name, "fsh");
            // One stage may have compiled while the other failed; finally deletes the one that
            // compiled.
            if (vs == 0 || fs == 0) return null;

            prog = GlStateManager.glCreateProgram();
            GlStateManager.glAttachShader(prog, vs);
            GlStateManager.glAttachShader(prog, fs);
            // Fixed indices mean "Position" is attribute 0 and "UV0" is attribute 1 whatever order
            // the vertex source declares them in.
            GlStateManager._glBindAttribLocation(prog, ATTR_POSITION, "Position");
            GlStateManager._glBindAttribLocation(prog, ATTR_UV0, "UV0");
            GlStateManager.glLinkProgram(prog);

            if (GlStateManager.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
                // The info log is read with a 512-character limit, so longer linker messages are
                // truncated.
                CytaDor.LOGGER.error("AS-Outline: edition de liens de {} echouee: {}",
                        name, GlStateManager.glGetProgramInfoLog(prog, 512));
                GlStateManager.glDeleteProgram(prog);
                return null;
            }
            return new GlProgram(name, prog);
        } catch (Throwable t) {
            CytaDor.LOGGER.error("AS-Outline: compilation de {} echouee", name, t);
            // Covers exceptions thrown after glCreateProgram, for example during attach or link.
            if (prog != 0) GlStateManager.glDeleteProgram(prog);
            return null;
        } finally {
            // Les shaders ne servent qu'à l'édition de liens : libération dans tous les cas.
            if (vs != 0) GlStateManager.glDeleteShader(vs);
            if (fs != 0) GlStateManager.glDeleteShader(fs);
        }
    }

    private static String read(ResourceManager resources, String name, String ext) {
        // For name "dilate_h" and ext "fsh" this gives astoutline:shaders/post/dilate_h.fsh.
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("astoutline", "shaders/post/" + name + "." + ext);
        try {
            Optional<Resource> res = resources.getResource(loc);
            if (res.isEmpty()) {
                CytaDor.LOGGER.error("AS-Outline: source de shader introuvable: {}", loc);
                return null;
            }
            try (InputStream in = res.get().open()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.error("AS-Outline: lecture de {} echouee: {}", loc, t.toString());
            return null;
        }
    }

    /**
     * Returns 0 on failure, which compile treats as "no shader" because a valid shader id is
     * non-zero.
     */
    private static int compileStage(int type, String src, String name, String ext) {
        int sh = GlStateManager.glCreateShader(type);
        GlStateManager.glShaderSource(sh, List.of(src));
        GlStateManager.glCompileShader(sh);
        if (GlStateManager.glGetShaderi(sh, GL20.GL_COMPILE_STATUS) == 0) {
            CytaDor.LOGGER.error("AS-Outline: compilation de {}.{} echouee: {}",
                    name, ext, GlStateManager.glGetShaderInfoLog(sh, 512));
            GlStateManager.glDeleteShader(sh);
            return 0;
        }
        return sh;
    }

    public void use() { ProgramManager.glUseProgram(id); }

    /**
     * Place la texture {@code textureId} sur l'unité <code>unit</code> et lie celle-ci à
     * l'<code>uniform sampler2D</code> <code>uniform</code>. Sans effet si l'uniforme est
     * absent.
     */
    public void sampler(String uniform, int unit, int textureId) {
        int loc = location(uniform);
        if (loc < 0) return;
        // The chosen unit stays active after the call; the uniform gets the unit index, not the
        // texture id.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(textureId);
        // glUniform writes to the current program, so use() must run before this call.
        GlStateManager._glUniform1i(loc, unit);
    }

    @Override
    public void set(String name, float... values) {
        int loc = location(name);
        if (loc < 0) return;
        // The number of values picks the uniform width: set("Color", 1f, 0f, 0f, 1f) goes through
        // the four-component call. Zero values, or more than four, are logged and dropped.
        switch (values.length) {
            case 1 -> GlStateManager._glUniform1(loc, floats(values));
            case 2 -> GlStateManager._glUniform2(loc, floats(values));
            case 3 -> GlStateManager._glUniform3(loc, floats(values));
            case 4 -> GlStateManager._glUniform4(loc, floats(values));
            default -> CytaDor.LOGGER.warn("AS-Outline: uniforme '{}' pose avec {} composantes, ignore.", name, values.length);
        }
    }

    private static FloatBuffer floats(float[] v) {
        FloatBuffer buf = BufferUtils.createFloatBuffer(v.length);
        // flip sets the limit to the values written and the position back to 0, so GL reads
        // exactly v.length floats.
        buf.put(v).flip();
        return buf;
    }

    private int location(String uniform) {
        return locations.computeIfAbsent(uniform, u -> {
            int loc = GlStateManager._glGetUniformLocation(id, u);
            if (loc < 0) CytaDor.LOGGER.debug("AS-Outline: {} n'expose pas l'uniforme '{}'", name, u);
            return loc;
        });
    }

    public void close() {
        // Only the program is deleted here; its shader objects were already freed at the end of
        // compile.
        GlStateManager.glDeleteProgram(id);
    }

    @Override
    public String toString() {
        return "GlProgram[" + name + "]";
    }
}
