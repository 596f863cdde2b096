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

// grey picture with flicker, film grain and scan lines
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    float gray = dot(camera(uv).rgb, vec3(0.299, 0.587, 0.114));
    float flicker = 0.95 + 0.05 * sin(iGlobalTime * 37.0);
    float grain = (rand(uv + fract(iGlobalTime)) - 0.5) * 0.12;
    float scan = 0.9 + 0.1 * sin(uv.y * 700.0);
    gl_FragColor = vec4(vec3((gray + grain) * flicker * scan), 1.0);
}
