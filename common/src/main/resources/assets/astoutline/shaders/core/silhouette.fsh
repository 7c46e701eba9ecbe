// silhouette: the textured item's shape in the silhouette target. Colour and alpha are the vertex's: the alpha
// carries the item's weight in the ring (1 near, fainter far away).
#version 330

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, texCoord0).a < 0.1) discard;
    fragColor = vertexColor;
}
