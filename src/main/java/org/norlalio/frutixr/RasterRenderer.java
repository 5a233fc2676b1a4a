/*
 * Renders the scene with rasterized meshes into the scene target of a post-processing chain, then
 * runs the down/up pyramid and composite programs over it. Surface and config callbacks rebuild
 * the shader programs, the static meshes and the resolution-scaled render targets. drawFrame
 * renders only once programs are ready and targets are complete, and each frame's timing feeds
 * back into the render scale. Within a frame, renderScene sets the shared projection, mirror and
 * pass fields that use() uploads with every draw. Those draws are sky, water, an optional floor
 * reflection, and then opaque meshes, two-pass glass and additive glows.
 */
package org.norlalio.frutixr;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Rasterized renderer: static meshes built once, drawn opaque, then as
 * glass, then as glows into the scene target of the post chain.
 */
final class RasterRenderer extends GLBase {

    // ---- mesh sizes ----------------------------------------------------------
    private static final int BLK_X = 18, BLK_Y = 6, BLK_Z = 25;  // block lattice
    private static final int HLX_K = 400;                        // helix segments
    private static final int TIERS = 24;                         // arch rings

    /**
     * Each name is both the shader file stem (r_<name>_<mod>_<tier>) and the key into rasterProgs
     * that the draw calls use, so adding a name needs matching .vert/.frag assets.
     */
    private static final String[] PROGRAMS = {
        "sky", "water", "terrain", "ribbon", "ribglow", "sphere",
        "shard", "shardglow", "tunnel", "rail", "arch", "archglow",
        "block", "helix", "trunk", "foliage", "door", "doorglow"
    };

    /**
     * Keyed by PROGRAMS names; a program that failed to link is absent, and in that case ready
     * stays false, so drawFrame never reaches the lookups.
     */
    private final Map<String, GLBase.Prog> rasterProgs = new HashMap<>();
    private final Map<String, Mesh> meshes = new HashMap<>();
    /**
     * Post-chain programs shared by all families: comp for the final composite, and down and up
     * for the blur pyramid.
     */
    private GLBase.Prog comp, up, down;
    private final GLBase.Post post = new GLBase.Post();
    /**
     * Post being rendered; getValue, local and use all read camera and parameters from it, so
     * renderScene must set it before any of them run.
     */
    private GLBase.Post cur;
    /**
     * Depth renderbuffer attached to the scene framebuffer; 0 means none is allocated yet.
     */
    private int depthRb;

    /**
     * ready means all programs linked and meshes were built; targetsOk means the scene target with
     * depth is complete; potato selects the low tier of shaders and mesh density.
     */
    private boolean ready, targetsOk, potato;
    /**
     * mirror and pass are read by use() and uploaded as uMirror and uPass on every draw, so they
     * must be set before a draw; simTime is animation time scaled by the evolver's speed.
     */
    private float mirror, pass, simTime;
    private long lastStart;

    // adaptive detail: render resolution scale
    private float dynScale = 1f, avgWork = 0f;
    private long lastScaleChange;
    /**
     * Consecutive-frame counters of over-budget and well-under-budget averages; any frame in
     * between resets both.
     */
    private int fastFrames, slowFrames;

    RasterRenderer(AssetManager am, Schema schema, Evolver evolver, boolean es3, Config cfg) {
        super(am, schema, evolver, es3, cfg);
    }

    // ---- surface lifecycle ---------------------------------------------------

    @Override void surfaceCreated() {
        // The handles are dropped by clearing the maps, without the GL delete calls that release()
        // makes, and then everything is rebuilt from initGL onward.
        ready = targetsOk = false;
        forgetPost(post);
        rasterProgs.clear(); meshes.clear();
        comp = up = down = null; depthRb = 0;
        initGL();
        buildPrograms();
    }

    @Override void surfaceChanged(int w, int h) {
        surfW = w; surfH = h;
        allocTargets();
    }

    @Override void configChanged(Config old, Config next) {
        if (!old.tier.equals(next.tier)) buildPrograms();
        // A tier change relinks programs and rebuilds meshes, because buildPrograms ends by
        // calling buildMeshes. A detail change restarts adaptive scaling at full and resizes the
        // targets.
        if (next.detail != old.detail) { dynScale = 1f; allocTargets(); }
    }

    @Override void release() {
        freePost(post);
        if (depthRb != 0) GLES20.glDeleteRenderbuffers(1, new int[]{depthRb}, 0);
        for (GLBase.Prog p : rasterProgs.values()) deleteProg(p);
        for (GLBase.Prog p : new GLBase.Prog[]{down, up, comp}) deleteProg(p);
        freeMeshes();
        releaseBase();
    }

    /**
     * Sizes the post targets to the surface times the effective scale, with a floor of 64x36. For
     * example, a 1920x1080 surface with detail 0.75 and dynScale 0.85 gives s=0.6375 and 1224x689
     * targets. Any failure leaves targetsOk false, so drawFrame only clears the screen.
     */
    private void allocTargets() {
        targetsOk = false;
        // Before the first surfaceChanged the size is still unset, so nothing is allocated.
        if (surfW <= 0 || surfH <= 0) return;
        float s = cfg.detail * dynScale;
        int w = Math.max(64, Math.round(surfW * s));
        int h = Math.max(36, Math.round(surfH * s));
        if (!allocPost(post, w, h)) { Log.e("FrutiXr", "could not allocate render targets"); return; }
        // the scene target carries the depth buffer
        int[] rb = new int[1];
        // The old renderbuffer is freed first, because this runs again on every resize and every
        // scale change.
        if (depthRb != 0) GLES20.glDeleteRenderbuffers(1, new int[]{depthRb}, 0);
        GLES20.glGenRenderbuffers(1, rb, 0);
        depthRb = rb[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRb);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, post.scene.fb);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthRb);
        // The depth attachment must match the scene colour size; if the framebuffer is incomplete,
        // nothing is drawn into it.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("FrutiXr", "scene target with depth is incomplete");
            return;
        }
        targetsOk = true;
    }

    /**
     * Relinks every program for the current tier and HDR mode and rebuilds the meshes. ready ends
     * true only if the three post programs and every PROGRAMS entry linked; an IOException from an
     * asset leaves ready false.
     */
    private void buildPrograms() {
        for (Prog p : rasterProgs.values()) deleteProg(p);
        for (Prog p : new Prog[]{down, up, comp}) deleteProg(p);
        rasterProgs.clear(); comp = up = down = null; ready = false;
        // potato switches both the shader variant ("potato" versus "lite") and the lower mesh
        // resolutions used in buildMeshes.
        potato = cfg.tier.equals("potato");
        String mod = hdr ? "hdr" : "lin";
        String tier = potato ? "potato" : "lite";
        try {
            String vert = asset("shaders/vert_es2.glsl");
            down = link(vert, asset("shaders/down_es2_" + mod + "_r.glsl"), null);
            up = link(vert, asset("shaders/up_es2_" + mod + "_r.glsl"), null);
            comp = link(vert, asset("shaders/comp_es2_" + mod + "_r.glsl"),
                    layout("comp_es2_" + mod + "_r"));
            boolean ok = down != null && up != null && comp != null;
            for (String name : PROGRAMS) {
                String base = "r_" + name + "_" + mod + "_" + tier;
                GLBase.Prog p = link(asset("shaders/" + base + ".vert"),
                        asset("shaders/" + base + ".frag"), layout(base));
                // Linking continues after a failure so the log names every broken program, but ok
                // stays false.
                if (p == null) { Log.e("FrutiXr", "raster program failed: " + name); ok = false; }
                else rasterProgs.put(name, p);
            }
            freeMeshes();
            buildMeshes(potato);
            ready = ok;
        } catch (IOException e) {
            Log.e("FrutiXr", "asset load failed", e);
        }
    }

    // ---- meshes --------------------------------------------------------------

    private static final class Mesh {
        /**
         * count is the number of indices, not vertices; comps is floats per vertex (4, 8 or 12),
         * which draw() turns into one to three vec4 attributes.
         */
        int vbo, ibo, count, comps;
        int rings;            // tunnel rings
        /**
         * ranks[i] is the rank of the i-th block in mesh order, sorted ascending, so the blocks up
         * to a density form a prefix of the index buffer.
         */
        float[] ranks;        // block instances, ascending rank
    }

    /** Growable vertex/index builder behind every cached mesh. */
    private static final class Builder {
        /**
         * Floats per vertex; vert() pads shorter inputs with zeros and drops any extra values.
         */
        final int comps;
        float[] verts = new float[4096];
        int floatCount, vertCount;
        short[] indices = new short[4096];
        int indexCount;

        Builder(int comps) { this.comps = comps; }

        /**
         * Appends one vertex and returns its index; the arrays double when full, so builders grow
         * without a fixed limit, and upload() checks the final size.
         */
        int vert(float... v) {
            if (floatCount + comps > verts.length) verts = Arrays.copyOf(verts, verts.length * 2);
            for (int i = 0; i < comps; i++) verts[floatCount++] = i < v.length ? v[i] : 0f;
            return vertCount++;
        }

        void tri(int a, int b, int c) {
            // Indices are stored as 16-bit values, which is why upload() rejects meshes with more
            // than 65535 vertices.
            if (indexCount + 3 > indices.length) indices = Arrays.copyOf(indices, indices.length * 2);
            indices[indexCount++] = (short) a;
            indices[indexCount++] = (short) b;
            indices[indexCount++] = (short) c;
        }

        interface GridFn { float[] at(float u, float v); }

        /** (seg+1) x (div+1) vertex grid, two tris per cell. */
        void grid(int seg, int div, GridFn f) {
            // Vertices are laid out row by row, with u in [0,1] across and v in [0,1] up. For
            // seg=2 and div=1 this gives 6 vertices and two cells; the cell at a=0 yields the
            // triangles (0,1,3) and (1,4,3).
            int base = vertCount;
            for (int j = 0; j <= div; j++)
                for (int i = 0; i <= seg; i++)
                    vert(f.at((float) i / seg, (float) j / div));
            for (int j = 0; j < div; j++)
                for (int i = 0; i < seg; i++) {
                    int a = base + j * (seg + 1) + i;
                    tri(a, a + 1, a + seg + 1);
                    tri(a + 1, a + seg + 2, a + seg + 1);
                }
        }

        interface BoxFn { float[] at(float[] pos, float[] nrm); }

        /** Axis-aligned cube, per-face normals so the flats stay flat. */
        void box(BoxFn f) {
            // Each face gets its own 4 vertices, giving 24 vertices and 36 indices per box;
            // drawGlass relies on that 36 when it draws a prefix of blocks.
            float[][] axes = {
                {1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
            float[][] corners = {{-1,-1},{1,-1},{1,1},{-1,1}};
            for (float[] n : axes) {
                // The face's axis is found from its non-zero normal component, and the other two
                // axes span the face. For +x, ax=0, u=1 and v=2, so the corners vary y and z with
                // x fixed at 1.
                int ax = n[0] != 0 ? 0 : (n[1] != 0 ? 1 : 2);
                int u = (ax + 1) % 3, v = (ax + 2) % 3;
                int base = vertCount;
                for (float[] cd : corners) {
                    float[] p = new float[3];
                    p[ax] = n[ax]; p[u] = cd[0]; p[v] = cd[1];
                    vert(f.at(p, new float[]{n[0], n[1], n[2]}));
                }
                tri(base, base + 1, base + 2); tri(base, base + 2, base + 3);
            }
        }

        /** Single quad spanning -1..1, tagged with t. */
        void quad(float t) {
            // Four vertices and six indices, with t in the third component so a shader can tell
            // instances apart within one batch.
            grid(1, 1, (u, v) -> new float[]{u * 2 - 1, v * 2 - 1, t, 0f});
        }
    }

    private void upload(String name, Builder b) {
        // vertCount above 65535 would make indices overflow unsigned short; the block lattice at
        // 64800 vertices is the closest to this limit.
        if (b.vertCount > 65535) throw new IllegalStateException("mesh " + name + " too large");
        Mesh m = new Mesh();
        int[] buf = new int[2];
        GLES20.glGenBuffers(2, buf, 0);
        m.vbo = buf[0]; m.ibo = buf[1];
        // GL needs direct, native-order buffers. Each buffer is rewound to position 0 so
        // glBufferData reads from the start.
        FloatBuffer fb = ByteBuffer.allocateDirect(b.floatCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) fb.put(b.verts, 0, b.floatCount)).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m.vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, b.floatCount * 4, fb, GLES20.GL_STATIC_DRAW);
        ShortBuffer sb = ByteBuffer.allocateDirect(b.indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) sb.put(b.indices, 0, b.indexCount)).position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m.ibo);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, b.indexCount * 2, sb, GLES20.GL_STATIC_DRAW);
        m.count = b.indexCount; m.comps = b.comps;
        meshes.put(name, m);
    }

    /**
     * Deletes both GL buffers of every cached mesh, then empties the cache so draw() lookups
     * cannot reach freed ids.
     */
    private void freeMeshes() {
        for (Mesh m : meshes.values())
            GLES20.glDeleteBuffers(2, new int[]{m.vbo, m.ibo}, 0);
        meshes.clear();
    }

    private void buildMeshes(boolean potato) {
        // Fullscreen triangle (sky)
        Builder b = new Builder(4);
        // A single triangle from (-1,-1) to (3,-1) and (-1,3) covers the whole -1..1 clip square
        // with three vertices.
        b.vert(-1,-1); b.vert(3,-1); b.vert(-1,3); b.tri(0, 1, 2);
        upload("tri", b);

        // Unit quad (water)
        b = new Builder(4);
        b.quad(0f);
        upload("quad", b);

        // Terrain: one flat sheet
        int tSeg = potato ? 96 : 160;
        b = new Builder(4);
        // At full tier, 161x161 = 25921 vertices; at potato tier, 97x97 = 9409.
        b.grid(tSeg, tSeg, (u, v) -> new float[]{u, v, 0f, 0f});
        upload("terrain", b);

        // Ribbons: six bands in one batch
        int rSeg = potato ? 160 : 320, rDiv = potato ? 2 : 6;
        b = new Builder(4);
        // Band numbers go in the third component so one draw covers all six; at full tier that is
        // 6 x 321 x 7 = 13482 vertices.
        for (int band = 0; band < 6; band++) {
            int bb = band;
            b.grid(rSeg, rDiv, (u, v) -> new float[]{u, v, bb, 0f});
        }
        upload("ribbon", b);

        // Ribbon glows: three strips per band
        b = new Builder(4);
        for (int band = 0; band < 6; band++)
            for (int edge = -1; edge <= 1; edge++) {
                int bb = band, ee = edge;
                b.grid(rSeg, 1, (u, v) -> new float[]{u, v, bb, ee});
            }
        upload("ribglow", b);

        // Sphere: 12 quads
        b = new Builder(4);
        for (int i = 0; i < 12; i++) b.quad(i);
        upload("sphere", b);

        // Shards: 24 x 8 octahedron faces
        b = new Builder(8);
        for (int i = 0; i < 24; i++)
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sy = -1; sy <= 1; sy += 2)
                    for (int sz = -1; sz <= 1; sz += 2) {
                        // Each face takes fresh vertices for its tip, apex and pole rather than
                        // sharing them, so every face keeps its own sign triple (sx, sy, sz) in
                        // the second vec4.
                        float[] tip = {sx, 0, 0, i, sx, sy, sz, 0}, apex = {0, sy, 0, i, sx, sy, sz, 0};
                        float[] pole = {0, 0, sz, i, sx, sy, sz, 0};
                        b.tri(b.vert(tip), b.vert(apex), b.vert(pole));
                    }
        upload("shard", b);

        // Shard glows, one quad per shard
        b = new Builder(4);
        for (int i = 0; i < 24; i++) b.quad(i);
        upload("shardglow", b);

        // Tunnel: one grid per ring
        int tunnelRings = potato ? 24 : 48;
        int tRSeg = potato ? 32 : 48, tRDiv = potato ? 6 : 8;
        b = new Builder(4);
        for (int ring = 0; ring < tunnelRings; ring++) {
            float r = ring;
            b.grid(tRSeg, tRDiv, (u, v) -> new float[]{u, v, r, 0f});
        }
        upload("tunnel", b);
        // rings is read by renderScene to compute the first ring index uCi0 from the camera's
        // position along the tunnel.
        meshes.get("tunnel").rings = tunnelRings;

        // Rails x12
        b = new Builder(4);
        for (int rail = 0; rail < 12; rail++) {
            float rr = rail;
            b.grid(potato ? 48 : 96, 6, (u, v) -> new float[]{u, v, rr, 0f});
        }
        upload("rail", b);

        // Arches: one mesh over all tiers; ring sheets, three strips per
        // upper tier and a base band
        int aRSeg = potato ? 64 : 128;
        int aRDiv = potato ? 4 : 8;
        b = new Builder(4);
        for (int ring = 0; ring < TIERS; ring++) {
            float r = ring;
            b.grid(aRSeg, aRDiv, (u, v) -> new float[]{u, v, r, 0f});
        }
        for (int ring = 1; ring < TIERS; ring++)
            for (int s = 1; s <= 3; s++) {
                float rr = ring, ss = s;
                b.grid(aRSeg, 1, (u, v) -> new float[]{u, v, rr, ss});
            }
        b.grid(aRSeg, 4, (u, v) -> new float[]{u, v, 0f, 4f});
        upload("arch", b);

        // Arch glows: one strip per upper tier
        b = new Builder(4);
        for (int r = 1; r < TIERS; r++) {
            float rr = r;
            b.grid(aRSeg, 1, (u, v) -> new float[]{u, v, rr, 0f});
        }
        upload("archglow", b);

        // Blocks: the full lattice sorted by rank, so a prefix of the mesh
        // gives any density; each block one cube
        Random rnd = new Random(12345);
        List<float[]> items = new ArrayList<>();
        for (int bx = -BLK_X / 2; bx < BLK_X / 2; bx++)
            for (int by = -BLK_Y / 2; by < BLK_Y / 2; by++)
                for (int bz = 0; bz < BLK_Z; bz++)
                    items.add(new float[]{bx, by, bz, rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat()});
        // Sorting by the random rank (element 3) orders the blocks so that drawing the first N
        // boxes shows exactly those with rank up to a threshold.
        Collections.sort(items, new Comparator<float[]>() {
            @Override
            public int compare(float[] p, float[] q) { return Float.compare(p[3], q[3]); }
        });
        // 12 floats per vertex: corner position with rank, face normal with one random value, and
        // block cell coordinates with another. 2700 boxes x 24 = 64800 vertices.
        b = new Builder(12);
        float[] ranks = new float[items.size()];
        for (int i = 0; i < items.size(); i++) {
            float[] q = items.get(i);
            ranks[i] = q[3];
            b.box((pos, nrm) -> new float[]{pos[0], pos[1], pos[2], q[3],
                    nrm[0], nrm[1], nrm[2], q[4], q[0], q[1], q[2], q[5]});
        }
        upload("block", b);
        meshes.get("block").ranks = ranks;

        // Helix: one box per segment
        b = new Builder(8);
        // 400 boxes x 24 = 9600 vertices; the segment index t sits in the fourth component for the
        // shader.
        for (int i = 0; i < HLX_K; i++) {
            float t = i;
            b.box((pos, nrm) -> new float[]{pos[0], pos[1], pos[2], t,
                    nrm[0], nrm[1], nrm[2], 0f});
        }
        upload("helix", b);

        // Trunk: one subdivided sheet
        b = new Builder(4);
        b.grid(16, 8, (u, v) -> new float[]{u, v, 0f, 0f});
        upload("trunk", b);

        // Foliage: 7 quads
        b = new Builder(4);
        for (int i = 0; i < 7; i++) b.quad(i);
        upload("foliage", b);

        // Door: 8 columns x 4 stacked slabs
        b = new Builder(8);
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 4; row++) {
                float c = col, rw = row;
                b.box((pos, nrm) -> new float[]{pos[0], pos[1], pos[2], c,
                        nrm[0], nrm[1], nrm[2], rw});
            }
        upload("door", b);

        // Door glow sprites
        b = new Builder(4);
        for (int i = 0; i < 8; i++) b.quad(i);
        upload("doorglow", b);
    }

    // ---- frame ---------------------------------------------------------------

    @Override void drawFrame() {
        // dt is 0 on the first frame and is capped at 0.1 s, so a 250 ms stall advances the
        // simulation by only 0.1 s.
        long now = SystemClock.elapsedRealtimeNanos();
        float dt = lastStart == 0 ? 0f : Math.min(
                (now - lastStart) / 1_000_000_000f, 0.1f);
        lastStart = now;
        // Until programs and targets are both valid, only a clear is drawn, and the frame is still
        // paced.
        if (!ready || !targetsOk) {
            clearScreen();
            pace(now);
            return;
        }
        // The evolver is advanced before the snapshot so the post captures this frame's parameters
        // and phases.
        ev.update(dt);
        simTime += dt * ev.ch.animSpeed;
        snapshot(post, simTime);
        renderScene(post);
        pyramid(post, down, up);
        composite(comp, post, post, 0f);
        // Only rendered frames feed adaptDetail, using the work value that pace returns.
        adaptDetail(pace(now), now);
    }

    private void adaptDetail(long work, long now) {
        // Per-frame budget in nanoseconds, with fps floored at 5. At 60 fps the budget is 16.67
        // ms, so an average above 18.33 ms counts as slow and one below 9.17 ms as fast.
        float budget = 1_000_000_000f / Math.max(5, cfg.fps), k = 0.1f;
        // Exponential moving average with weight 0.1, so one spike moves it by only a tenth of the
        // difference.
        avgWork += k * (work - avgWork);
        if (avgWork > budget * 1.1f) { slowFrames++; fastFrames = 0; }
        else if (avgWork < budget * 0.55f) { fastFrames++; slowFrames = 0; }
        else fastFrames = slowFrames = 0;
        // Allows at most one scale change every 2 s; the counters keep running in between.
        if (now - lastScaleChange < 2_000_000_000L) return;
        float next = dynScale;
        // More than 20 slow frames shrink the scale by 15%, down to 0.35 (1, 0.85, 0.7225, ...).
        // More than 90 fast frames grow it by 10%, up to 1. Both counters reset on any change.
        if (slowFrames > 20) next = Math.max(0.35f, dynScale * 0.85f);
        else if (fastFrames > 90 && dynScale < 1f) next = Math.min(1f, dynScale * 1.1f);
        if (next != dynScale) {
            dynScale = next; lastScaleChange = now;
            fastFrames = slowFrames = 0;
            allocTargets();
        }
    }

    @Override String statusExtra() { return ", scale " + cfg.detail * dynScale; }

    // ---- params --------------------------------------------------------------

    private float getValue(String name) { return cur.g[schema.off(name)]; }
    private boolean isEnabled(String name) { return getValue(name) > 0.01f; }

    /** Camera position relative to an origin, rotated by yaw, minus a travel along z. */
    private float[] local(float ox, float oy, float oz, float yaw, float trav) {
        // Translates the camera by the origin, rotates about y, then subtracts travel from z. For
        // example, with the camera at (1,0,0), the origin at 0 and yaw π/2, the result is (0, 0, 1
        // − trav).
        float dx = cur.camPos[0] - ox, dy = cur.camPos[1] - oy, dz = cur.camPos[2] - oz;
        float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
        return new float[]{c * dx - s * dz, dy, s * dx + c * dz - trav};
    }

    // ---- scene passes --------------------------------------------------------

    private final float[] proj = new float[4];

    /**
     * Per-draw hook for uniforms beyond the shared set; it runs last, after params, inside use().
     */
    private interface Extra { void set(Prog p); }

    /**
     * Binds the named program and uploads the uniforms every scene program shares (camera,
     * projection, resolution, mirror, pass and time), then the parameter block and the optional
     * extra.
     */
    private Prog use(String name, Extra extra) {
        Prog p = rasterProgs.get(name);
        GLES20.glUseProgram(p.id);
        GLES20.glUniform3fv(p.u("uCamPos"), 1, cur.camPos, 0);
        GLES20.glUniformMatrix3fv(p.u("uCamRot"), 1, false, cur.camRot, 0);
        GLES20.glUniform4fv(p.u("uProj"), 1, proj, 0);
        GLES20.glUniform2f(p.u("uRes"), cur.scene.w, cur.scene.h);
        GLES20.glUniform1f(p.u("uMirror"), mirror);
        GLES20.glUniform1f(p.u("uPass"), pass);
        GLES20.glUniform1f(p.u("uTime"), cur.time);
        params(p, cur.g, cur.ph);
        if (extra != null) extra.set(p);
        return p;
    }

    private void draw(String progName, String meshName, Extra extra, int count) {
        use(progName, extra);
        Mesh m = meshes.get(meshName);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m.vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m.ibo);
        int stride = m.comps * 4;
        // Attribute locations 0..2 each take one vec4 at a 16-byte offset, and only as many as the
        // mesh has. A 4-float mesh enables location 0, an 8-float mesh 0..1, and the 12-float
        // block mesh 0..2; the rest are disabled.
        for (int loc = 0; loc < 3; loc++)
            if (loc * 4 < m.comps) {
                GLES20.glEnableVertexAttribArray(loc);
                GLES20.glVertexAttribPointer(loc, 4, GLES20.GL_FLOAT, false, stride, loc * 16);
            } else GLES20.glDisableVertexAttribArray(loc);
        // A negative count draws the whole index buffer; otherwise only the first count indices
        // are drawn, which the block density uses.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                count < 0 ? m.count : count, GLES20.GL_UNSIGNED_SHORT, 0);
    }

    private void draw(String progName, String meshName, Extra extra) {
        draw(progName, meshName, extra, -1);
    }

    /**
     * Draws the scene into post.scene. Only depth is cleared, because the sky triangle covers
     * every pixel and is drawn with depth testing off, so it writes no depth.
     */
    private void renderScene(GLBase.Post post) {
        cur = post;
        GLBase.Target t = post.scene;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.fb);
        GLES20.glViewport(0, 0, t.w, t.h);
        GLES20.glDepthMask(true);
        GLES20.glClearDepthf(1f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

        float aspect = (float) t.w / t.h;
        // The vertical factor is capped at 1 and narrows on tall screens. At 16:9, vfov=1, so
        // proj[0]=1.125*zoom and proj[1]=2*zoom; at aspect 0.5, vfov=0.6, so proj[0]=2.4*zoom and
        // proj[1]=1.2*zoom.
        float vfov = Math.min(1f, 1.2f * aspect);
        float camZoom = getValue("camZoom");
        proj[0] = 2f * camZoom * vfov / aspect;
        proj[1] = 2f * camZoom * vfov;
        proj[2] = 1.0002857f;
        proj[3] = -0.20002857f;

        // Travel along z comes from the camTravel parameter's phase, not its value, and is shared
        // by the tunnel, the block frame and (scaled by arcTrav) the arches.
        float trav = cur.ph[schema.idx.get("camTravel").phase];

        // Camera position in each family's local frame
        float[] tl = local(getValue("tunX"), getValue("tunY"), 0f,
                getValue("tunYaw"), trav);
        float tSpacing = getValue("tunSpacing");
        // Index of the first tunnel ring to draw
        float tCi0 = (float) Math.floor((tl[2] + 4f) / tSpacing)
                - meshes.get("tunnel").rings + 1f;
        Extra tunE = p -> GLES20.glUniform1f(p.u("uCi0"), tCi0);
        // Rails receive a z window starting 90 behind the camera's tunnel-local z, with span 94.
        Extra railE = p -> GLES20.glUniform2f(p.u("uZ"), tl[2] - 90f, 94f);

        float[] al = local(0f, 0f, 0f, getValue("arcYaw"),
                trav * getValue("arcTrav"));
        float[] bl = local(0f, getValue("blkY"), 0f, getValue("blkYaw"), trav);

        Extra cubeE = p -> GLES20.glUniform3fv(p.u("uCamQ"), 1, bl, 0);

        // Number of blocks whose rank is within the density; ranks are
        // ascending, so binary search
        float[] ranks = meshes.get("block").ranks;
        float rk = getValue("blkDensity");
        int lo = 0, hi = ranks.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (ranks[mid] <= rk) lo = mid + 1; else hi = mid;
        }

        float openV = getValue("arcOpen");
        // When arcOpen is below 0.5 the arches are drawn on both sides (+1 and −1); otherwise only
        // the +1 side is drawn.
        float[] sides = openV < 0.5f ? new float[]{1f, -1f} : new float[]{1f};

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        mirror = 0f; pass = 0f;
        draw("sky", "tri", null);

        // LEQUAL lets later passes that redraw the same surfaces pass at equal depth.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        if (isEnabled("flrW")) draw("water", "quad", null);

        // Mirror pass: reflection in the floor, without terrain and depth test
        if (isEnabled("flrW") && !potato && cfg.reflections) {
            mirror = 1f;
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            drawOpaque(false, sides, al);
            drawGlassPasses(tunE, railE, cubeE, lo);
            drawGlow(sides, al);
            mirror = 0f;
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        // Main pass: opaque, then glass, then glows
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        drawOpaque(true, sides, al);
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        drawGlassPasses(tunE, railE, cubeE, lo);
        drawGlow(sides, al);

        // Resets blending, depth testing and depth writes before pyramid and composite run.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
    }

    private Extra archExtra(float side, float[] al) {
        // Captures side and the arch-local camera; uZ is a window starting 80 behind the camera's
        // arch-local z, with span 110.
        return p -> {
            GLES20.glUniform1f(p.u("uSide"), side);
            GLES20.glUniform2f(p.u("uZ"), al[2] - 80f, 110f);
        };
    }

    private void drawOpaque(boolean withTerrain, float[] sides, float[] al) {
        // Terrain is left out of the mirror pass through withTerrain=false; uSpan fixes its extent
        // at 90.
        if (withTerrain && isEnabled("terW"))
            draw("terrain", "terrain", p -> GLES20.glUniform1f(p.u("uSpan"), 90f));
        if (isEnabled("arcW"))
            for (float side : sides) draw("arch", "arch", archExtra(side, al));
        if (isEnabled("treeW")) {
            draw("trunk", "trunk", null);
            draw("foliage", "foliage", null);
        }
        if (isEnabled("doorW")) draw("door", "door", null);
    }

    /**
     * Draws every enabled glass family once, in the blend mode that drawGlassPasses has set; rails
     * are drawn only together with the tunnel.
     */
    private void drawGlass(Extra tunE, Extra railE, Extra cubeE, int blockCount) {
        if (isEnabled("tunW")) {
            draw("tunnel", "tunnel", tunE);
            if (isEnabled("tunRails")) draw("rail", "rail", railE);
        }
        if (isEnabled("hlxW")) draw("helix", "helix", null);
        if (isEnabled("blkW") && blockCount > 0)
            draw("block", "block", cubeE, blockCount * 36);
        if (isEnabled("ribW")) draw("ribbon", "ribbon", null);
        if (isEnabled("shdW")) draw("shard", "shard", null);
        if (isEnabled("sphW")) draw("sphere", "sphere", null);
    }

    /** Glass in two passes: a multiplicative tint, then an additive sheen. */
    private void drawGlassPasses(Extra tunE, Extra railE, Extra cubeE, int blockCount) {
        // The first pass multiplies the destination by the source colour (tint); the second adds
        // the source (sheen). pass tells the shaders which of the two they are producing.
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
        pass = 0f;
        drawGlass(tunE, railE, cubeE, blockCount);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        pass = 1f;
        drawGlass(tunE, railE, cubeE, blockCount);
    }

    private void drawGlow(float[] sides, float[] al) {
        // All glows are additive, so their draw order does not change the result.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        if (isEnabled("ribW") && isEnabled("ribGlow"))
            draw("ribglow", "ribglow", null);
        if (isEnabled("shdW") && isEnabled("shdGlow"))
            draw("shardglow", "shardglow", null);
        if (isEnabled("arcW") && isEnabled("arcLight"))
            for (float side : sides) draw("archglow", "archglow", archExtra(side, al));
        if (isEnabled("doorW") && isEnabled("doorGlow"))
            draw("doorglow", "doorglow", null);
    }
}
