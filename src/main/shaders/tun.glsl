// Tunnel family: frame at (tunX, tunY) turned by tunYaw (VS), glass shading (FS).
#ifdef VS
uniform float tunX;
uniform float tunY;
uniform float tunYaw;
// tunnel-local point q, normal n -> clip position
vec4 tunPlace(vec3 q, vec3 n) { return place(frame(q, vec3(tunX, tunY, 0.0), tunYaw, uPh[1]), yaw(n, tunYaw)); }
#else
uniform float tunW;
uniform vec3 tunCol;
void main() { FRAG_OUT = glass(tunCol, tunW, normalize(vN)); }
#endif
