// Ray engine: sphere-traced plain scene, one SDF shape per structural family.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#endif
#include lib.glsl
varying vec2 vUv;
uniform vec2 uRes;
uniform float uTime;
uniform vec3 uCamPos;
uniform mat3 uCamRot;
uniform float uPh[2];
uniform float camZoom;
uniform float flrW;
uniform float flrY;
uniform vec3 waterCol;
uniform float terW;
uniform vec3 terCol;
uniform float tunW;
uniform float tunX;
uniform float tunY;
uniform float tunYaw;
uniform float tunSpacing;
uniform float tunRails;
uniform vec3 tunCol;
uniform float arcW;
uniform float arcYaw;
uniform float arcTrav;
uniform float arcOpen;
uniform float arcLight;
uniform vec3 arcCol;
uniform float blkW;
uniform float blkY;
uniform float blkYaw;
uniform float blkDensity;
uniform vec3 blkCol;
uniform float hlxW;
uniform vec3 hlxCol;
uniform float ribW;
uniform float ribGlow;
uniform vec3 ribCol;
uniform float shdW;
uniform float shdGlow;
uniform vec3 shdCol;
uniform float sphW;
uniform vec3 sphCol;
uniform float treeW;
uniform vec3 treeCol;
uniform float doorW;
uniform float doorGlow;
uniform vec3 doorCol;
#if defined(POTATO)
#define STEPS 24
#elif defined(LITE)
#define STEPS 48
#else
#define STEPS 80
#endif
#define TMAX 150.0
float gM;
vec2 rT, rA, rB;
// world -> family frame (origin o, yaw cos/sin r, travelled t along z)
vec3 loc(vec3 p, vec3 o, vec2 r, float t) {
  vec3 d = p - o;
  return vec3(r.x * d.x - r.y * d.z, d.y, r.y * d.x + r.x * d.z - t);
}
float box(vec3 p, vec3 b) {
  vec3 q = abs(p) - b;
  return length(max(q, 0.0)) + min(max(q.x, max(q.y, q.z)), 0.0);
}
float box2(vec2 p, vec2 b) {
  vec2 q = abs(p) - b;
  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0);
}
float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
// fold the xz angle into one of n sectors
vec3 polar(vec3 p, float n) {
  float s = 6.28318 / n, a = mod(atan(p.z, p.x) + 0.5 * s, s) - 0.5 * s;
  return vec3(cos(a), 0.0, sin(a)) * length(p.xz) + vec3(0.0, p.y, 0.0);
}
float terH(vec2 q) {
  float m = smoothstep(4.0, 20.0, length(q));
  q.y -= uPh[1];
  return flrY - 0.6 + terW * m * (1.6 * sin(0.13 * q.x) * sin(0.11 * q.y + 1.3) + 0.5 * sin(0.31 * q.x + 0.27 * q.y) + 0.7);
}
void U(inout float d, float e, float m) { if (e < d) { d = e; gM = m; } }
float map(vec3 p) {
  float d = 1e4;
  gM = 0.0;
  if (flrW > 0.01) U(d, p.y - flrY, 1.0);
  if (terW > 0.01) U(d, 0.5 * (p.y - terH(p.xz)), 2.0);
  if (tunW > 0.01) {
    vec3 q = loc(p, vec3(tunX, tunY, 0.0), rT, uPh[1]);
    float S = tunSpacing, e = box2(vec2(length(q.xy) - 2.2, mod(q.z + 0.5 * S, S) - 0.5 * S), vec2(0.06, 0.125 * S) * tunW);
    if (tunRails > 0.5) e = min(e, length(polar(q.xzy, 12.0).xz - vec2(2.05, 0.0)) - 0.05);
    U(d, e, 3.0);
  }
  if (arcW > 0.01) {
    vec3 q = loc(p, vec3(0.0), rA, uPh[1] * arcTrav);
    float S = 110.0 / 24.0, H = 6.0 * arcW;
    float e = abs(length(vec2(q.x / 4.0, (q.y - flrY) / H)) - 1.0) * min(4.0, H) * 0.8 - 0.15;
    e = max(e, flrY - q.y);
    if (arcOpen > 0.5) e = max(e, -q.x);
    U(d, max(e, abs(mod(q.z + 0.5 * S, S) - 0.5 * S) - 0.5), 4.0);
  }
  if (blkW > 0.01) {
    vec3 q = loc(p, vec3(0.0, blkY, 0.0), rB, uPh[1]);
    vec2 c = floor(q.xz / 3.0), r = q.xz - 3.0 * c - 1.5;
    float e = 1.85 - max(abs(r.x), abs(r.y));
    if (hash(c) < blkDensity && abs(c.x + 0.5) > 1.0)
      e = min(e, box(vec3(r.x, q.y - 2.0 * hash(c + 7.0) + 1.0, r.y), vec3(0.5 + 0.6 * hash(c + 3.0)) * blkW));
    U(d, max(e, abs(q.y) - 2.3), 5.0);
  }
  if (hlxW > 0.01) {
    vec3 q = p - vec3(0.0, flrY, -2.0);
    float P = 1.346, y = q.y - 0.3 - (atan(q.z, q.x) - 0.3 * uTime) / 6.28318 * P;
    y = mod(y + 0.25 * P, 0.5 * P) - 0.25 * P;
    float e = length(vec2(length(q.xz) - 2.2, y)) - 0.12 * hlxW;
    U(d, 0.8 * max(e, abs(q.y - 6.3) - 6.0), 6.0);
  }
  if (ribW > 0.01) {
    float yc = 1.2 + 0.7 * sin(0.21 * p.x + 0.3 * uTime), zc = -4.0 + 1.5 * sin(0.13 * p.x + 0.2 * uTime);
    U(d, 0.6 * max(max(abs(p.z - zc) - 0.03, abs(p.y - yc) - 0.25 * ribW), abs(p.x) - 30.0), 7.0);
  }
  if (shdW > 0.01) {
    vec3 k = polar(p - vec3(0.0, 0.0, -2.0), 8.0) - vec3(6.0, 2.5, 0.0);
    U(d, 0.5 * (abs(k.x) + 0.45 * abs(k.y) + abs(k.z) - 0.5 * shdW), 8.0);
  }
  if (sphW > 0.01) U(d, length(polar(p - vec3(0.0, 0.0, -1.0), 6.0) - vec3(5.0, 1.8, 0.0)) - 0.6 * sphW, 9.0);
  if (treeW > 0.01) {
    vec3 q = p - vec3(0.0, flrY, -3.0);
    float H = 3.4 * treeW;
    U(d, length(q - vec3(0.0, clamp(q.y, 0.0, H), 0.0)) - 0.25 * treeW, 10.0);
    U(d, length(q - vec3(0.0, H + 0.3, 0.0)) - 1.3 * treeW, 11.0);
  }
  if (doorW > 0.01) {
    vec3 q = p - vec3(0.0, flrY + 2.2 * doorW, -10.0);
    U(d, max(box(q, vec3(2.0, 2.2 * doorW, 0.3)), -box(q + vec3(0.0, 0.6 * doorW, 0.0), vec3(1.5, 1.7 * doorW, 0.5))), 12.0);
    U(d, box(q + vec3(0.0, 0.55 * doorW, 0.1), vec3(1.45, 1.6 * doorW, 0.05)), 13.0);
  }
  return d;
}
vec3 nrm(vec3 p) {
  vec2 e = vec2(0.002, -0.002);
  return normalize(e.xyy * map(p + e.xyy) + e.yyx * map(p + e.yyx) + e.yxy * map(p + e.yxy) + e.xxx * map(p + e.xxx));
}
float march(vec3 ro, vec3 rd) {
  float t = 0.02, d = 0.0;
  for (int i = 0; i < STEPS; i++) {
    d = map(ro + rd * t);
    if (abs(d) < 0.002 * t || t > TMAX) return t;
    t += d;
  }
  // Out of steps short of a surface: a hit only where the ray grazes one (within a few pixels)
  // or heads down to the floor or terrain nearest it, which it would reach; else a miss.
  return abs(d) < 0.007 * t || (gM < 2.5 && rd.y < 0.0) ? t : 2.0 * TMAX;
}
// albedo of material m; em gets its emission
vec3 mcol(float m, out vec3 em) {
  em = vec3(0.0);
  if (m < 1.5) return waterCol;
  if (m < 2.5) return terCol;
  if (m < 3.5) return tunCol;
  if (m < 4.5) { em = 0.3 * arcLight * arcCol; return arcCol; }
  if (m < 5.5) return blkCol;
  if (m < 6.5) return hlxCol;
  if (m < 7.5) { em = 0.5 * ribGlow * ribCol; return ribCol; }
  if (m < 8.5) { em = 0.5 * shdGlow * shdCol; return shdCol; }
  if (m < 9.5) return sphCol;
  if (m < 10.5) return mix(treeCol, vec3(0.25, 0.15, 0.08), 0.6);
  if (m < 11.5) return treeCol;
  if (m < 12.5) return 0.6 * doorCol;
  em = doorGlow * doorCol;
  return doorCol;
}
// lit surface hit at t along rd (reflection pass: no shadow)
vec3 surf(vec3 ro, vec3 rd, float t, float m, float shadow) {
  vec3 p = ro + rd * t, n = nrm(p), em, L = sunDir();
  vec3 a = mcol(m, em);
  float sh = 1.0;
#ifdef FULL
  if (shadow > 0.5) {
    float u = 0.05;
    for (int i = 0; i < 24; i++) {
      float h = map(p + n * 0.02 + L * u);
      sh = min(sh, 8.0 * h / u);
      u += clamp(h, 0.05, 1.0);
      if (sh < 0.01 || u > 30.0) break;
    }
    sh = clamp(sh, 0.0, 1.0);
  }
#endif
  vec3 c = light(a, n, -rd, sh) + em;
  if (m > 2.5 && m < 9.5 && m != 4.0) c += sky(reflect(rd, n)) * 0.3 * pow(1.0 - abs(dot(n, rd)), 3.0);
  return fog(c, t);
}
void main() {
  rT = vec2(cos(tunYaw), sin(tunYaw));
  rA = vec2(cos(arcYaw), sin(arcYaw));
  rB = vec2(cos(blkYaw), sin(blkYaw));
  vec2 ndc = vUv * 2.0 - 1.0;
  float asp = uRes.x / uRes.y, k = 2.0 * camZoom * min(1.0, 1.2 * asp);
  vec3 ro = uCamPos, rd = normalize(uCamRot * vec3(ndc.x * asp / k, ndc.y / k, 1.0));
  float t = march(ro, rd), m = gM;
  vec3 c = sky(rd);
  if (t < TMAX) {
    vec3 s = surf(ro, rd, t, m, 1.0);
    if (m < 1.5) {
      vec3 p = ro + rd * t, r = reflect(rd, vec3(0.0, 1.0, 0.0));
#ifndef POTATO
      r = normalize(r + vec3(0.02 * sin(p.zx * 1.3 + uTime), 0.0).xzy);
#endif
      vec3 rc = sky(r);
#ifdef FULL
      float t2 = march(p + r * 0.05, r);
      if (t2 < TMAX && gM > 1.5) rc = surf(p, r, t2, gM, 0.0);
#endif
      s += rc * (0.04 + 0.96 * pow(1.0 - abs(rd.y), 5.0)) * fogf(t);
      s = mix(c, s, flrW);
    }
    c = s;
  }
  FRAG_OUT = vec4(enc(c), 1.0);
}
