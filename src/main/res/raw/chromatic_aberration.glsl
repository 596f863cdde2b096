#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform vec3 iResolution;
uniform float iGlobalTime;
uniform samplerExternalOES iChannel0;

// colour fringes growing towards the edges
void main() {
    vec2 uv = gl_FragCoord.xy / iResolution.xy;
    vec2 fromCentre = uv - 0.5;
    vec2 offset = fromCentre * dot(fromCentre, fromCentre) * (0.08 + 0.02 * sin(iGlobalTime));
    gl_FragColor = vec4(texture2D(iChannel0, uv + offset).r, texture2D(iChannel0, uv).g,
            texture2D(iChannel0, uv - offset).b, 1.0);
}
