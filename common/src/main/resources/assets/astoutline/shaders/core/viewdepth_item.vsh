// viewdepth_item: quads (ENTITY vertices) placed by the model-view and the projection, with their distance to the eye.
#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;
in vec4 Color;
in vec2 UV0;

out float viewDistance;
out vec2 texCoord0;

void main() {
    vec4 eye = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * eye;
    viewDistance = length(eye.xyz);
    texCoord0 = UV0;
}
