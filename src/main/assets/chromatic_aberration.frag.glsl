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

// lens-like colour fringes growing towards the edges, breathing slightly with time
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    vec2 fromCentre = uv - 0.5;
    vec2 offset = fromCentre * dot(fromCentre, fromCentre) * (0.08 + 0.02 * sin(iGlobalTime));
    gl_FragColor = vec4(camera(uv + offset).r, camera(uv).g, camera(uv - offset).b, 1.0);
}
