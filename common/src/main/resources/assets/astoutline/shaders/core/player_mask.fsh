// player_mask: where the player's own body or arm covers the screen (white, opaque).
#version 330

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = vec4(1.0);
}
