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

// iResolution.xy tiles the picture; bands of interference roll up and tear the lines sideways
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    float band = step(0.8, fract(uv.y * 3.0 + iGlobalTime * 0.7));
    float line = floor(uv.y * 240.0);
    float tear = (rand(vec2(line, floor(iGlobalTime * 30.0))) - 0.5) * 0.04 * (0.3 + band);
    vec3 color = camera(vec2(uv.x + tear, uv.y)).rgb;
    float snow = rand(uv + fract(iGlobalTime)) * 0.3 * band;
    gl_FragColor = vec4(color * (0.92 + 0.08 * sin(uv.y * 800.0)) + snow, 1.0);
}
