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

// home-video look: colour bleeding to the right, washed-out colours, a crease along the bottom
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    vec3 color = (camera(uv).rgb * 2.0 + camera(uv - vec2(0.004, 0.0)).rgb + camera(uv - vec2(0.008, 0.0)).rgb) / 4.0;
    color = mix(vec3(dot(color, vec3(0.299, 0.587, 0.114))), color, 0.7);
    float crease = step(abs(uv.y - 0.04 - 0.01 * sin(iGlobalTime * 3.0)), 0.01) * rand(vec2(uv.x, iGlobalTime));
    gl_FragColor = vec4(color * (0.94 + 0.06 * sin(uv.y * 600.0)) + crease, 1.0);
}
