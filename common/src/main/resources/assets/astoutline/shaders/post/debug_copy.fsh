// debug_copy: the source as it is (the debug view of the silhouette).
#version 330

uniform sampler2D Sampler0;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord);
}
