// dilate_v: second half of the distance field, then the ring itself, premultiplied, in OutlineColor.
// Distance to the silhouette: over the rows within OutlineRadius, the horizontal distance each row found (dilate_h)
// with the vertical one; square (Sharpness 1, sharp corners) or round (Sharpness 0). Up to SolidRadius the ring is
// solid at OutlineAlpha (its edge softened by Blur), beyond it the glow fades out to OutlineRadius (GlowStrength).
// Nothing is drawn on the item itself, where the player's own body or arm covers it (PlayerMaskActive), or where a
// mob body stands nearer than the item by more than DepthBias (MobMaskActive); DistanceFade dims far items.
// DebugDepth 1 shows the depth gap between bodies and items, 2 the player mask in red.
#version 330

uniform sampler2D Sampler0;   // dilate_h: closeness (r) and alpha (g) of the row's nearest silhouette pixel
uniform sampler2D Sampler1;   // silhouette, denoised
uniform sampler2D Sampler2;   // player mask
uniform sampler2D Sampler3;   // silhouette, as drawn
uniform sampler2D Sampler4;   // mob bodies' depth (viewdepth)
uniform sampler2D Sampler5;   // items' depth (viewdepth)

layout(std140) uniform OutlineUniforms {
    vec3 OutlineColor;
    float OutlineRadius;
    float SolidRadius;
    float OutlineAlpha;
    float GlowStrength;
    float PlayerMaskActive;
    float MobMaskActive;
    float DepthBias;
    float DebugDepth;
    float DistanceFade;
    float Blur;
    float Sharpness;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(Sampler0, 0));
    int reach = int(ceil(OutlineRadius));
    float dist = 1.0e9;
    float weight = 0.0;
    for (int j = -reach; j <= reach; j++) {
        vec4 row = texture(Sampler0, texCoord + vec2(0.0, float(j) * texel.y));
        if (row.r <= 0.0) continue;
        vec2 d = vec2((1.0 - row.r) * (OutlineRadius + 1.0), abs(float(j)));
        float len = Sharpness > 0.5 ? max(d.x, d.y) : length(d);
        if (len < dist) {
            dist = len;
            weight = row.g;
        }
    }
    float playerMask = texture(Sampler2, texCoord).a;
    if (DebugDepth > 1.5) {
        fragColor = vec4(0.8 * playerMask, 0.0, 0.0, 0.8 * playerMask);
        return;
    }
    bool onItem = max(texture(Sampler3, texCoord).a, texture(Sampler1, texCoord).a) > 0.0;
    if (dist > OutlineRadius || onItem) {
        fragColor = vec4(0.0);
        return;
    }

    float soft = max(Blur * SolidRadius, 0.5);
    float ring = OutlineAlpha * (1.0 - smoothstep(SolidRadius - soft, SolidRadius + soft, dist));
    float fall = clamp(1.0 - (dist - SolidRadius) / max(OutlineRadius - SolidRadius, 1.0), 0.0, 1.0);
    float alpha = clamp(max(ring, GlowStrength * fall * fall), 0.0, 1.0) * weight;

    // the item's depth: the deepest item pixel just past the ring's distance, around this one
    float itemDepth = 0.0;
    for (int k = 0; k < 8; k++) {
        float angle = float(k) * 0.7853982;
        itemDepth = max(itemDepth, texture(Sampler5, texCoord + vec2(cos(angle), sin(angle)) * (dist + 1.0) * texel).r);
    }
    float bodyDepth = texture(Sampler4, texCoord).r;
    if (DebugDepth > 0.5) {
        float gap = itemDepth > 0.0 && bodyDepth > 0.0 ? clamp(abs(bodyDepth - itemDepth) * 8.0, 0.0, 1.0) : 0.0;
        fragColor = vec4(vec3(gap) * alpha, alpha);
        return;
    }
    if (MobMaskActive > 0.5 && bodyDepth > 0.0 && bodyDepth < itemDepth - DepthBias) alpha = 0.0;
    if (PlayerMaskActive > 0.5 && playerMask > 0.0) alpha = 0.0;
    alpha *= clamp(1.0 - DistanceFade * itemDepth, 0.0, 1.0);
    fragColor = vec4(OutlineColor * alpha, alpha);
}
