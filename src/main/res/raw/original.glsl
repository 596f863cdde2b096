#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform vec3 iResolution;
uniform float iGlobalTime;
uniform samplerExternalOES iChannel0;

void main() {
    gl_FragColor = texture2D(iChannel0, gl_FragCoord.xy / iResolution.xy);
}
