attribute vec4 position;
attribute vec2 camTexCoordinate;
varying vec2 v_TexCoord;

void main() {
    v_TexCoord = camTexCoordinate;
    gl_Position = position;
}
