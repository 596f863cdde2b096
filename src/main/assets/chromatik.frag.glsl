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

// colour channels drift apart and back over time, with boosted saturation
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    vec2 shift = vec2(0.01 + 0.008 * sin(iGlobalTime * 2.0), 0.003 * cos(iGlobalTime * 3.0));
    vec3 color = vec3(camera(uv - shift).r, camera(uv).g, camera(uv + shift).b);
    float gray = dot(color, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(mix(vec3(gray), color, 1.4), 1.0);
}
