#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform samplerExternalOES camTexture;
uniform mat4 camTextureTransform;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = texture2D(camTexture, (camTextureTransform * vec4(v_TexCoord, 0.0, 1.0)).xy);
}
