#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform vec3 iResolution;
uniform float iGlobalTime;
uniform samplerExternalOES iChannel0;

float rand(vec2 co) {
    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);
}

// bands of interference roll up the picture and tear its lines sideways
void main() {
    vec2 uv = gl_FragCoord.xy / iResolution.xy;
    float band = step(0.8, fract(uv.y * 3.0 + iGlobalTime * 0.7));
    float tear = (rand(vec2(floor(gl_FragCoord.y / 2.0), floor(iGlobalTime * 30.0))) - 0.5) * 0.04 * (0.3 + band);
    vec3 color = texture2D(iChannel0, vec2(uv.x + tear, uv.y)).rgb;
    float snow = rand(uv + fract(iGlobalTime)) * 0.3 * band;
    gl_FragColor = vec4(color + snow, 1.0);
}
