package com.cytador.client.gl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.cytador.CytaDor;
import com.cytador.client.OutlineProgram;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_285;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Programme GL de post-process A/S (contrat {@code OutlineProgram}).
 *
 * <p>Compile les vsh/fsh de {@code assets/astoutline/shaders/post/} avec les
 * attributs de vertex lies par nom ({@code Position}/{@code UV0}) et des
 * uniformes nommees.</p>
 */
public final class GlProgram implements OutlineProgram {
    /** Location de l'attribut Position des vsh. */
    public static final int ATTR_POSITION = 0;
    /** Location de l'attribut UV0. */
    public static final int ATTR_UV0 = 1;

    private final String name;
    private final int id;
    private final Map<String, Integer> locations = new HashMap<>();

    private GlProgram(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Compile {@code assets/astoutline/shaders/post/<name>.vsh/.fsh} et le lie.
     *
     * @return le programme, ou {@code null} si la source est introuvable ou la
     *         compilation echoue
     */
    public static GlProgram compile(class_3300 resources, String name) {
        // Ids start at 0 so that catch and finally free only the objects that were actually
        // created.
        int vs = 0;
        int fs = 0;
        int prog = 0;
        try {
            String vsSrc = read(resources, name, "vsh");
            String fsSrc = read(resources, name, "fsh");
            if (vsSrc == null || fsSrc == null) return null;

            vs = compileStage(GL20.GL_VERTEX_SHADER, vsSrc, name, "vsh");
            fs = compileStage(GL20.GL_FRAGMENT_SHADER, fsSrc, name, "fsh");
            // This early return still runs finally, which deletes whichever stage did compile.
            if (vs == 0 || fs == 0) return null;

            prog = GlStateManager.glCreateProgram();
            GlStateManager.glAttachShader(prog, vs);
            GlStateManager.glAttachShader(prog, fs);
            // Bindings explicites avant le link : memes locations pour tous les
            // programmes (Position=0, UV0=1).
            GlStateManager._glBindAttribLocation(prog, ATTR_POSITION, "Position");
            GlStateManager._glBindAttribLocation(prog, ATTR_UV0, "UV0");
            GlStateManager.glLinkProgram(prog);
            // On link failure the program is deleted here, so the catch never sees it.
            if (GlStateManager.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
                CytaDor.LOGGER.error("AS-Outline: edition de liens de {} echouee: {}",
                    name, GlStateManager.glGetProgramInfoLog(prog, 512));
                GlStateManager.glDeleteProgram(prog);
                return null;
            }
            // The stages are deleted in finally after the link. The linked program stays usable,
            // since GL frees attached shaders only with the program.
            return new GlProgram(name, prog);
        } catch (Throwable t) {
            CytaDor.LOGGER.error("AS-Outline: compilation de {} echouee", name, t);
            if (prog != 0) GlStateManager.glDeleteProgram(prog);
            return null;
        } finally {
            // Runs on every exit path, success included.
            if (vs != 0) GlStateManager.glDeleteShader(vs);
            if (fs != 0) GlStateManager.glDeleteShader(fs);
        }
    }

    private static String read(class_3300 resources, String name, String ext) {
        class_2960 loc = class_2960.method_60655("astoutline", "shaders/post/" + name + "." + ext);
        try {
            Optional<class_3298> res = resources.method_14486(loc);
            if (res.isEmpty()) {
                CytaDor.LOGGER.error("AS-Outline: source de shader introuvable: {}", loc);
                return null;
            }
            try (InputStream in = res.get().method_14482()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.error("AS-Outline: lecture de {} echouee: {}", loc, t.toString());
            return null;
        }
    }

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

    /** Active ce programme. */
    public void use() {
        class_285.method_22094(id);
    }

    /**
     * Lie une texture a une unite et expose son echantillonneur au shader.
     *
     * @param uniform   nom GLSL de l'echantillonneur (ex. {@code "SilSampler"})
     * @param unit      unite de texture (0,1,2..) - doit differer des autres samplers
     * @param textureId id GL de la texture
     */
    public void sampler(String uniform, int unit, int textureId) {
        int loc = location(uniform);
        if (loc < 0) return;
        // Leaves this unit active with the texture bound on it. Callers must restore any other
        // state themselves.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(textureId);
        // The sampler receives the unit index, not the texture id. use() must come first, because
        // glUniform writes to the current program.
        GlStateManager._glUniform1i(loc, unit);
    }

    /**
     * Pousse une uniforme nommee (contrat {@code OutlineProgram.set}).
     * Une uniforme absente du shader est ignoree (signalee au log debug) -
     * permet de pousser un jeu commun a tous les programmes.
     */
    @Override
    public void set(String name, float... values) {
        int loc = location(name);
        if (loc < 0) return;
        // Only 1 to 4 components are accepted. Zero or more than four are logged and dropped.
        switch (values.length) {
            case 1 -> GlStateManager._glUniform1(loc, floats(values));
            case 2 -> GlStateManager._glUniform2(loc, floats(values));
            case 3 -> GlStateManager._glUniform3(loc, floats(values));
            case 4 -> GlStateManager._glUniform4(loc, floats(values));
            default -> CytaDor.LOGGER.warn(
                "AS-Outline: uniforme '{}' pose avec {} composantes, ignore.", name, values.length);
        }
    }

    /**
     * Direct buffer for the GL call. flip sets the limit to v.length so that every value is read.
     */
    private static FloatBuffer floats(float[] v) {
        FloatBuffer buf = BufferUtils.createFloatBuffer(v.length);
        buf.put(v).flip();
        return buf;
    }

    private int location(String uniform) {
        // Negative locations are cached as well, so a missing uniform is looked up and logged once
        // per program.
        return locations.computeIfAbsent(uniform, u -> {
            int loc = GlStateManager._glGetUniformLocation(id, u);
            if (loc < 0) {
                CytaDor.LOGGER.debug("AS-Outline: {} n'expose pas l'uniforme '{}'", name, u);
            }
            return loc;
        });
    }

    public void close() {
        // The id is invalid afterwards. The location cache is not cleared, so the object must not
        // be reused.
        GlStateManager.glDeleteProgram(id);
    }

    @Override
    public String toString() {
        return "GlProgram[" + name + "]";
    }
}
