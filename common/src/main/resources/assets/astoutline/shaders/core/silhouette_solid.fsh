// silhouette_solid: an untextured shape in the silhouette target, in the vertex's colour and alpha.
#version 330

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
