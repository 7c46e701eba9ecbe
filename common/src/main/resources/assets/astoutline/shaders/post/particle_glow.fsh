// particle_glow: a gaussian blur of the runes along BlurDir (one texel step, in texture units) over BlurRadius
// steps each side, tinted by Tint. BlurRadius 0 copies the source, tinted.
#version 330

uniform sampler2D Sampler0;

layout(std140) uniform OutlineUniforms {
    vec3 Tint;
    vec2 BlurDir;
    float BlurRadius;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    int reach = int(ceil(BlurRadius));
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -reach; i <= reach; i++) {
        float w = reach == 0 ? 1.0 : exp(-2.0 * float(i * i) / float(reach * reach));
        sum += texture(Sampler0, texCoord + BlurDir * float(i)) * w;
        total += w;
    }
    vec4 c = sum / total;
    fragColor = vec4(c.rgb * Tint, c.a);
}
