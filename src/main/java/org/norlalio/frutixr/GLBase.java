package org.norlalio.frutixr;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** What both engines share on the GL thread: programs and their schema params, the post chain
 *  (scene target, bloom pyramid, composite to the screen), the camera snapshot and the pacing. */
abstract class GLBase {

    /** Attribute locations 0..2, as RasterRenderer.draw feeds them. */
    private static final String[] ATTRIBS = {"aPos", "aNrm", "aCell"};
    private static final int BLOOM_LEVELS = 5;
    /** GL_HALF_FLOAT_OES, the half-float texel type of OES_texture_half_float (GLES2). */
    private static final int HALF_FLOAT_OES = 0x8D61;
    /** The view turns by at most this many radians either way across the home screens. */
    private static final float PARALLAX_YAW = 0.25f;
    private static final long STATUS_NS = 5_000_000_000L;

    private final AssetManager assets;
    final Schema schema;
    final Evolver ev;
    Config cfg;
    final boolean useEs3;
    /** Whether this context renders into half-float targets. */
    boolean hdr;
    int surfW, surfH;
    /** 0..1 across the home screens, 0.5 centred. */
    float parallaxTarget = 0.5f;

    private int quadVbo;
    private float viewYaw;
    private final Cam cam = new Cam();
    private long statusAt;
    private int frames;

    GLBase(AssetManager assets, Schema s, Evolver ev, boolean es3, Config cfg) {
        this.assets = assets;
        this.schema = s;
        this.ev = ev;
        this.useEs3 = es3;
        this.cfg = cfg;
    }

    abstract void surfaceCreated();
    abstract void surfaceChanged(int w, int h);
    abstract void configChanged(Config old, Config next);
    abstract void release();
    abstract void drawFrame();
    abstract String statusExtra();

    /** A linked program, the schema params its layout names and their uniform locations. */
    static final class Prog {
        int id;
        Schema.Param[] params = {};
        int[] loc = {};
        private final Map<String, Integer> uniforms = new HashMap<>();

        int u(String name) {
            Integer l = uniforms.get(name);
            if (l == null) {
                l = GLES20.glGetUniformLocation(id, name);
                uniforms.put(name, l);
            }
            return l;
        }
    }

    /** A framebuffer with its colour texture. */
    static final class Target {
        int fb, tex, w, h;
    }

    /** One frame's scene target, its bloom pyramid and the state it was drawn with. */
    static final class Post {
        Target scene;
        Target[] bloom = {};
        float time;
        final float[] camPos = new float[3];
        final float[] camRot = new float[9];
        float[] g, ph;
        float sunU = .5f, sunV = .5f, sunVis;
    }

    // ---- context ---------------------------------------------------------------

    void initGL() {
        int[] id = new int[1];
        GLES20.glGenBuffers(1, id, 0);
        quadVbo = id[0];
        // One triangle over (-1,-1), (3,-1), (-1,3) covers the whole screen.
        FloatBuffer fb = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) fb.put(new float[]{-1, -1, 3, -1, -1, 3})).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 24, fb, GLES20.GL_STATIC_DRAW);
        String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // Without an extension string the context can't tell, so targets stay 8-bit.
        hdr = ext != null && (ext.contains("GL_EXT_color_buffer_half_float")
                || useEs3 && ext.contains("GL_EXT_color_buffer_float"))
                && (useEs3 || ext.contains("GL_OES_texture_half_float"));
    }

    void releaseBase() {
        if (quadVbo != 0) GLES20.glDeleteBuffers(1, new int[]{quadVbo}, 0);
        quadVbo = 0;
    }

    void bindQuad() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadVbo);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
    }

    // ---- programs ----------------------------------------------------------------

    String asset(String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The schema params the program of this name reads, listed beside its shader. */
    String[] layout(String name) throws IOException {
        String text = asset("shaders/" + name + ".layout").trim();
        return text.isEmpty() ? new String[0] : text.split("\\s+");
    }

    Prog link(String vert, String frag, String[] layout) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vert);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, frag);
        int id = 0;
        if (vs != 0 && fs != 0) {
            id = GLES20.glCreateProgram();
            GLES20.glAttachShader(id, vs);
            GLES20.glAttachShader(id, fs);
            for (int i = 0; i < ATTRIBS.length; i++) GLES20.glBindAttribLocation(id, i, ATTRIBS[i]);
            GLES20.glLinkProgram(id);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) {
                Log.e("FrutiXr", "link failed: " + GLES20.glGetProgramInfoLog(id));
                GLES20.glDeleteProgram(id);
                id = 0;
            }
        }
        // Deleting 0 is ignored; linked shaders are freed with their program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (id == 0) return null;
        Prog p = new Prog();
        p.id = id;
        if (layout != null) {
            p.params = new Schema.Param[layout.length];
            p.loc = new int[layout.length];
            for (int i = 0; i < layout.length; i++) {
                p.params[i] = schema.idx.get(layout[i]);
                p.loc[i] = p.u(layout[i]);
            }
        }
        return p;
    }

    private static int compile(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.e("FrutiXr", "compile failed: " + GLES20.glGetShaderInfoLog(s));
            GLES20.glDeleteShader(s);
            return 0;
        }
        return s;
    }

    void deleteProg(Prog p) {
        if (p != null) GLES20.glDeleteProgram(p.id);
    }

    /** Uploads the program's layout params from g, each by its size, and the phases. */
    void params(Prog p, float[] g, float[] ph) {
        for (int i = 0; i < p.params.length; i++) {
            Schema.Param q = p.params[i];
            if (q.size == 3) GLES20.glUniform3f(p.loc[i], g[q.off], g[q.off + 1], g[q.off + 2]);
            else GLES20.glUniform1f(p.loc[i], g[q.off]);
        }
        GLES20.glUniform1fv(p.u("uPh"), ph.length, ph, 0);
    }

    // ---- post chain --------------------------------------------------------------

    /** The scene target and a bloom pyramid of halving sizes; false when a framebuffer is
     *  incomplete. */
    boolean allocPost(Post p, int w, int h) {
        freePost(p);
        p.scene = target(w, h);
        boolean ok = complete();
        // The pyramid starts at half the scene size, scaled by the glow resolution setting.
        int bw = Math.max(1, Math.round(w * cfg.resolution / 2)), bh = Math.max(1, Math.round(h * cfg.resolution / 2));
        p.bloom = new Target[BLOOM_LEVELS];
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            p.bloom[i] = target(bw, bh);
            ok &= complete();
            bw = Math.max(1, bw / 2);
            bh = Math.max(1, bh / 2);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ok;
    }

    private Target target(int w, int h) {
        Target t = new Target();
        t.w = w;
        t.h = h;
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        t.tex = id[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.tex);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (!hdr) GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        else if (useEs3) GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, w, h, 0,
                GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, null);
        else GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, HALF_FLOAT_OES, null);
        GLES20.glGenFramebuffers(1, id, 0);
        t.fb = id[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fb);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, t.tex, 0);
        return t;
    }

    private static boolean complete() {
        return GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    void freePost(Post p) {
        for (Target t : p.bloom) free(t);
        if (p.scene != null) free(p.scene);
        forgetPost(p);
    }

    private static void free(Target t) {
        GLES20.glDeleteFramebuffers(1, new int[]{t.fb}, 0);
        GLES20.glDeleteTextures(1, new int[]{t.tex}, 0);
    }

    /** Drops the ids without deleting them: the context that owned them is gone. */
    void forgetPost(Post p) {
        p.scene = null;
        p.bloom = new Target[0];
    }

    /** Takes the evolver's state for a frame drawn at this time: the look applied, the view
     *  eased toward the parallax, the camera and sun placed. */
    void snapshot(Post p, float time) {
        p.g = ev.cur.clone();
        cfg.applyLook(schema, p.g);
        p.ph = ev.phases.clone();
        viewYaw += ((parallaxTarget - .5f) * 2f * PARALLAX_YAW - viewYaw) * 0.1f;
        cam.update(schema, p.g, p.ph, time, (float) p.scene.w / p.scene.h, viewYaw, ev.ch.cameraMotion);
        System.arraycopy(cam.pos, 0, p.camPos, 0, 3);
        System.arraycopy(cam.rot, 0, p.camRot, 0, 9);
        p.sunU = cam.sunU;
        p.sunV = cam.sunV;
        p.sunVis = cam.sunVis;
        p.time = time;
    }

    /** Downsamples the scene through the pyramid, then adds each level back into the one above. */
    void pyramid(Post p, Prog down, Prog up) {
        bindQuad();
        GLES20.glUseProgram(down.id);
        Target src = p.scene;
        for (Target t : p.bloom) {
            pass(down, src, t);
            src = t;
        }
        GLES20.glUseProgram(up.id);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        for (int i = p.bloom.length - 1; i > 0; i--) pass(up, p.bloom[i], p.bloom[i - 1]);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private static void pass(Prog prog, Target src, Target dst) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dst.fb);
        GLES20.glViewport(0, 0, dst.w, dst.h);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.tex);
        GLES20.glUniform1i(prog.u("uTex"), 0);
        GLES20.glUniform2f(prog.u("uTexel"), 1f / src.w, 1f / src.h);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
    }

    /** Draws a and b (scene and bloom) to the screen, cross-faded by mix, with b's look. */
    void composite(Prog comp, Post a, Post b, float mix) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfW, surfH);
        GLES20.glUseProgram(comp.id);
        bindQuad();
        Target[] in = {a.scene, a.bloom[0], b.scene, b.bloom[0]};
        String[] names = {"uSceneA", "uBloomA", "uSceneB", "uBloomB"};
        for (int i = 0; i < in.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, in[i].tex);
            GLES20.glUniform1i(comp.u(names[i]), i);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1f(comp.u("uMix"), mix);
        GLES20.glUniform3f(comp.u("uSun"), b.sunU, b.sunV, b.sunVis);
        GLES20.glUniform1f(comp.u("uTime"), b.time);
        GLES20.glUniform2f(comp.u("uRes"), surfW, surfH);
        params(comp, b.g, b.ph);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
    }

    void clearScreen() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfW, surfH);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Sleeps out the rest of the frame period; returns the frame's work time in ns. */
    long pace(long now) {
        long work = SystemClock.elapsedRealtimeNanos() - now;
        long period = 1_000_000_000L / Math.max(5, cfg.fps);
        if (work < period) SystemClock.sleep((period - work) / 1_000_000L);
        frames++;
        long end = SystemClock.elapsedRealtimeNanos();
        if (statusAt == 0) statusAt = end;
        else if (end - statusAt >= STATUS_NS) {
            Log.i("FrutiXr", Math.round(frames * 1e10 / (end - statusAt)) / 10f + " fps" + statusExtra());
            statusAt = end;
            frames = 0;
        }
        return work;
    }
}
