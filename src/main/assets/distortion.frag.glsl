#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform samplerExternalOES camTexture;
uniform mat4 camTextureTransform;
uniform float iGlobalTime;
uniform vec3 iResolution;
varying vec2 v_TexCoord;

vec4 camera(vec2 uv) {
    return texture2D(camTexture, (camTextureTransform * vec4(uv, 0.0, 1.0)).xy);
}

float rand(vec2 co) {
    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);
}

// a worn tape: the picture bends in slow waves and wobbles line by line
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    float wave = sin(uv.y * 6.0 + iGlobalTime * 1.5) * 0.015 + sin(uv.y * 90.0 + iGlobalTime * 20.0) * 0.002;
    vec3 color = camera(vec2(uv.x + wave, uv.y)).rgb;
    float vignette = 1.0 - dot(uv - 0.5, uv - 0.5) * 1.2;
    gl_FragColor = vec4(color * vignette, 1.0);
}
