/*
 * Builds and draws a golfer's 3D scene with the Mascot Capsule library: a stage is loaded in four
 * steps, then each update reads the ball from GameWorld state, moves the camera, advances the
 * swing animation and the trail, and paint draws the frame. loadScene steps 0 to 3 must all run
 * before update or paint, because step 1 sets routeData, which the camera and segment searches
 * read, and step 3 builds the objects array that paint walks. Many fields are static and shared,
 * among them the ball position, the eye point, cameraState, sceneMode and the golfer model. Route
 * boxes use 120-unit cells, and GameWorld positions are scaled by 120/1024 into world units.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session
{
    /**
     * Trail of points drawn on each paint; update advances it in fixed steps, and startTrail,
     * updateTrail and recordTrail feed it points.
     */
    private TrailRenderer trailRenderer = new TrailRenderer();
    private GameWorld world;
    private Image backdrop;
    private Marker markerSprite;
    private Marker pinSprite;
    /**
     * Ball position in world units, decoded by update from state[15] and state[16] with the factor
     * 120/1024; read by the camera, the markers and the segment search.
     */
    public static float ballX;
    public static float ballY;
    /**
     * Ball height in world units, decoded from state[17] the same way as heightAt and raised by
     * 30; it also anchors the golfer, the effect and the trail.
     */
    private float height;
    private Node3D shadowNode;
    /**
     * Chase distance behind the ball in camera state -2; zoomIn and zoomOut keep it within
     * 400..1500, and the eye height grows with its square.
     */
    private float cameraDistance = 1000.0F;
    /**
     * Camera scale factor kept within 0.4..1.0 by zoomIn and zoomOut; it scales the orbit radius
     * in state 0 and the eye height in state -5, and is reset to 0.6 when those states are
     * entered.
     */
    public static float blend;
    /**
     * Eye point shared statically; each camera mode or setSegmentBounds writes it, and paint
     * passes it as integers to the track renderer.
     */
    public static float eyeX;
    public static float eyeY;
    public static float eyeZ;
    /**
     * Look-at point; several camera modes ease it 5% of the way toward the ball on each update
     * instead of setting it.
     */
    private float lookX;
    private float lookY;
    private float lookZ;
    /**
     * Route table in 120-unit cells. Entry 0 is the start view; entries from 1 on are boxes with
     * min x, min y, max x and max y at indices 1 to 4, an eye point at indices 0 and 5, and an eye
     * height at index 6 read as an unsigned byte shifted right by 3.
     */
    public static byte[][] routeData;
    /**
     * Distance in world units from the start eye point to the centre of route box 0; it is the
     * orbit radius in camera state 0.
     */
    private float segmentRadius;
    /**
     * Height above the look point for the start views, from route entry 0's height byte.
     */
    private float segmentLength;
    /**
     * Route index of the box the ball is in; it starts at 1 and is changed only by
     * findCurrentSegment.
     */
    public static int currentSegment;
    public static int sceneMode;
    private int lastSceneMode;
    /**
     * Camera mode: -5 high view over the ball, -4 intro sweep, -3 frozen, -2 follows sceneMode, 0
     * orbit of the start area, and any other value is a route index. It starts at -2 and loadScene
     * step 3 sets -4.
     */
    public static int cameraState = -2;
    /**
     * gameTime at which phase 3 or scene mode 4 began; the swing playback and the 800-unit delay
     * before scene mode 5 count from it.
     */
    private int stateStartTick;
    private TrackRenderer trackRenderer;
    private Node3D skyNode;
    /**
     * One entry per GameWorld entity, same order; null for entity types loadObjects does not
     * build.
     */
    private MapObject[] objects;
    /**
     * Shared golfer model; the swing, the camera in scene mode 10, the segment search and the
     * sparkles all read its transform or frame.
     */
    public static Node3D golferModel;
    /**
     * Golfer id whose model is loaded; -1 makes the first loadScene step 0 load a model.
     */
    private int loadedGolfer = -1;
    /**
     * Swing animation phase 0 to 5 that updateSwing switches on, set through setPhase; phase 3
     * also resets itself to 0.
     */
    private int phase;
    /**
     * Animation frame counter whose meaning depends on the phase; the model frame is this value,
     * or this value plus 2200.
     */
    private int swingFrame;
    /**
     * Reused four-element point for model transforms, so no array is allocated per update.
     */
    public static float[] scratchVector = new float[4];
    /**
     * Top and bottom inset of the 3D view in pixels; both stay 0, so the view covers the whole
     * screen height.
     */
    private int viewTop;
    private int viewBottom;
    private int groundColor;
    private int skyColor;
    /**
     * Set by loadScene step 3 and cleared by update, so paint draws nothing until the first update
     * after a load.
     */
    private boolean hidden = true;
    /**
     * Start tick and anchor point of the effect drawn by drawEffect for 500 gameTime units after
     * saveEffectPosition.
     */
    private int effectStartTick = 0;
    private float effectX = 0.0F;
    private float effectY = 0.0F;
    private float effectZ = 0.0F;
    private Node3D effectNode;
    /**
     * Triangle of three x,y pairs spreading from the start point along segment A; if the golfer
     * stands inside it, segment B is used.
     */
    public static float[] escapeRoute;
    /**
     * Route indices of the boxes that contain the start point on strict bounds: A is the first
     * such box, B the last one found after A, and 0 means none.
     */
    public static int segmentA;
    public static int segmentB;
    /**
     * Start position in world units, taken from the type-1 entity in loadObjects and used only by
     * findSegments.
     */
    private static float startX;
    private static float startY;
    /**
     * Reused buffer for projecting the horizon point in drawGround.
     */
    public float[] screenPos = new float[4];
    /**
     * Progress value already turned into trail steps; update keeps it at most 150 behind the
     * progress passed in.
     */
    public int lastProgress = 0;
    /**
     * Orbit angle of the camera in scene mode 10, kept between updates.
     */
    public float spinAngle = 0.0F;
    /**
     * Per-sparkle state: index 0 is the fall speed or -1 when idle, index 1 the start time in
     * milliseconds, and indices 2 and 3 the x and y offsets from the golfer.
     */
    private static int[][] sparkleSlots;
    private static float[] sparkleAngles;
    private static final int[] sparkleColors;
    /**
     * Vertex buffer of 25 triangles with 3 vertices of 3 ints each (225), rebuilt in drawSparkles.
     */
    private static int[] sparkleVertices;
    private static int[] sparkleRenderColors;
    /**
     * Integer points on a circle of radius 20 every 10 degrees, from which the sparkle triangles
     * are cut.
     */
    private static int[][] sparkleOffsets;
    /**
     * Barrier indices and the matching model nodes for barriers whose flag at index 5 is 2; both
     * are null when there are none.
     */
    public int[] specialIndices = null;
    public Node3D[] specialNodes = null;
    
    public Session(final GameWorld world) {
        this.world = world;
        MathUtil.init();
        // Both view insets are 0, so the viewport spans the full width and height held in state[2]
        // and state[3].
        this.viewBottom = (this.viewTop = 0);
        Renderer3D.setViewport(0, this.viewBottom, GameWorld.state[2], GameWorld.state[3]);
        Renderer3D.setup(0, 6);
        final int[] ids = { 90, 117, 118, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 419 };
        Renderer3D.preload(2);
        final int[] ids2 = { 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320 };
        Renderer3D.preload(3);
        this.trackRenderer = new TrackRenderer();
        // Rebuilds the static sparkle tables, so each new Session restarts every sparkle's timing.
        initSparkles();
    }
    
    public static int getCameraState() {
        return Session.cameraState;
    }
    
    /**
     * The objects must already be loaded by step 3 of loadScene. Entries for unsupported entity
     * types are null and are skipped.
     */
    public final void startTrail(final int index) {
        final MapObject mapObject;
        // Entries for entity types that loadObjects does not build are null and are skipped.
        if ((mapObject = this.objects[index]) != null) {
            this.trailRenderer.start(mapObject.x, mapObject.y, mapObject.z);
        }
    }
    
    public final void updateTrail(final int index) {
        final MapObject mapObject;
        if ((mapObject = this.objects[index]) != null) {
            // Appends the object's position as it is now, so repeated calls trace the object's
            // movement.
            this.trailRenderer.addPoint(mapObject.x, mapObject.y, mapObject.z);
        }
    }
    
    public final void recordTrail() {
        // Appends the ball at its decoded height from the last update.
        this.trailRenderer.addPoint(Session.ballX, Session.ballY, this.height);
    }
    
    public final void saveEffectPosition() {
        // Fixes the effect at the ball's current position; drawEffect then plays it for the next
        // 500 gameTime units.
        this.effectX = Session.ballX;
        this.effectY = Session.ballY;
        this.effectZ = this.height;
        this.effectStartTick = GameWorld.gameTime;
    }
    
    private void drawEffect() {
        final int elapsed;
        // Drawn only while 0 < elapsed < 500, so a start tick of -500 keeps it hidden once
        // gameTime is 0 or more.
        if ((elapsed = GameWorld.gameTime - this.effectStartTick) > 0 && elapsed < 500) {
            // Scale grows linearly from 0.52 to 1.82: at elapsed 250 it is 1.3 * 0.9 = 1.17. Only
            // x and y are scaled.
            final float scale = 1.3f * (0.4f + elapsed / 500.0f);
            this.effectNode.setIdentity();
            this.effectNode.translate(this.effectX, this.effectY, this.effectZ + 20.0f);
            this.effectNode.scale(scale, scale, 1.0f);
            this.effectNode.draw();
        }
    }
    
    public final void clearCaches() {
        // Frees the track data and drops the object and route references before the collection, so
        // their memory can be reclaimed.
        this.trackRenderer.release();
        this.objects = null;
        Session.routeData = (byte[][])null;
        System.gc();
    }
    
    // World coordinates to map cell coordinates.
    public static final int tileIndexAt(final float x, final float y) {
        // The factor 8.533334 is 1024/120, and the shift by 10 divides by 1024, so each cell is
        // 120 world units wide: x = 250 gives 2133 >> 10 = 2.
        return GameWorld.tileTypeAt((int)(8.533334f * x) >> 10, (int)(8.533334f * y) >> 10);
    }
    
    private final void loadSky(int stage) {
        // Stages outside 0..4 use sky 4, and stage 3 shares sky 0, so only models 800, 801, 802
        // and 804 are loaded: stage 7 loads 804.
        if (stage >= 5 || stage < 0) {
            stage = 4;
        }
        if (stage == 3) {
            stage = 0;
        }
        this.skyNode = Renderer3D.loadModel(800 + stage, -1, false);
    }
    
    private final void applyStageTheme(final int stage) {
        // Reloads the shared sprites and models, resets all map objects and clears the trail, so
        // no state from an earlier stage is kept.
        this.markerSprite = Renderer3D.loadSprite(900, 60, 128, 64, 31, 31);
        this.pinSprite = Renderer3D.loadSprite(901, 60, 224, 128, 31, 31);
        this.shadowNode = Renderer3D.loadModel(90, 2, true);
        MapObject.resetAll();
        this.trailRenderer.clear();
        this.loadSky(stage);
        // The colour switch uses the raw stage, unlike loadSky, so any stage above 4 takes the
        // default colours.
        switch (stage) {
            case 0: {
                this.skyColor = 1489626;
                this.groundColor = 7777829;
                this.backdrop = Assets.loadImage(-1);
                break;
            }
            case 1: {
                this.skyColor = 6070750;
                this.groundColor = 15453316;
                this.backdrop = Assets.loadImage(-1);
                break;
            }
            case 2: {
                this.skyColor = 11057874;
                this.groundColor = 14459715;
                this.backdrop = Assets.loadImage(-1);
                break;
            }
            case 3: {
                this.skyColor = 4602547;
                this.groundColor = 7777829;
                this.backdrop = Assets.loadImage(-1);
                break;
            }
            case 4: {
                this.skyColor = 987034;
                this.groundColor = 13231348;
                this.backdrop = Assets.loadImage(-1);
                break;
            }
            default: {
                this.skyColor = 433647;
                this.groundColor = 13942356;
                this.backdrop = Assets.loadImage(-1);
                break;
            }
        }
        // The sky model is placed at a fixed point, at height 0, with no rotation.
        if (this.skyNode != null) {
            this.skyNode.setIdentity();
            this.skyNode.translate(3600.0f, 3600.0f, 0.0f);
        }
    }
    
    private void loadObjects(final int stage) {
        // Entity records are: type, x and y in half-cells, packed level, and a value that becomes
        // the object's last constructor argument.
        final byte[][] entities = GameWorld.getEntities();
        this.objects = new MapObject[entities.length];
        for (int i = 0; i < entities.length; ++i) {
            switch (entities[i][0]) {
                case 1: {
                    // Half-cell coordinates become the centre of a 60-unit half-cell: x = 4 gives
                    // 4 * 60 + 60 = 300. The type-1 entity records the start and then falls
                    // through to be built as an object too.
                    Session.startX = (entities[i][1] * 120.0f / 2.0f + 60.0f);
                    Session.startY = (entities[i][2] * 120.0f / 2.0f + 60.0f);
                }
                case 2:
                case 3:
                case 6:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 48:
                case 49:
                case 50:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95: {
                    float x = entities[i][1] * 120.0f / 2.0f + 60.0f;
                    float y = entities[i][2] * 120.0f / 2.0f + 60.0f;
                    // Type 45 is moved half a cell further in both axes, to x + 60 and y + 60.
                    if (entities[i][0] == 45) {
                        x += 60.0f;
                        y += 60.0f;
                    }
                    // The upper bits of byte 3 give a level of 120 units above the ground; types 2
                    // and 3 always sit on the ground.
                    int level = entities[i][3] >> 3;
                    if (entities[i][0] == 3 || entities[i][0] == 2) {
                        level = 0;
                    }
                    // The ground is sampled 60 units back in x and y, at the corner of the
                    // half-cell rather than its centre.
                    final float z = heightAt(x - 60.0f, y - 60.0f) + level * 120.0f;
                    // The last argument is byte 4 divided by 256.
                    this.objects[i] = new MapObject(i, entities[i][0], x, y, z, entities[i][4] * 0.00390625f);
                    break;
                }
                default: {
                    this.objects[i] = null;
                    break;
                }
            }
        }
    }
    
    public final void loadScene(final byte[][] barrierData, final byte[][] tileData, final byte[][] routeData, final int stage, final int golfer, final int step) {
        // Each call runs one step, so loading can be spread over several calls; the steps depend
        // on each other and must run from 0 to 3.
        switch (step) {
            case 0: {
                // The model is reloaded only when the golfer changes. The old reference is
                // dropped and collected first so its memory can be reclaimed before the new model
                // is loaded.
                if (this.loadedGolfer != golfer) {
                    Session.golferModel = null;
                    System.gc();
                    this.loadedGolfer = golfer;
                    // Golfer ids other than 1 and 2 leave golferModel null.
                    switch (golfer) {
                        case 1: {
                            Session.golferModel = Renderer3D.loadModel(95, 0, true);
                            break;
                        }
                        case 2: {
                            Session.golferModel = Renderer3D.loadModel(89, 1, true);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 1: {
                // Camera and segment code read this table until clearCaches drops it, so the
                // passed array must not be changed meanwhile.
                Session.routeData = routeData;
                Session.currentSegment = 1;
                final byte[] first = Session.routeData[0];
                // Twice the offset from the start eye point to the box centre: with eye x 2 and
                // box x 0..10, dx = 0 + 10 - 4 = 6; with eye y 3 and box y 0..6, dy = 0; the
                // radius is 0.5 * 6 * 120 = 360.
                final int dx = first[1] + first[3] - 2 * first[0];
                final int dy = first[2] + first[4] - 2 * first[5];
                this.segmentRadius = 0.5f * (float)Math.sqrt(dx * dx + dy * dy) * 120.0f;
                int rawHeight;
                // The height byte is read unsigned: -56 becomes 200, and 200 >> 3 = 25 gives a
                // length of 3000.
                if ((rawHeight = first[6]) < 0) {
                    rawHeight = 256 + rawHeight;
                }
                this.segmentLength = 120.0f * (rawHeight >> 3);
                // Barriers flagged 2 are removed before the track is built and drawn as separate
                // models instead.
                final byte[][] specials = this.extractSpecials(barrierData);
                this.trackRenderer.build(specials, tileData, GameWorld.getEntities(), stage);
                break;
            }
            case 2: {
                this.applyStageTheme(stage);
                break;
            }
            case 3: {
                // Objects must exist first because loadObjects sets startX and startY, which
                // findSegments reads.
                this.loadObjects(stage);
                findSegments();
                // The camera is placed once before the hidden frame; the intro state -4 and a
                // blend of 0.6 are set afterwards.
                this.updateCamera();
                this.phase = 0;
                this.hidden = true;
                Session.cameraState = -4;
                Session.blend = 0.6f;
                // Places the effect start 500 units in the past, so no effect shows until
                // saveEffectPosition is called.
                this.effectStartTick = -500;
                this.effectX = 0.0f;
                this.effectY = 0.0f;
                this.effectZ = 0.0f;
                this.effectNode = Renderer3D.loadModel(414, 2, false);
                break;
            }
        }
    }
    
    private static void findSegments() {
        Session.segmentA = 0;
        Session.segmentB = 0;
        // Entry 0 is the start view and is not a box, so the scan begins at 1. The bounds here are
        // strict, unlike findCurrentSegment.
        for (int i = 1; i < Session.routeData.length; ++i) {
            final byte[] segment;
            final float minX = 120.0f * (segment = Session.routeData[i])[1];
            final float maxX = 120.0f * segment[3];
            final float minY = 120.0f * segment[2];
            final float maxY = 120.0f * segment[4];
            if (Session.startX > minX && Session.startX < maxX && Session.startY > minY) {
                if (Session.startY < maxY) {
                    // Direction from the start point toward the segment's eye point, made unit
                    // length; the side vector is that direction turned a quarter turn.
                    final float dx = 120.0f * Session.routeData[i][0] - Session.startX;
                    final float dy = 120.0f * Session.routeData[i][5] - Session.startY;
                    final float invLength = 1.0f / (float)Math.sqrt(dx * dx + dy * dy);
                    final float dirX = dx * invLength;
                    final float dirY;
                    final float sideX = -(dirY = dy * invLength);
                    final float sideY = dirX;
                    // Triangle spreading from the start point along the segment direction.
                    final float[] triangle;
                    (triangle = new float[6])[0] = Session.startX;
                    triangle[1] = Session.startY;
                    // The far corners lie 1000 units ahead and 250 to each side, so the triangle
                    // is 500 units wide at its base.
                    triangle[2] = Session.startX + dirX * 1000.0f + sideX * 250.0f;
                    triangle[3] = Session.startY + dirY * 1000.0f + sideY * 250.0f;
                    triangle[4] = Session.startX + dirX * 1000.0f - sideX * 250.0f;
                    triangle[5] = Session.startY + dirY * 1000.0f - sideY * 250.0f;
                    // The first box found keeps the triangle; any later box overwrites segmentB,
                    // so B is the last match.
                    if (Session.segmentA == 0) {
                        Session.segmentA = i;
                        Session.escapeRoute = triangle;
                    }
                    else {
                        Session.segmentB = i;
                    }
                }
            }
        }
    }
    
    public static final float heightAt(final float x, final float y) {
        // 0.1171875 is 120 / 1024, the inverse of the factor above. The ground value is shifted
        // down 3 bits first, matching how the ball height is decoded in update.
        return (GameWorld.heightAt((int)(x * 8.533334f), (int)(y * 8.533334f)) >> 3) * 0.1171875f;
    }
    
    public final void setPhase(final int phase) {
        // Phase 3 records its start tick for the swing playback; phases 4 and 5 set the frame
        // where their playback begins.
        if (phase == 3) {
            this.stateStartTick = GameWorld.gameTime;
        }
        if (phase == 4) {
            this.swingFrame = 3400;
        }
        if (phase == 5) {
            this.swingFrame = 6600;
        }
        // A request for phase 0 is ignored while phase 3 is running. Phase 3 ends by itself when
        // updateSwing writes this.phase = 0 directly, which bypasses this check.
        if (phase == 0 && this.phase == 3) {
            return;
        }
        this.phase = phase;
    }
    
    public final void setSceneMode(final int sceneMode) {
        Session.sceneMode = sceneMode;
        // lastSceneMode only mirrors the current mode; nothing in this code reads it.
        if (Session.sceneMode != this.lastSceneMode) {
            this.lastSceneMode = Session.sceneMode;
        }
        switch (Session.sceneMode) {
            // Mode 4 starts a timer: updateCamera moves to mode 5 after 800 gameTime units, and
            // entering mode 5 looks up the ball's route box.
            case 4: {
                this.stateStartTick = GameWorld.gameTime;
                break;
            }
            case 5: {
                findCurrentSegment();
                break;
            }
        }
    }
    
    public static final void cycleCameraState(final int state) {
        // A value of -1 cycles 0 to -5 to -2 to 0; from any state other than 0 or -5 it goes to 0.
        // Any other value is stored as the new state.
        if (state == -1) {
            if (Session.cameraState == 0) {
                Session.blend = 0.6f;
                Session.cameraState = -5;
            }
            else if (Session.cameraState == -5) {
                Session.cameraState = -2;
                // Leaving the high view picks the ball's route box so the eye is placed from it.
                findCurrentSegment();
            }
            else {
                Session.blend = 0.6f;
                Session.cameraState = 0;
            }
        }
        else {
            Session.cameraState = state;
        }
    }
    
    private void drawGround(final Graphics graphics) {
        if (this.backdrop != null) {
            final float dx = lookX - Session.eyeX;
            final float dy = lookY - Session.eyeY;
            // Components under 0.001 count as zero before the length is taken, so only the
            // horizontal view direction sets the backdrop scroll.
            final float invLength = 1.0f / (float)Math.sqrt(((Math.abs(dx) < 0.001f) ? 0.0f : (dx * dx)) + ((Math.abs(dy) < 0.001f) ? 0.0f : (dy * dy)));
            final float dirX = dx * invLength;
            final float dirY = dy * invLength;
            final int width = this.backdrop.getWidth();
            final int height = this.backdrop.getHeight();
            // The strip of backdrop copies is six screens wide: a 240-pixel screen and a 120-pixel
            // image give 12 copies.
            final int repeats = Assets.getScreenWidth() * 6 / width;
            final float heading = MathUtil.angle(dirX, dirY);
            int x = (int)((1.0f - heading) * repeats * width);
            // A point 10000 units ahead along the view direction, at height -400, is projected to
            // find the horizon row on screen.
            this.screenPos[0] = dirX * 10000.0f + lookX;
            this.screenPos[1] = dirY * 10000.0f + lookY;
            this.screenPos[2] = -400.0f;
            this.screenPos[3] = 1.0f;
            Renderer3D.project(this.screenPos);
            final int horizonY = (int)this.screenPos[1];
            // Moves the start left of or onto the left edge so the tiling covers the whole width.
            while (x > 0) {
                x -= width;
            }
            final int screenWidth = GameWorld.state[2];
            graphics.setClip(0, this.viewTop, screenWidth, GameWorld.state[3] - this.viewBottom);
            while (x < screenWidth) {
                // The bottom of the backdrop sits on the horizon.
                graphics.drawImage(this.backdrop, x, horizonY, Graphics.BOTTOM | Graphics.LEFT);
                x += width;
            }
            // The sky colour fills only the band above the backdrop image; if the image reaches
            // the top of the view, nothing is filled.
            final int skyHeight = horizonY - height - this.viewTop;
            if (skyHeight >= 0) {
                graphics.setColor(this.skyColor);
                graphics.fillRect(0, this.viewTop, GameWorld.state[2], skyHeight + 0);
            }
            // Everything below the horizon is filled with the ground colour.
            final int groundHeight = GameWorld.state[3] - horizonY;
            if (groundHeight >= 0) {
                graphics.setColor(this.groundColor);
                graphics.fillRect(0, horizonY, GameWorld.state[2], groundHeight);
            }
            // Restores a full-screen clip for the drawing that follows.
            graphics.setClip(0, 0, screenWidth, GameWorld.state[3]);
        }
        else {
            // Without a backdrop, the whole screen is filled with the ground colour.
            graphics.setColor(this.groundColor);
            graphics.fillRect(0, 0, GameWorld.state[2], GameWorld.state[3]);
        }
    }
    
    private final void updateSwing(final int keys) {
        final int[] state = GameWorld.getState();
        switch (this.phase) {
            case 0: {
                if (this.swingFrame == 0 && this.swingFrame == 500 && this.swingFrame == 1000) {
                    this.swingFrame = 0;
                    Session.golferModel.setFrame(6600);
                }
                else {
                    // The frame eases toward the nearest rest point in steps of 25: above 750 it
                    // rises to 1000, from 501 to 750 it falls to 500, from 251 to 500 it rises to
                    // 500, and at 250 or less it falls to 0. For example, 600 becomes 575.
                    if (this.swingFrame > 500) {
                        if (this.swingFrame > 750) {
                            this.swingFrame += 25;
                            this.swingFrame = Math.min(this.swingFrame, 1000);
                        }
                        else {
                            this.swingFrame -= 25;
                            this.swingFrame = Math.max(this.swingFrame, 500);
                        }
                    }
                    else if (this.swingFrame > 250) {
                        this.swingFrame += 25;
                        this.swingFrame = Math.min(this.swingFrame, 500);
                    }
                    else {
                        this.swingFrame -= 25;
                        this.swingFrame = Math.max(this.swingFrame, 0);
                    }
                    Session.golferModel.setFrame(2200 + this.swingFrame);
                }
                // Reaching 500 or 1000 sets the counter to 0, which then holds there on later
                // updates.
                if (this.swingFrame == 500 || this.swingFrame == 1000) {
                    this.swingFrame = 0;
                    break;
                }
                break;
            }
            case 1: {
                // Phase 1 wraps the swing frame within 0..999, and keys 0x40 and 0x80 step it down or up
                // by 25.
                if (this.swingFrame >= 1000) {
                    this.swingFrame = 0;
                }
                if (this.swingFrame < 0) {
                    this.swingFrame += 1000;
                }
                Session.golferModel.setFrame(2200 + this.swingFrame);
                if ((keys & 0x40) != 0x0) {
                    this.swingFrame -= 25;
                    break;
                }
                if ((keys & 0x80) != 0x0) {
                    this.swingFrame += 25;
                    break;
                }
                break;
            }
            case 2: {
                // The frame follows state[8] in reverse: 0 gives frame 1000 and 1025 gives frame
                // 0.
                this.swingFrame = 1000 - state[8] * 1000 / 1025;
                Session.golferModel.setFrame(0 + this.swingFrame);
                break;
            }
            case 3: {
                // The frame runs forward for state[6] units and then mirrors back: with state[6] =
                // 500, elapsed 600 gives 400 and model frame 1000 + 390 = 1390. Past twice
                // state[6] it turns negative and the phase returns to 0.
                this.swingFrame = GameWorld.gameTime - this.stateStartTick;
                if (this.swingFrame > state[6]) {
                    this.swingFrame = (state[6] << 1) - this.swingFrame;
                }
                if (this.swingFrame < 0) {
                    this.swingFrame = 0;
                    this.phase = 0;
                    Session.golferModel.setFrame(2200);
                    break;
                }
                this.swingFrame = 1000 + this.swingFrame * 1000 / 1025;
                Session.golferModel.setFrame(0 + this.swingFrame);
                break;
            }
            case 4: {
                // Plays up from the start frame set by setPhase and holds at 6600; the counter
                // keeps growing by 25 but is clamped before each use.
                this.swingFrame = Math.min(6600, this.swingFrame);
                Session.golferModel.setFrame(this.swingFrame);
                this.swingFrame += 25;
                break;
            }
            case 5: {
                // Same as phase 4, but plays from 6600 up to 12600.
                this.swingFrame = Math.min(12600, this.swingFrame);
                Session.golferModel.setFrame(this.swingFrame);
                this.swingFrame += 25;
                break;
            }
        }
    }
    
    public final void update(final int progress, final int keys) {
        final int[] state = GameWorld.getState();
        // The intro ends on any key in mask 0x4C0 or once gameTime passes 8000; the camera then
        // goes straight to -2 and the soft keys are reset.
        if (Session.cameraState == -4 && ((keys & 0x4C0) != 0x0 || GameWorld.gameTime > 8000)) {
            cycleCameraState(-2);
            Assets.resetSoftKeys();
            Assets.showSoftKey(9, 3);
        }
        Session.ballX = state[15] * 0.1171875f;
        Session.ballY = state[16] * 0.1171875f;
        // The ball height is decoded like heightAt and raised by 30.
        this.height = (state[17] >> 3) * 0.1171875f + 30.0f;
        // The camera is computed after the ball is decoded, so it follows this update's position.
        this.updateCamera();
        this.updateSwing(keys);
        int delta;
        // If progress went backwards, the counter resyncs and no step is taken.
        if ((delta = progress - this.lastProgress) < 0) {
            this.lastProgress = progress;
        }
        // The backlog is capped: a jump of 170 sets lastProgress to progress - 150, and the loop
        // then takes two steps and leaves 50 pending.
        if (delta > 150) {
            this.lastProgress = progress - 150;
        }
        // Advance the trail in fixed steps of 50.
        while (progress - this.lastProgress > 50) {
            this.trailRenderer.step();
            this.lastProgress += 50;
        }
        this.hidden = false;
    }
    
    private final void drawMarkers() {
        // For state[4] values 9, 10 and 15, only the pending 3D work is flushed and no markers are
        // drawn.
        if (GameWorld.state[4] != 9 && GameWorld.state[4] != 15 && GameWorld.state[4] != 10) {
            this.shadowNode.setIdentity();
            // The shadow sits 10 units above the ground under the ball, not at the ball's height.
            this.shadowNode.translate(Session.ballX, Session.ballY, heightAt(Session.ballX, Session.ballY) + 10.0f);
            // Map cells of types 2 to 5 tilt the shadow by 0.074 about the y or x axis, one
            // direction per type; other types leave it flat.
            switch (tileIndexAt(Session.ballX, Session.ballY)) {
                case 2: {
                    this.shadowNode.rotate(-0.074f, 0.0f, 1.0f, 0.0f);
                    break;
                }
                case 3: {
                    this.shadowNode.rotate(0.074f, 1.0f, 0.0f, 0.0f);
                    break;
                }
                case 4: {
                    this.shadowNode.rotate(-0.074f, 1.0f, 0.0f, 0.0f);
                    break;
                }
                case 5: {
                    this.shadowNode.rotate(0.074f, 0.0f, 1.0f, 0.0f);
                    break;
                }
            }
            this.shadowNode.draw();
            // Flushes the 3D models before the sprites are drawn.
            Renderer3D.flush();
            this.markerSprite.reset();
            this.markerSprite.setPosition(Session.ballX, Session.ballY, this.height);
            this.markerSprite.draw();
            switch (Session.sceneMode) {
                case 0:
                case 1: {
                    final int[][] checkpoints;
                    if ((checkpoints = this.world.checkpoints) != null) {
                        final int golfer = GameWorld.state[36];
                        // Only the first golferTable[golfer][0] checkpoints are considered, and those
                        // whose flag is 1 are skipped.
                        final int count = GameWorld.golferTable[golfer][0];
                        for (int i = 0; i < count; ++i) {
                            // Checkpoint positions are decoded like the ball: x and y times
                            // 120/1024, and height shifted right by 3, scaled and raised by 30.
                            final float x = checkpoints[i][0] * 0.1171875f;
                            final float y = checkpoints[i][1] * 0.1171875f;
                            final float z = (checkpoints[i][2] >> 3) * 0.1171875f + 30.0f;
                            if (checkpoints[i][3] != 1) {
                                this.pinSprite.reset();
                                this.pinSprite.setPosition(x, y, z);
                                this.pinSprite.draw();
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        else {
            Renderer3D.flush();
        }
    }
    
    public final void drawGolferPreview(final int frame, final int golfer, final Graphics graphics) {
        // The model is loaded again on every call; an unknown golfer id returns before anything is
        // drawn and leaves the model unchanged.
        switch (golfer) {
            case 1: {
                Session.golferModel = Renderer3D.loadModel(95, 0, true);
                break;
            }
            case 2: {
                Session.golferModel = Renderer3D.loadModel(89, 1, true);
                break;
            }
            default: {
                return;
            }
        }
        // Records the golfer so that loadScene step 0 does not reload the same model.
        this.loadedGolfer = golfer;
        // Loops through frames 6600 to 12599, the range phases 4 and 5 play.
        Session.golferModel.setFrame(frame % 6000 + 6600);
        Renderer3D.begin(graphics);
        final int screenHeight;
        // The scale fits the model to the space above the soft keys: a 320-pixel screen with
        // 20-pixel soft keys gives (192 - 20) / 160 = 1.075.
        final float scale = 1.0f * ((screenHeight = Assets.getScreenHeight()) * 9 / 15 - Assets.getSoftkeyHeight()) / (screenHeight >> 1);
        // The eye is lowered as the soft keys grow: 900 - 20 * 1800 / 320 = 788 with integer
        // division.
        Renderer3D.lookAt(0.0f, -1800.0f, 900 - Assets.getSoftkeyHeight() * 1800 / screenHeight, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        Session.golferModel.setIdentity();
        Session.golferModel.rotate(0.25f, 1.0f, 0.0f, 0.0f);
        Session.golferModel.scale(scale, scale, scale);
        Session.golferModel.draw();
        Renderer3D.end(graphics);
    }
    
    private final void drawGolfer() {
        switch (Session.sceneMode) {
            case 0:
            // In scene modes 0 and 1 the golfer stands at the ball, turned by the heading in
            // state[7] (1024 per turn, plus 0.75) and set 150 back and 50 aside; other modes draw
            // it with the transform it already has.
            case 1: {
                Session.golferModel.setIdentity();
                final float heading = GameWorld.getState()[7] / 1024.0f;
                Session.golferModel.translate(Session.ballX, Session.ballY, this.height);
                Session.golferModel.rotate(heading + 0.75f, 0.0f, 0.0f, 1.0f);
                Session.golferModel.translate(-150.0f, -50.0f, 0.0f);
                Session.golferModel.rotate(0.25f, 1.0f, 0.0f, 0.0f);
                Session.golferModel.rotate(0.25f, 0.0f, 1.0f, 0.0f);
                break;
            }
        }
        Session.golferModel.draw();
    }
    
    public final void paint(final Graphics graphics) {
        // Nothing is drawn between loadScene step 3 and the next update.
        if (this.hidden) {
            return;
        }
        try {
            Renderer3D.begin(graphics);
            this.drawGround(graphics);
            if (this.skyNode != null) {
                this.skyNode.draw();
                Renderer3D.flush();
            }
            // Objects are drawn from last to first; background ones come before the track, and the
            // rest after the track and the special barrier models.
            for (int i = this.objects.length - 1; i >= 0; --i) {
                if (this.objects[i] != null && this.objects[i].background) {
                    this.objects[i].draw();
                }
            }
            this.trackRenderer.draw(Renderer3D.getGraphics3D(), Renderer3D.getLayout(), Renderer3D.getAffineTrans(), (int)Session.eyeX, (int)Session.eyeY, (int)Session.eyeZ);
            this.updateSpecialNodes();
            for (int j = this.objects.length - 1; j >= 0; --j) {
                if (this.objects[j] != null && !this.objects[j].background) {
                    this.objects[j].draw();
                }
            }
            this.drawMarkers();
            this.drawGolfer();
            this.drawEffect();
            this.trailRenderer.draw();
            // Sparkles show only in phase 4, when state[23] is 1 and state[9] is above 1.
            if (this.phase == 4 && GameWorld.state[23] == 1 && GameWorld.state[9] > 1) {
                this.drawSparkles();
            }
            Renderer3D.end(graphics);
        }
        catch (Exception ex) {
            Renderer3D.end(graphics);
        }
    }
    
    public final void zoomIn() {
        // The chase distance changes only in camera state -2, but the blend changes in every
        // state.
        if (Session.cameraState == -2) {
            this.cameraDistance += 50.0f;
            this.cameraDistance = Math.min(this.cameraDistance, 1500.0f);
        }
        Session.blend += 0.02f;
        Session.blend = Math.min(Session.blend, 1.0f);
    }
    
    public final void zoomOut() {
        if (Session.cameraState == -2) {
            this.cameraDistance -= 50.0f;
            this.cameraDistance = Math.max(this.cameraDistance, 400.0f);
        }
        Session.blend -= 0.02f;
        Session.blend = Math.max(Session.blend, 0.4f);
    }
    
    /**
     * Picks the first route box, from index 1, that contains the ball on inclusive bounds. If
     * none does, currentSegment is unchanged. On segmentA, if the golfer model's origin lies inside
     * the escape triangle, segmentB is used instead.
     */
    private static void findCurrentSegment() {
        for (int i = 1; i < Session.routeData.length; ++i) {
            final byte[] segment;
            final float minX = 120.0f * (segment = Session.routeData[i])[1];
            final float maxX = 120.0f * segment[3];
            final float minY = 120.0f * segment[2];
            final float maxY = 120.0f * segment[4];
            if (Session.ballX >= minX && Session.ballX <= maxX && Session.ballY >= minY && Session.ballY <= maxY) {
                Session.currentSegment = i;
                break;
            }
        }
        if (Session.currentSegment == Session.segmentA) {
            Session.scratchVector[0] = 0.0f;
            Session.scratchVector[1] = 0.0f;
            Session.scratchVector[2] = 0.0f;
            Session.scratchVector[3] = 1.0f;
            Session.golferModel.transform(Session.scratchVector);
            if (Session.escapeRoute != null && TrackRenderer.inTriangle(Session.scratchVector[0], Session.scratchVector[1], Session.escapeRoute)) {
                Session.currentSegment = Session.segmentB;
            }
        }
        setSegmentBounds(Session.currentSegment);
    }
    
    private static void setSegmentBounds(final int index) {
        // Sets the eye, not the box: x and y come from indices 0 and 5 in cells of 120, and the
        // height byte is read unsigned and shifted right by 3. For example, eye cell (4, 7) with
        // byte 80 gives (480, 840, 1200).
        Session.eyeX = 120.0f * Session.routeData[index][0];
        Session.eyeY = 120.0f * Session.routeData[index][5];
        int rawHeight;
        if ((rawHeight = Session.routeData[index][6]) < 0) {
            rawHeight = 256 + rawHeight;
        }
        Session.eyeZ = 120.0f * (rawHeight >> 3);
    }
    
    private static final float lerp(final float from, final float to, final float t) {
        // t = 0 returns from and t = 1 returns to; for 0.5 the result is the midpoint.
        return from * (1.0f - t) + to * t;
    }
    
    private final void updateCamera() {
        switch (Session.cameraState) {
            case -5: {
                // A high view over the ball: the eye is offset 500 in x and y, and its height is
                // twice segmentLength times blend above a look height of 200.
                this.lookX = Session.ballX;
                this.lookY = Session.ballY;
                this.lookZ = 200.0f;
                final float blend = Session.blend;
                Session.eyeX = this.lookX + 500.0f;
                Session.eyeY = this.lookY + 500.0f;
                Session.eyeZ = this.lookZ + this.segmentLength * 2.0f * blend;
                break;
            }
            case -4: {
                // Progress runs from -1 at gameTime 0 to 1 at gameTime 8000. The ease gives 0 at
                // -1, 0.5 at 0 and 1 at 1, with zero slope at both ends.
                final float progress = Math.min(1.0f, Math.max(-1.0f, (float)(GameWorld.gameTime - 4000) / 4000));
                final float ease = (progress - progress * progress * progress / 3.0f + 0.6666667f) * 0.75f;
                final float heading;
                final float cos = (float)Math.cos(heading = GameWorld.getState()[7] * 6.2831855f / 1024.0f);
                final float sin = (float)Math.sin(heading);
                final float chaseEyeX = Session.ballX - cos * this.cameraDistance;
                final float chaseEyeY = Session.ballY - sin * this.cameraDistance;
                // Eye height grows with the square of the distance: 400 gives 491, 1000 gives 995,
                // and 1500 gives 1745 above the ball.
                final float chaseEyeZ = this.height + 0.0006f * this.cameraDistance * this.cameraDistance + 395.0f;
                final float chaseLookX = Session.ballX;
                final float chaseLookY = Session.ballY;
                final float chaseLookZ = this.height + 275.0f;
                // The start view looks at the centre of route box 0, found by shifting the cell
                // sum right by 1 before scaling, from route 0's eye point raised by segmentLength.
                final float startLookX = 120.0f * (Session.routeData[0][1] + Session.routeData[0][3] >> 1);
                final float startLookY = 120.0f * (Session.routeData[0][2] + Session.routeData[0][4] >> 1);
                final float startLookZ = 200.0f;
                final float startEyeX = 120.0f * Session.routeData[0][0];
                final float startEyeY = 120.0f * Session.routeData[0][5];
                final float startEyeZ = startLookZ + this.segmentLength;
                // Eye and look point move from the start view to the chase view as the ease goes
                // from 0 to 1.
                Session.eyeX = lerp(startEyeX, chaseEyeX, ease);
                Session.eyeY = lerp(startEyeY, chaseEyeY, ease);
                Session.eyeZ = lerp(startEyeZ, chaseEyeZ, ease);
                this.lookX = lerp(startLookX, chaseLookX, ease);
                this.lookY = lerp(startLookY, chaseLookY, ease);
                this.lookZ = lerp(startLookZ, chaseLookZ, ease);
                break;
            }
            case -3: {
                break;
            }
            case -2: {
                switch (Session.sceneMode) {
                    case 0:
                    case 1: {
                        final float heading;
                        // The chase eye sits cameraDistance behind the ball along the heading in
                        // state[7], which is 1024 per full turn.
                        final float cos = (float)Math.cos(heading = GameWorld.getState()[7] * 6.2831855f / 1024.0f);
                        final float sin = (float)Math.sin(heading);
                        Session.eyeX = Session.ballX - cos * this.cameraDistance;
                        Session.eyeY = Session.ballY - sin * this.cameraDistance;
                        Session.eyeZ = this.height + 0.0006f * this.cameraDistance * this.cameraDistance + 395.0f;
                        this.lookX = Session.ballX;
                        this.lookY = Session.ballY;
                        this.lookZ = this.height + 275.0f;
                        break;
                    }
                    case 2:
                    case 3: {
                        // Scene modes 2 and 3 turn the view toward the ball without moving the
                        // eye.
                        this.lookX = Session.ballX;
                        this.lookY = Session.ballY;
                        this.lookZ = this.height + 275.0f;
                        break;
                    }
                    case 4: {
                        // Mode 4 switches itself to mode 5 after 800 gameTime units; setSceneMode
                        // also picks the ball's route box then.
                        if (GameWorld.gameTime > this.stateStartTick + 800) {
                            setSceneMode(5);
                        }
                        this.lookX = Session.ballX;
                        this.lookY = Session.ballY;
                        this.lookZ = this.height + 275.0f;
                        break;
                    }
                    case 5: {
                        // The segment is searched again only when the ball leaves the current
                        // box; the bounds are inclusive, as in findCurrentSegment.
                        if (Session.ballX < 120.0f * Session.routeData[Session.currentSegment][1] || Session.ballX > 120.0f * Session.routeData[Session.currentSegment][3] || Session.ballY < 120.0f * Session.routeData[Session.currentSegment][2] || Session.ballY > 120.0f * Session.routeData[Session.currentSegment][4]) {
                            findCurrentSegment();
                        }
                        // The look point closes 5% of its gap to the ball on each update; its
                        // target height is 200 above the ball.
                        this.lookX += (Session.ballX - this.lookX) * 0.05f;
                        this.lookY += (Session.ballY - this.lookY) * 0.05f;
                        this.lookZ += (this.height + 200.0f - this.lookZ) * 0.05f;
                        break;
                    }
                    case 10: {
                        // The golfer model's origin is taken as the centre of the view, 800 units
                        // above it.
                        Session.scratchVector[0] = 0.0f;
                        Session.scratchVector[1] = 0.0f;
                        Session.scratchVector[2] = 0.0f;
                        Session.scratchVector[3] = 1.0f;
                        Session.golferModel.transform(Session.scratchVector);
                        this.lookX = Session.scratchVector[0];
                        this.lookY = Session.scratchVector[1];
                        this.lookZ = Session.scratchVector[2] + 800.0f;
                        // At swing frame 6600 or more the camera keeps orbiting by 0.01 per update.
                        // Otherwise it lines up behind the heading (state[7] is 1024 per full
                        // turn, plus a quarter turn).
                        this.spinAngle = ((swingFrame >= 6600) ? (this.spinAngle + 0.01f) : ((GameWorld.getState()[7] / 1024.0f + 0.75f) * 2.0f * 3.1415927f));
                        // The eye circles 1000 units out from the look point at a fixed height of
                        // 1000.
                        Session.scratchVector[0] = 1000.0f * (float)Math.cos(this.spinAngle);
                        Session.scratchVector[1] = 1000.0f * (float)Math.sin(this.spinAngle);
                        Session.scratchVector[2] = 1000.0f;
                        Session.scratchVector[3] = 1.0f;
                        Session.eyeX = Session.scratchVector[0] + this.lookX;
                        Session.eyeY = Session.scratchVector[1] + this.lookY;
                        Session.eyeZ = Session.scratchVector[2];
                        break;
                    }
                }
                break;
            }
            case 0: {
                this.lookX = 120.0f * (Session.routeData[0][1] + Session.routeData[0][3] >> 1);
                this.lookY = 120.0f * (Session.routeData[0][2] + Session.routeData[0][4] >> 1);
                this.lookZ = 200.0f;
                final float blend = Session.blend;
                // Slow orbit around the start area.
                final double orbitAngle = 6.28318f * (GameWorld.gameTime >> 1 & 0x1FFF) / 8192.0f;
                Session.eyeX = this.lookX + blend * this.segmentRadius * (float)Math.cos(orbitAngle);
                Session.eyeY = this.lookY + blend * this.segmentRadius * (float)Math.sin(orbitAngle);
                // The eye circles the start box centre at blend times segmentRadius, segmentLength
                // above the look point.
                Session.eyeZ = this.lookZ + this.segmentLength;
                break;
            }
            default: {
                // Camera states of 1 or more are used as a route index: the eye is fixed at that
                // entry, and the look point eases toward the ball.
                setSegmentBounds(Session.cameraState);
                this.lookX += (Session.ballX - this.lookX) * 0.05f;
                this.lookY += (Session.ballY - this.lookY) * 0.05f;
                this.lookZ += (this.height + 200.0f - this.lookZ) * 0.05f;
                break;
            }
        }
        // No new view is set when the eye is almost straight above the look point in x and y,
        // since the direction would nearly match the z up vector.
        final float dirX = this.lookX - Session.eyeX;
        final float dirY = this.lookY - Session.eyeY;
        final float dirZ = this.lookZ - Session.eyeZ;
        if (Math.abs(dirX) < 0.1f && Math.abs(dirY) < 0.1f) {
            return;
        }
        Renderer3D.lookAt(Session.eyeX, Session.eyeY, Session.eyeZ, dirX, dirY, dirZ, 0.0f, 0.0f, 1.0f);
    }
    
    private static void initSparkles() {
        Session.sparkleVertices = new int[225];
        Session.sparkleRenderColors = new int[25];
        Session.sparkleOffsets = new int[36][2];
        // Offsets on a circle of radius 20, in steps of 10 degrees.
        for (int i = 0; i < 36; ++i) {
            final double angle;
            // Step 0.17453... is 10 degrees in radians, so the 36 entries close the circle. x
            // takes the sine and the second entry the cosine.
            final double sin = Math.sin(angle = i * 0.17453292519943295);
            final double cos = Math.cos(angle);
            Session.sparkleOffsets[i][0] = (int)(sin * 20.0);
            Session.sparkleOffsets[i][1] = (int)(cos * 20.0);
        }
        // Each slot is either given a fall speed of 90..149 and a start time near now, or marked
        // idle with -1 and a later start time; drawSparkles fills an idle slot once its time is
        // reached.
        Session.sparkleSlots = new int[25][5];
        Session.sparkleAngles = new float[25];
        for (int j = 0; j < 25; ++j) {
            if (MathUtil.random() % 2 > 1) {
                Session.sparkleSlots[j][0] = 90 + Math.abs(MathUtil.random() % 60);
                Session.sparkleSlots[j][1] = (int)System.currentTimeMillis() - MathUtil.random() % 300;
                Session.sparkleSlots[j][2] = MathUtil.random() % 400;
                Session.sparkleSlots[j][3] = MathUtil.random() % 400;
                Session.sparkleAngles[j] = MathUtil.random() % 360 / 360.0f;
            }
            else {
                Session.sparkleSlots[j][0] = -1;
                Session.sparkleSlots[j][1] = (int)System.currentTimeMillis() + 400 + (MathUtil.random() % 4400 - 400);
            }
        }
    }
    
    private void drawSparkles() {
        final float[] matrix = new float[16];
        Session.golferModel.getMatrix(matrix);
        // Elements 3, 7 and 11 of the matrix are taken as the golfer model's position.
        final float originX = matrix[3];
        final float originY = matrix[7];
        final float originZ = matrix[11];
        for (int i = 0; i < 25; ++i) {
            int now;
            // A slot whose start time has not arrived is left out of the update; its vertices stay
            // as they were.
            if ((now = (int)System.currentTimeMillis()) >= Session.sparkleSlots[i][1]) {
                // An idle slot gets a fresh speed, offsets and swirl rate when its time comes.
                if (Session.sparkleSlots[i][0] == -1) {
                    Session.sparkleSlots[i][0] = 90 + Math.abs(MathUtil.random() % 60);
                    Session.sparkleSlots[i][2] = MathUtil.random() % 400;
                    Session.sparkleSlots[i][3] = MathUtil.random() % 400;
                    Session.sparkleAngles[i] = MathUtil.random() % 360 / 360.0f;
                }
                // One tick is 35 ms. The sparkle swirls on a circle of radius 20 and falls
                // speed/10 units per tick: speed 100 after 3500 ms gives tick 100 and a fall of
                // 1000.
                final int tick = (now - Session.sparkleSlots[i][1]) / 35;
                final float swirlX = (float)(20.0 * Math.cos(tick * Session.sparkleAngles[i]));
                final float swirlY = (float)(20.0 * Math.sin(tick * Session.sparkleAngles[i]));
                final float fall = tick * Session.sparkleSlots[i][0] / 10;
                int color;
                // On one tick in ten, counting from an offset set by the speed, the sparkle is
                // white; otherwise it takes one of five colours by slot.
                if ((tick + Session.sparkleSlots[i][0]) % 10 == 0) {
                    color = 16777215;
                }
                else {
                    color = Session.sparkleColors[i % 5];
                }
                Session.sparkleRenderColors[i] = color;
                // The points 0, 12 and 24 entries apart on the circle are 120 degrees apart, so
                // each sparkle is an equilateral triangle, turned by a random step of 0..11; the
                // largest index used is 35.
                final int rotation = Math.abs(MathUtil.random() % 12);
                final int x = (int)(originX + swirlX + Session.sparkleSlots[i][2]);
                final int y = (int)(originY + swirlY + Session.sparkleSlots[i][3]);
                // Sparkles start 1000 units above the golfer's origin and sink as they fall.
                final int z = (int)(originZ + 1000.0f - fall);
                // Three vertices per sparkle triangle.
                Session.sparkleVertices[i * 9] = x + Session.sparkleOffsets[rotation][0];
                Session.sparkleVertices[i * 9 + 1] = y;
                Session.sparkleVertices[i * 9 + 2] = z + Session.sparkleOffsets[rotation][1];
                Session.sparkleVertices[i * 9 + 3] = x + Session.sparkleOffsets[rotation + 12][0];
                Session.sparkleVertices[i * 9 + 4] = y;
                Session.sparkleVertices[i * 9 + 5] = z + Session.sparkleOffsets[rotation + 12][1];
                Session.sparkleVertices[i * 9 + 6] = x + Session.sparkleOffsets[rotation + 24][0];
                Session.sparkleVertices[i * 9 + 7] = y;
                Session.sparkleVertices[i * 9 + 8] = z + Session.sparkleOffsets[rotation + 24][1];
                // After 6000 ms, or once the fall passes the ball height plus 1000, the slot goes
                // idle; its vertices move to -2000 and it is given a new start time.
                if (now - Session.sparkleSlots[i][1] >= 6000 || this.height + 1000.0f - fall < 0.0f) {
                    Session.sparkleSlots[i][1] = now + 400 + MathUtil.random() % 4000;
                    Session.sparkleSlots[i][0] = -1;
                    for (int j = 0; j < 9; ++j) {
                        Session.sparkleVertices[i * 9 + j] = -2000;
                    }
                }
            }
        }
        final Effect3D effect = new Effect3D();
        Renderer3D.getLayout().setAffineTrans(Renderer3D.getAffineTrans());
        // All 25 triangles are sent in one call, with the per-sparkle colours and the current
        // layout and transform.
        Renderer3D.getGraphics3D().renderPrimitives(Renderer3D.getTexture(0), 0, 0, Renderer3D.getLayout(), effect, 50333696, 25, Session.sparkleVertices, new int[0], new int[0], Session.sparkleRenderColors);
    }
    
    private void updateSpecialNodes() {
        if (this.specialNodes == null) {
            return;
        }
        // Stops at the first empty node. A node is drawn only while its barrier flag at index 5 in
        // GameWorld.barriers is still 2.
        for (int i = 0; i < this.specialNodes.length; ++i) {
            if (this.specialNodes[i] == null) {
                break;
            }
            if (GameWorld.barriers[this.specialIndices[i]][5] == 2) {
                this.specialNodes[i].render();
            }
        }
    }
    
    private byte[][] extractSpecials(final byte[][] barriers) {
        int count = 0;
        // First pass counts the flagged barriers so both output arrays can be sized exactly.
        for (int i = 0; i < barriers.length; ++i) {
            if (barriers[i][5] == 2) {
                ++count;
            }
        }
        // With nothing flagged, the input array itself is returned and the special arrays are
        // null.
        if (count == 0) {
            this.specialIndices = null;
            this.specialNodes = null;
            return barriers;
        }
        this.specialIndices = new int[count];
        this.specialNodes = new Node3D[count];
        // Unflagged barriers are copied, six bytes each, into a new array in their original order;
        // this is what the track is built from.
        final byte[][] remaining = new byte[barriers.length - count][6];
        int specialCount = 0;
        int kept = 0;
        for (int j = 0; j < barriers.length; ++j) {
            if (barriers[j][5] == 2) {
                final byte[] barrier = barriers[j];
                final byte x1 = barrier[1];
                final byte y1 = barrier[2];
                final byte x2 = barrier[3];
                final byte y2 = barrier[4];
                final int dx = x2 - x1;
                final int dy = y2 - y1;
                final float length = (float)Math.sqrt(dx * dx + dy * dy);
                // End points are in half-cells, so the midpoint in world units is (x1 + x2) / 2 *
                // 60: ends at 0 and 4 give 120.
                final float centerX = (x1 + x2) * 120.0f * 0.25f;
                final float centerY = (y1 + y2) * 120.0f * 0.25f;
                final float groundZ = heightAt(centerX, centerY);
                // The model is stretched along its y axis to the barrier length divided by 100: a
                // length of 4 half-cells is 240 units, giving a stretch of 2.4.
                final float stretch = 60.0f * length / 100.0f;
                final float angle = MathUtil.angle(-dx / length, dy / length);
                final Node3D node;
                (node = Renderer3D.loadModel(417, 2, true).copy()).setIdentity();
                node.translate(centerX, centerY, groundZ);
                node.rotate(angle, 0.0f, 0.0f, 1.0f);
                node.scale(1.0f, stretch, 1.0f);
                this.specialNodes[specialCount] = node;
                // Keeps the barrier's index in the input array, so updateSpecialNodes can check
                // that barrier's flag.
                this.specialIndices[specialCount] = j;
                ++specialCount;
            }
            else {
                for (int k = 0; k < 6; ++k) {
                    remaining[kept][k] = barriers[j][k];
                }
                ++kept;
            }
        }
        return remaining;
    }
    
    static {
        sparkleColors = new int[] { 15536982, 16732585, 4102935, 4080253, 16752935 };
    }
}
