// viewdepth_item: as viewdepth, for flat items cut out of the items atlas.
#version 330

uniform sampler2D Sampler0;

in float viewDistance;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, texCoord0).a < 0.1) discard;
    float depth = clamp(viewDistance / MaxDist, 1.0 / 255.0, 1.0);
    fragColor = vec4(depth, depth, depth, 1.0);
}
