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
uniform sampler2D imageTexture;

// flames from imageTexture rise from the bottom edge over the picture
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    float flicker = sin(uv.x * 20.0 + iGlobalTime * 6.0) * 0.05;
    float heat = clamp(1.0 - (uv.y + flicker) * 2.5, 0.0, 1.0);
    vec3 fire = texture2D(imageTexture, vec2(uv.x, fract(uv.y - iGlobalTime * 0.3))).rgb + vec3(1.0, 0.4, 0.0) * heat;
    gl_FragColor = vec4(mix(camera(uv).rgb, fire, heat * 0.8), 1.0);
}
