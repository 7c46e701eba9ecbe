// viewdepth: distance to the eye, over MaxDist blocks (a define of the pipeline), in red; 0 stays "nothing here".
#version 330

in float viewDistance;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float depth = clamp(viewDistance / MaxDist, 1.0 / 255.0, 1.0);
    fragColor = vec4(depth, depth, depth, 1.0);
}
