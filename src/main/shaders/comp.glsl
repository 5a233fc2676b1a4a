// Composite to the screen: cross-fade, bloom, overlays, grade, tone map, sRGB.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#endif
#include enc.glsl
varying vec2 vUv;
uniform sampler2D uSceneA;
uniform sampler2D uBloomA;
uniform sampler2D uSceneB;
uniform sampler2D uBloomB;
uniform float uMix;
uniform vec3 uSun;
uniform float uTime;
uniform vec2 uRes;
uniform float exposure;
uniform float contrast;
uniform float bloom;
uniform float diffuse;
uniform float shafts;
uniform float vignette;
uniform float grain;
uniform float saturation;
uniform vec3 tintCol;
uniform vec3 lift;
uniform float dotsAmt;
uniform float bokehAmt;
uniform float linesAmt;
uniform float streakAmt;
uniform float sparkAmt;
uniform float flareAmt;
uniform float burstAmt;
#ifdef RASTER
#define TX(a, b, uv) dec(texture2D(a, uv).rgb)
#else
#define TX(a, b, uv) mix(dec(texture2D(a, uv).rgb), dec(texture2D(b, uv).rgb), uMix)
#endif
// the pyramid sums its levels to about twice the scene, hence 0.5
vec3 bl(vec2 uv) { return 0.5 * TX(uBloomA, uBloomB, uv); }
float hash(vec2 p) {
  vec3 q = fract(p.xyx * 0.1031);
  q += dot(q, q.yzx + 33.33);
  return fract((q.x + q.y) * q.z);
}
void main() {
  // the pixel's position at full precision: gl_FragCoord is only mediump in GLSL ES 1.00
  vec2 uv = vUv, fc = vUv * uRes, asp = vec2(uRes.x / uRes.y, 1.0), o = 0.035 * vec2(1.0 / asp.x, 1.0);
  vec3 b = bl(uv), c = TX(uSceneA, uSceneB, uv) + bloom * b;
  c += 0.25 * diffuse * (bl(uv + o) + bl(uv - o) + bl(uv + vec2(o.x, -o.y)) + bl(uv - vec2(o.x, -o.y)));
  vec2 sd = (uv - uSun.xy) * asp;
  float sl = length(sd), lum = dot(b, vec3(0.3, 0.5, 0.2));
#ifdef FULL
  if (shafts * uSun.z > 0.01) {
    vec3 s = vec3(0.0);
    for (int i = 0; i < 8; i++) s += bl(mix(uv, uSun.xy, float(i) / 9.0)) * (1.0 - float(i) / 9.0);
    c += 0.12 * shafts * uSun.z * s;
  }
  if (bokehAmt > 0.01) {
    vec2 g = uv * asp * 6.0 + vec2(0.0, 0.05 * uTime), id = floor(g);
    vec2 ctr = id + 0.3 + 0.4 * vec2(hash(id * 7.0), hash(id * 13.0 + 1.0));
    float r = 0.15 + 0.2 * hash(id * 3.0 + 5.0), dd = length(g - ctr);
    if (hash(id * 5.0 + 2.0) > 0.55) c += bokehAmt * bl((ctr - vec2(0.0, 0.05 * uTime)) / (asp * 6.0)) * (1.0 - smoothstep(r - 0.03, r, dd)) * (0.6 + 0.4 * smoothstep(r - 0.1, r, dd));
  }
#endif
  if (streakAmt > 0.01) {
    vec3 s = vec3(0.0);
    for (int i = 1; i <= 4; i++) {
      vec2 f = vec2(0.03 * float(i), 0.0);
      s += (bl(uv + f) + bl(uv - f)) * (1.0 - 0.2 * float(i));
    }
    c += 0.3 * streakAmt * s * vec3(0.7, 0.85, 1.2);
  }
  float dd = length(fract(fc / 6.0) - 0.5);
  c += 2.0 * dotsAmt * b * (1.0 - smoothstep(0.15, 0.3, dd));
  c += 2.0 * linesAmt * b * pow(0.5 + 0.5 * sin(uv.y * 60.0 - 0.7 * uTime), 80.0);
  if (sparkAmt > 0.01) {
    vec2 sg = fc / 24.0, si = floor(sg);
    float ph = 3.0 * uTime + hash(si + 9.0);
    if (hash(si + 17.0 * floor(ph)) > 0.93) {
      vec2 sp = fract(sg) - 0.5 - 0.6 * (vec2(hash(si + 1.3), hash(si + 5.7)) - 0.5);
      float st = exp(-40.0 * length(sp)) + exp(-80.0 * abs(sp.x) - 8.0 * abs(sp.y)) + exp(-80.0 * abs(sp.y) - 8.0 * abs(sp.x));
      c += sparkAmt * st * sin(3.14159 * fract(ph)) * (3.0 * lum + 0.3);
    }
  }
  if (flareAmt * uSun.z > 0.01) {
    vec3 fl = vec3(0.0);
    for (int i = 0; i < 4; i++) {
      float k = float(i), rr = 0.03 + 0.03 * k;
      vec2 gp = (uv - mix(uSun.xy, vec2(0.5), 0.6 + 0.6 * k)) * asp;
      fl += (1.0 - smoothstep(0.7 * rr, rr, length(gp))) * vec3(0.4 + 0.2 * k, 0.5, 0.9 - 0.2 * k);
    }
    c += 0.15 * flareAmt * uSun.z * fl;
  }
  if (burstAmt * uSun.z > 0.01) {
    float an = atan(sd.y, sd.x), ray = pow(abs(cos(6.0 * an + 0.3)), 30.0) + 0.5 * pow(abs(cos(11.0 * an)), 60.0);
    c += burstAmt * uSun.z * vec3(1.0, 0.9, 0.75) * (0.6 * ray * exp(-5.0 * sl) + 0.8 * exp(-25.0 * sl));
  }
  c = min(c * exposure, 64.0);
  c = clamp(c * (2.51 * c + 0.03) / (c * (2.43 * c + 0.59) + 0.14), 0.0, 1.0);
  c = max(mix(vec3(dot(c, vec3(0.2126, 0.7152, 0.0722))), c, saturation) * tintCol + lift, 0.0);
  c = (pow(c, vec3(1.0 / 2.2)) - 0.5) * contrast + 0.5;
  vec2 q = uv - 0.5;
  c *= 1.0 - 2.0 * vignette * dot(q, q);
  c += grain * (hash(fc + 311.0 * fract(uTime * 7.13)) - 0.5);
  FRAG_OUT = vec4(clamp(c, 0.0, 1.0), 1.0);
}
