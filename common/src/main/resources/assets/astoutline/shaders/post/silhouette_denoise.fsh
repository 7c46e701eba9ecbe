// silhouette_denoise: the silhouette without its isolated specks and pin holes. A lit pixel with no lit neighbour
// goes dark; a dark pixel with 7 or 8 lit neighbours takes the strongest of them.
#version 330

uniform sampler2D Sampler0;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(Sampler0, 0));
    vec4 self = texture(Sampler0, texCoord);
    vec4 strongest = vec4(0.0);
    int lit = 0;
    for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
            if (dx == 0 && dy == 0) continue;
            vec4 n = texture(Sampler0, texCoord + vec2(dx, dy) * texel);
            if (n.a > 0.0) {
                lit++;
                if (n.a > strongest.a) strongest = n;
            }
        }
    }
    if (self.a > 0.0 && lit == 0) fragColor = vec4(0.0);
    else if (self.a <= 0.0 && lit >= 7) fragColor = strongest;
    else fragColor = self;
}
