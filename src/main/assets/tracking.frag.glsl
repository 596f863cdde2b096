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

// a mistracked band rolls down the picture, shifting and whitening the lines it crosses
void main() {
    vec2 uv = fract(v_TexCoord * iResolution.xy);
    float bandY = 1.0 - fract(iGlobalTime * 0.25);
    float inBand = 1.0 - smoothstep(0.0, 0.08, abs(uv.y - bandY));
    float line = floor(uv.y * 300.0);
    float shift = inBand * (0.05 + 0.05 * rand(vec2(line, floor(iGlobalTime * 24.0))));
    vec3 color = camera(vec2(fract(uv.x + shift), uv.y)).rgb;
    float snow = inBand * step(0.7, rand(uv * 400.0 + iGlobalTime));
    gl_FragColor = vec4(mix(color, vec3(1.0), snow * 0.8), 1.0);
}
