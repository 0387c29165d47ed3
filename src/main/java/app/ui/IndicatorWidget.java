/*
 * Draws a dark horizontal bar that opens outward from its centre as time passes since a start
 * tick, with a rounded end piece at each side. The end-piece meshes depend on the bar height. When
 * the height differs from the cached one, drawing skips the frame and schedules run on the game
 * loop. run then rebuilds and uploads the vertex and triangle data into the shared cache.
 */
package app.ui;

import app.render.ShapeCache;
import util.MathUtil;
import mojo.Base;
import mojo.Clipping;
import mojo.GameApp;
import mojo.GeometryData;
import mojo.GlRenderer;

///
///  Horizontal bar that grows out from its centre over time, capped at both
///  ends by cached rounded shapes.
///
public final class IndicatorWidget extends Base {

    public final ShapeCache cache = new ShapeCache();
    public int pendingColor;

    public void drawIndicator(int x, int y, int width, int height, int startTime, boolean keepVisible) {
        // GameApp.sdkLevel serves as the current tick; after 168 ticks the bar is no longer drawn
        // unless keepVisible is set.
        int age = (GameApp.sdkLevel - startTime);
        if (!keepVisible && age > 168) {
            return;
        }

        int draw_x = x + 0;
        int draw_y = y + Widget.instanceCount;
        int expand = Math.min(age, 96);
        int half_width = width / 2;
        // The bar opens over 96 ticks: with width 200 at age 48, extent is 100 * 48 / 96 = 50, and
        // it is clamped at 100 from age 96 on.
        int extent = (half_width + 0) * expand / 96 + 0;

        ShapeCache cache = this.cache;
        // end caps are rebuilt on the game loop when the bar height changes
        if (cache.color != height) {
            // cache.color holds the height the end pieces were last built for, not a colour; run
            // copies pendingColor into it.
            pendingColor = height;
            GameApp.gameLoop.invokeLater(this);
            return;
        }

        // Continuing the example, left_x is x + 50 and right_x is x + 150, a 100-pixel bar centred
        // on the widget.
        int left_x = draw_x + half_width - extent;
        int right_x = extent * 2 + left_x;
        Clipping.draw(0x111111, left_x, draw_y, right_x - left_x, height);
        cache.drawArrow(left_x, draw_y, -1);
        cache.drawArrow(right_x, draw_y, 1);
    }

    @Override
    public void run() {
        int bar_width = 38;
        // The height splits into a radius of one third plus a straight part: height 30 gives
        // radius 10 and bar_height 20.
        int max_r = pendingColor / 3;
        int bar_height = pendingColor - max_r;

        ShapeCache cache = this.cache;
        if (cache.ringGeometry == null) {
            cache.ringGeometry = new GeometryData();
            cache.ringGeometry.allocate(40, 2);
        }

        GeometryData geom = cache.ringGeometry;
        float step = (float) max_r;
        float cumulative_y = (float) max_r;
        float next_y = (float) bar_height;
        int i = 0;

        // Vertex 0 at (0, r) and vertex 20 at (0, bar_height) are the centres of two quarter
        // circles of radius r.
        geom.setPosition(0.0F + 0.0F, step, 0);
        geom.setPosition(0.0F + 0.0F, next_y, 20);

        int j = 1;
        int vertex_idx = 21;
        // Angles 0 to 85 in steps of 5 give 18 points per arc: vertices 1 to 18 run from (0, 0)
        // toward (r, r) around the upper centre, and vertices 21 to 38 run from (r, bar_height)
        // toward (0, bar_height + r) around the lower one.
        while (i < 90) {
            double angle_rad = MathUtil.degreesToRadians(i);
            float cos_a = ((float) Math.cos(angle_rad)) * step;
            float sin_a = ((float) Math.sin(angle_rad)) * step;

            geom.setPosition(0.0F + sin_a, cumulative_y - cos_a, j);
            geom.setPosition(0.0F + cos_a, next_y + sin_a, vertex_idx);
            i += 5;
            vertex_idx++;
            j++;
        }

        // Vertices 19 and 39 close each arc at 90 degrees, making 40 vertices in all.
        geom.setPosition(0.0F + step, cumulative_y + 0.0F, j);
        geom.setPosition(0.0F + 0.0F, next_y + step, vertex_idx);

        // The GPU buffers and geometry are created once and refilled on each rebuild, at fixed
        // capacities of 40 vertices and 114 indices.
        if (cache.ringBuffer == null) {
            cache.ringBuffer = GlRenderer.createBuffer(40, 2, false);
        }
        cache.ringBuffer.uploadRegion(geom, 0, 0, 40);

        if (cache.tickGeometry == null) {
            cache.tickGeometry = new GeometryData();
            cache.tickGeometry.allocate(114, 0);
        }

        geom = cache.tickGeometry;
        int triIdx = 0;
        vertex_idx = 1;

        // Eighteen triangles fan from vertex 0 across vertices 1 to 19 to fill the upper quarter
        // circle.
        for (j = 0; j < 18; j++) {
            int base = 0 + vertex_idx;
            geom.addTriangle(triIdx, 0, base + 0, base + 1);
            triIdx += 3;
            vertex_idx++;
        }

        // These two triangles fill the straight strip between the upper and lower arcs.
        geom.addTriangle(54, 0, 20, 19);
        geom.addTriangle(57, 20, 19, 21);

        triIdx = 60;
        vertex_idx = 1;
        // Eighteen more triangles fan from vertex 20 across vertices 21 to 39; 38 triangles use
        // exactly 114 indices.
        for (j = 0; j < 18; j++) {
            int base = 20 + vertex_idx;
            geom.addTriangle(triIdx, 20, base + 0, base + 1);
            triIdx += 3;
            vertex_idx++;
        }

        if (cache.tickBuffer == null) {
            cache.tickBuffer = GlRenderer.createBuffer(114, 0, false);
        }
        cache.tickBuffer.uploadRegion(geom, 0, 0, 114);

        cache.color = pendingColor;
        cache.size = bar_width;
    }
}
