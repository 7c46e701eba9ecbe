// dilate_h: first half of the ring's distance field. For each pixel, the horizontal distance to the nearest
// silhouette pixel of its row within OutlineRadius pixels, kept as closeness in red (1 on the silhouette, falling
// to 0 past the radius), with that silhouette pixel's alpha in green.
#version 330

uniform sampler2D Sampler0;

layout(std140) uniform OutlineUniforms {
    float OutlineRadius;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float texel = 1.0 / float(textureSize(Sampler0, 0).x);
    int reach = int(ceil(OutlineRadius));
    for (int i = 0; i <= reach; i++) {
        float a = max(texture(Sampler0, texCoord + vec2(float(i) * texel, 0.0)).a,
                      texture(Sampler0, texCoord - vec2(float(i) * texel, 0.0)).a);
        if (a > 0.0) {
            fragColor = vec4(1.0 - float(i) / (OutlineRadius + 1.0), a, 0.0, 1.0);
            return;
        }
    }
    fragColor = vec4(0.0);
}
