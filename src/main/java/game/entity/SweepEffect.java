/*
 * Timed sweep effect that charges while a target is engaged, draws a fading arc wedge whose fill
 * follows the charge, and attacks once the charge reaches durationTicks. reset builds a single
 * shared ArcMesh and its vertex buffers the first time any instance resets, then points this
 * instance's renderState at it. onHit advances the charge and controls endTick, and onTick uses
 * endTick to decide whether the wedge is drawn.
 */
package game.entity;

import app.render.ArcMesh;
import app.render.FadeSprite;
import app.render.Sprite;
import mojo.ByteReader;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.PoolNode;
import mojo.SpriteQuad;

public final class SweepEffect extends Unit2 {

    /**
     * Pool source used by requireChild to obtain further instances.
     */
    public static final SweepEffect prototype = new SweepEffect();

    public final FadeSprite renderState = new FadeSprite();
    public short durationTicks;
    public int phase3;
    public int elapsed;
    public int endTick;
    public static ArcMesh meshCache;

    @Override
    public final void onHit(PlayerShip target, float dt) {
        // Does nothing until pathLength ticks have passed since tickSince.
        if ( GameWorld.currentTick - this.tickSince < this.pathLength ) {
            return;
        }
        this.elapsed = (int)( GameWorld.scrollTick * target.speedMult * dt + this.elapsed );
        // While charging, endTick holds the largest int so that onTick keeps drawing the wedge.
        // Reaching the duration sets it to -1, which hides the wedge, and then attacks.
        this.endTick = 0x7fffffff;
        if ( this.elapsed >= this.durationTicks ) {
            this.endTick = -1;
            attack( target );
        }
    }

    @Override
    public final void append(PoolNode other) {
        SweepEffect g = (SweepEffect)other;
        // Copies only the configured duration and color before the base class appends its own
        // state.
        durationTicks = g.durationTicks;
        phase3 = g.phase3;
        super.append(g);
    }

    @Override
    public final PoolNode requireChild() {
        return PoolNode.obtainFrom(prototype, this);
    }

    @Override
    public final PoolNode newInstance() {
        return new SweepEffect();
    }

    @Override
    public final void readFrom(ByteReader reader) {
        super.readFrom( reader );
        int duration = reader.readShort();
        // Converts 30-per-second units into ticks at 24 each: 5 gives 120.
        this.durationTicks = (short)( duration * 720 / 30 );
        this.phase3 = reader.readInt();
    }

    @Override
    public final void reset() {
        super.reset();
        this.elapsed = 0;
        // The wedge stays hidden until onHit starts a charge.
        this.endTick = -1;

        // The mesh is static and shared by every instance, so the geometry is built only on the
        // first reset.
        if ( SweepEffect.meshCache == null ) {
            ArcMesh mesh = new ArcMesh();
            SweepEffect.meshCache = mesh;

            mesh.quad = SpriteQuad.getPooled( 2 );
            mesh.texture = mesh.quad.region;
            mesh.texWidth = mesh.texture.widthPx;
            mesh.texHeight = mesh.texture.heightPx;
            mesh.radius = mesh.quad.width / 2;
            mesh.centerX = mesh.quad.offsetX + mesh.radius;
            mesh.centerY = mesh.quad.offsetY + mesh.radius;

            // Generate wedge vertices for all possible azimuth fractions (lazy init)
            if ( ArcMesh.wedgeBuffer == null ) {
                GeometryData geomData = new GeometryData();
                geomData.allocate( 27, 0 );
                geomData.addFan( 27 );
                ArcMesh.fanBuffer = GlRenderer.createBuffer( 27, 0, false );
                ArcMesh.fanBuffer.uploadRegion( geomData, 0, 0, 27 );
                geomData.release();
                
                // 100 entries, one per percent of a full turn.
                ArcMesh.segmentTable = new int[100];
                
                // Each entry packs the wedge's vertex count (high 16 bits) and its first vertex index
                int totalVerts = 0;
                for ( int i = 0; i < 100; i++ ) {
                    // Maps the percent onto a 65536-unit circle; 0x2000 is one eighth of it. The
                    // vertex count is a centre, a start point, (eighth+1)/2 corner points and one
                    // edge point. For i = 30, the angle is 19660 and the eighth is 2, giving 2 + 1
                    // + 1 = 4 vertices.
                    int angle = 65536 * i / 100;
                    int wedgeVerts = 2 + ((8192 * (angle / 0x2000) / 8192) + 1) / 2 + 1;
                    ArcMesh.segmentTable[i] = wedgeVerts << 16 | totalVerts;
                    totalVerts += wedgeVerts;
                }

                geomData = new GeometryData();
                geomData.allocate( totalVerts, 8338 );

                int vi = 0;
                for ( int si = 0; si < 100; si++ ) {
                    int angle = 65536 * si / 100;
                    int quadrant = angle / 0x2000;
                    int within = angle % 0x2000;
                    // Odd eighths are mirrored, so the tangent angle never exceeds an eighth of a
                    // turn and the tangent stays between 0 and 1.
                    if ( (quadrant & 1) != 0 ) {
                        within = 0x2000 - within;
                    }
                    float dirY = (float)Math.tan( 6.2831855f * within / 65536.0f );
                    mesh.addVertex( geomData, vi++, 0.0f, 0.0f );
                    mesh.addVertex( geomData, vi++, 0.0f, -1.0f );
                    // Uses the same count as the table above, so each wedge's vertices start
                    // exactly at its packed first index.
                    int corners = (quadrant + 1) / 2;
                    for ( int j = 0; j < corners; j++ ) {
                        mesh.addVertex( geomData, vi++,
                            ArcMesh.cornerOffsets[(j * 2) + 0],
                            ArcMesh.cornerOffsets[(j * 2) + 1] );
                    }

                    mesh.addVertex( geomData, vi++,
                        dirY * ArcMesh.edgeOffsets[quadrant * 4 + 1] + ArcMesh.edgeOffsets[quadrant * 4 + 0],
                        dirY * ArcMesh.edgeOffsets[quadrant * 4 + 3] + ArcMesh.edgeOffsets[quadrant * 4 + 2] );
                }

                ArcMesh.wedgeBuffer = GlRenderer.createBuffer( totalVerts, 8338, false );
                ArcMesh.wedgeBuffer.uploadRegion( geomData, 0, 0, totalVerts );
                geomData.release();
            }
        }

        ArcMesh shared = SweepEffect.meshCache;
        FadeSprite rs = this.renderState;
        // Each instance draws the shared mesh, taking its colour from phase3 and a starting alpha
        // of 0.
        rs.sprite = shared;
        rs.layer = (byte)0x5;
        rs.color = this.phase3;
        rs.alpha = (byte)0;
    }

    @Override
    public final void onTick() {
        Sprite rs = this.sprite;
        GameWorld2.addDrawable( this.sprite );
        if (GameWorld.currentTick < endTick) {
            // The fade is the fraction of the charge done, capped at 1: elapsed 60 of 120 gives
            // 0.5. The wedge copies the sprite's rotation and the unit's position.
            float fadeAlpha = Math.min((float)this.elapsed / this.durationTicks, 1.0f);
            FadeSprite fs = this.renderState;
            fs.fadeAmount = fadeAlpha;
            fs.cos = rs.cos;
            fs.sin = rs.sin;
            fs.x = this.positionX;
            fs.y = this.positionY;
            GameWorld2.addDrawable( fs );
        }
    }
}
