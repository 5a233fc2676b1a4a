// Sky: full-screen triangle, gradient + sun + haze.
#include rpre.glsl
#ifdef VS
void main() {
  vV = uCamRot * vec3(aPos.x / uProj.x, aPos.y / uProj.y, 1.0);
  gl_Position = vec4(aPos.xy, 1.0, 1.0);
}
#else
void main() { FRAG_OUT = vec4(enc(sky(normalize(vV))), 1.0); }
#endif
