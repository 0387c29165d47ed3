/*
 * Flat polygons and polylines with overlap tests. Each verbs entry packs a vertex count in its top
 * 8 bits and an offset into points in its low 24 bits. At that offset a bounding box (minX, minY,
 * maxX, maxY) comes before the count's x,y pairs. setRect and setOrientedRect write one-verb
 * shapes in this layout, and the static tests read it back. intersects also leaves contact records
 * for the first colliding verb pair in a PathBuffer.
 */
package math;

import androidx.activity.f_2;
import mojo.Base;
import util.MathUtil;

public final class Path extends Base {

    public int[] verbs;
    public float[] points;
    public int verbCount;

    /**
     * Even-odd test over sc vertices starting at offset, counting edges that straddle py and cross
     * to the right of px. Fewer than three vertices return false, and the ring is closed only if
     * its last vertex repeats the first.
     */
    public static boolean hasOddCrossings(float[] pts, int offset, int sc, float px, float py) {
        if (sc <= 2) return false;
        int crossings = 0;
        int idx = offset;
        float x1 = pts[idx++], y1 = pts[idx++];
        for (int i = 1; i < sc; i++) {
            float x2 = pts[idx++], y2 = pts[idx++];
            // The half-open straddle counts a shared vertex once and skips horizontal edges, so y2
            // - y1 is never zero here.
            if (((y1 <= py) & (y2 > py)) | ((y1 > py) & (y2 <= py))) {
                if (px < f_2.a(x2, x1, (py - y1) / (y2 - y1), x1)) crossings++;
            } x1 = x2; y1 = y2;
        }
        return (crossings & 0x01) != 0;
    }

    /**
     * For each verb pair with overlapping boxes, clears buffer and adds a type 1 record for each
     * crossing of a p1 edge with a p2 edge. If there are no crossings, it adds one type 3 record
     * when one shape lies inside the other. It returns true at the first colliding pair.
     */
    public static boolean intersects(Path p1, Path p2, PathBuffer buffer) {
        int pc1 = p1.verbCount, pc2 = p2.verbCount;
        if ((pc1 == 0) | (pc2 == 0)) return false;

        int[] v1 = p1.verbs, v2 = p2.verbs;
        float[] pts1 = p1.points, pts2 = p2.points;

        for (int i = 0; i < pc1; i++) {
            for (int j = 0; j < pc2; j++) {
                int verb1 = v1[i], verb2 = v2[j];
                // E.g. 5 << 24 gives sc 5 and ptr 0, so the box is at points[0..3] and the
                // vertices start at points[4].
                int sc1 = (verb1 >> 24) & 0xFF, ptr1 = verb1 & 0x00FFFFFF;
                int sc2 = (verb2 >> 24) & 0xFF, ptr2 = verb2 & 0x00FFFFFF;

                int idx1 = ptr1;
                float mx1_1 = pts1[idx1++], my1_1 = pts1[idx1++], mx2_1 = pts1[idx1++], my2_1 = pts1[idx1++];
                int idx2 = ptr2;
                float mx1_2 = pts2[idx2++], my1_2 = pts2[idx2++], mx2_2 = pts2[idx2++], my2_2 = pts2[idx2++];

                if (!boundsOverlap(mx1_1, my1_1, mx2_1, my2_1, mx1_2, my1_2, mx2_2, my2_2)) continue;

                // Each record is six floats: slot 0 holds the header from addCommand, 1-2 the
                // point, 3-4 a unit normal and 5 its offset. Slots 1-5 are written first because
                // addCommand writes slot 0 of the current record and then advances size.
                float[] data = buffer.data;
                buffer.size = 0;
                boolean collision = false;
                int ix = idx1++, iy = idx1++;
                float curX = pts1[ix], curY = pts1[iy];

                // Edges of the first path against the edges of the second
                for (int s1 = 1; s1 < sc1; s1++) {
                    int cx = idx1++, cy = idx1++;
                    float nextX = pts1[cx], nextY = pts1[cy];

                    // The p1 edge must cross p2's box before p2's edges are tried.
                    if (lineIntersectsQuad(mx1_2, my1_2, mx2_2, my2_2, curX, curY, nextX, nextY)) {
                        int ti = idx2;
                        float pTX = pts2[ti++], pTY = pts2[ti++];
                        for (int s2 = 1; s2 < sc2; s2++) {
                            float tx = pts2[ti++], ty = pts2[ti++];
                            // t runs from 0 at cur to 1 at next; e.g. (0,0)-(2,0) against
                            // (1,-1)-(1,1) gives 0.5 and the point (1,0).
                            float t = segmentIntersectionT(curX, curY, nextX, nextY, pTX, pTY, tx, ty);

                            if (t < Float.MAX_VALUE) {
                                collision = true;

                                // Intersection point
                                int iPtr = buffer.size * 6;
                                data[iPtr + 1] = (nextX - curX) * t + curX;
                                data[iPtr + 2] = t * (nextY - curY) + curY;

                                // Edge of the first path
                                int segIdx = ptr1 + 4 + ((s1 - 1) << 1);
                                // Start vertex of edge s1 - 1, which is the edge from cur to next.
                                float mx = pts1[segIdx++], my = pts1[segIdx++];
                                float mx_next = pts1[segIdx++], my_next = pts1[segIdx++];

                                // Perpendicular (-dy, dx), normalised; e.g. the edge (0,0)-(0,4)
                                // gives normal (-1,0) with offset 0. Zero-length edges never reach
                                // here, since their determinant is zero.
                                float mx_diff = -(my_next - my);
                                float my_diff = mx_next - mx;
                                float len = (float) Math.sqrt(mx_diff * mx_diff + my_diff * my_diff);
                                float normX = mx_diff / len, normY = my_diff / len;

                                // Edge normal and its distance from the origin
                                int nPtr = buffer.size * 6;
                                data[nPtr + 3] = normX; data[nPtr + 4] = normY;
                                data[nPtr + 5] = normX * mx + normY * my;

                                // The verb index goes in the curve bits and the edge index in the
                                // vertex bits.
                                buffer.addCommand(1, i, s1 - 1);
                            } pTX = tx; pTY = ty;
                        }
                    } curX = nextX; curY = nextY;
                }

                // No crossing edges: test whether one path lies inside the other
                if (!collision) {
                    // After the edge loop, curX and curY hold p1's last vertex, which is the test
                    // point for p1 inside p2; for p2 inside p1 the test point becomes p2's first
                    // vertex.
                    boolean containedAInB = (mx1_1 >= mx1_2) & (mx2_1 <= mx2_2) & (my1_1 >= my1_2) & (my2_1 <= my2_2);

                    if (containedAInB) {
                        if (hasOddCrossings(pts2, ptr2 + 4, sc2, curX, curY)) {
                            collision = true; int iPtr = buffer.size * 6;
                            data[iPtr + 1] = curX; data[iPtr + 2] = curY;
                        }
                    } else {
                        boolean containedBInA = (mx1_2 >= mx1_1) & (mx2_2 <= mx2_1) & (my1_2 >= my1_1) & (my2_2 <= my2_1);
                        if (containedBInA) {
                            curX = pts2[ptr2 + 4]; curY = pts2[ptr2 + 5];
                            if (hasOddCrossings(pts1, ptr1 + 4, sc1, curX, curY)) {
                                collision = true; int iPtr = buffer.size * 6;
                                data[iPtr + 1] = curX; data[iPtr + 2] = curY;
                            }
                        }
                    }

                    if (collision) {
                        // The normal runs from the containing box's centre to the test point; e.g.
                        // centre (5,5) and point (8,9) give (3,4), normal (0.6,0.8) and offset 12.
                        // A point at the centre keeps the normal (1,0).
                        float cx = curX - (containedAInB ? (mx1_2 + mx2_2) : (mx1_1 + mx2_1)) * 0.5f;
                        float cy = curY - (containedAInB ? (my1_2 + my2_2) : (my1_1 + my2_1)) * 0.5f;
                        float distSq = cx * cx + cy * cy;
                        float nx = 1.0f, ny = 0.0f;
                        if (distSq > 0) {
                            float dist = (float) Math.sqrt(distSq);
                            nx = cx / dist; ny = cy / dist;
                        }
                        float dist = curX * nx + curY * ny;
                        int nPtr = buffer.size * 6;
                        data[nPtr + 3] = nx; data[nPtr + 4] = ny;
                        data[nPtr + 5] = dist;
                        buffer.addCommand(3, i, 0);
                    }
                }

                if (collision) return true;
            }
        }
        return false;
    }

    public static boolean boundsOverlap(float aMinX, float aMinY, float aMaxX, float aMaxY, float bMinX, float bMinY, float bMaxX, float bMaxY) { return !(bMaxX < aMinX | bMinX > aMaxX | bMinY > aMaxY | bMaxY < aMinY); }

    /**
     * Rejects when both endpoints lie past the same box side, then scores the corners against the
     * line a*x + b*y + c = 0 through the endpoints. E.g. (0,0)-(2,2) gives a 2, b -2, c 0; corners
     * (1,0) and (0,1) score 2 and -2, so the line crosses.
     */
    public static boolean lineIntersectsQuad(float minX, float minY, float maxX, float maxY, float lx1, float ly1, float lx2, float ly2) {
        if ((lx1 > maxX & lx2 > maxX) | (lx1 < minX & lx2 < minX) | (ly1 > maxY & ly2 > maxY) | (ly1 < minY & ly2 < minY)) return false;
        float a = ly2 - ly1, b = lx1 - lx2, c = lx2 * ly1 - lx1 * ly2;
        float side1 = a * minX + b * minY + c;
        float side2 = a * maxX + b * minY + c;
        float side3 = a * maxX + b * maxY + c;
        float side4 = a * minX + b * maxY + c;

        // The line misses the box when all four corners lie on the same side
        return !((side1 >= 0f & side2 >= 0f & side3 >= 0f & side4 >= 0f) | (side1 < 0f & side2 < 0f & side3 < 0f & side4 < 0f));
    }

    /**
     * For each verb whose box MathUtil.rectIntersectsCircle accepts, the circle hits when an edge
     * comes within radius of the centre or, failing that, when the centre lies inside the ring.
     */
    public static boolean intersectsCircle(Path path, float x, float y, float radius) {
        int pc = path.verbCount; if (pc == 0) return false;
        int[] vArray = path.verbs; float[] pArray = path.points;

        for (int i = 0; i < pc; i++) {
            int vb = vArray[i], sc = (vb >> 24) & 0xFF, ptr = vb & 0x00FFFFFF; boolean collision = false;
            int idx = ptr;
            float mx = pArray[idx++], my = pArray[idx++], Mx = pArray[idx++], My = pArray[idx++];

            if (MathUtil.rectIntersectsCircle(mx, my, Mx, My, x, y, radius)) {
                int ix = idx++, iy = idx++; float curX = pArray[ix], curY = pArray[iy];

                // Distance from the centre to each edge
                for (int s = 1; s < sc; s++) {
                    int nx = idx++, ny = idx++; float nextX = pArray[nx], nextY = pArray[ny];
                    float vx = nextX - curX, vy = nextY - curY, wx = x - curX, wy = y - curY;
                    // Closest point on the edge by clamped projection; e.g. edge (0,0)-(4,0) and
                    // centre (1,3) give t 0.25, point (1,0) and squared distance 9, which is a hit
                    // for radius 3 because equality counts.
                    float t = Math.min(Math.max((wx * vx + wy * vy) / (vx * vx + vy * vy), 0f), 1f);
                    float px = (curX + t * vx) - x, py = (curY + t * vy) - y;

                    if (px * px + py * py <= radius * radius) { collision = true; break; }
                    curX = nextX; curY = nextY;
                }
                // Centre inside the polygon
                if (!collision && hasOddCrossings(pArray, ptr + 4, sc, x, y)) collision = true;
            }
            if (collision) return true;
        } return false;
    }

    // True when a vertex lies on the negative side of the line with normal (0, x) and offset y.
    public static boolean containsPoint(Path path, float x, float y) {

        int pc = path.verbCount; if (pc == 0) return false;

        int[] vArray = path.verbs; float[] pArray = path.points;

        for (int i = 0; i < pc; i++) {

            int vb = vArray[i], sc = (vb >> 24) & 0xFF, ptr = vb & 0x00FFFFFF;

            int idx = ptr;
            float minX = pArray[idx++], minY = pArray[idx++], maxX = pArray[idx++], maxY = pArray[idx++];
            float centerX = (minX + maxX) * 0.5f, centerY = (minY + maxY) * 0.5f;
            float extentX = Math.abs(0f) * (maxX - centerX);

            // Bounds cull: the box centre's value of y*x - offset, less its reach of |x| times the
            // half-height; verbs whose corners all score above zero are skipped.
            if (centerY * x + centerX * 0f - y <= Math.abs(x) * (maxY - centerY) + extentX) {

                float firstX = pArray[idx++];
                // Math.copySign gives -1 for -0.0 as well, so the first vertex also passes on
                // negative zero.
                if (Math.copySign(1f, pArray[idx++] * x + firstX * 0f - y) < 0f) return true;

                for (int s = 1; s < sc; s++) {

                    float px = pArray[idx++];

                    if (pArray[idx++] * x + px * 0f - y < 0f) return true;
                }

            }

        } return false;

    }

    /**
     * Returns the crossing position t1 along the first segment when both parameters lie in [0,1].
     * Otherwise it returns Float.MAX_VALUE, as it also does when |det| is below 0.001. E.g.
     * (0,0)-(2,0) with (1,-1)-(1,1) gives det 4 and t1 = t2 = 0.5.
     */
    public static float segmentIntersectionT(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {

        float dax = x2 - x1, day = y2 - y1, dbx = x4 - x3, dby = y4 - y3;

        float n1x = x1 - x3, n1y = y1 - y3, det = dax * dby - day * dbx;

        if (Math.abs(det) < 0.001f) return Float.MAX_VALUE;

        float t1 = (dbx * n1y - dby * n1x) / det, t2 = (dax * n1y - day * n1x) / det;

        return ((t1 < 0f | t1 > 1f) | (t2 < 0f | t2 > 1f)) ? Float.MAX_VALUE : t1;
    }

    /**
     * One segment with its sorted box; with sc 2 it encloses no area for hasOddCrossings.
     */
    public final void setRect(float x0, float y0, float x1, float y1) {

        // Arrays are reused when large enough; entries beyond those written are left alone.
        if ((verbs == null) || (verbs.length < 1)) verbs = new int[1];
        int[] v = verbs;

        if ((points == null) || (points.length < 8)) points = new float[8]; // bounds + 2 points
        float[] p = points;

        verbCount = 1;
        v[0] = 2 << 24;

        float minX = Math.min(x0, x1), minY = Math.min(y0, y1);
        float maxX = Math.max(x0, x1), maxY = Math.max(y0, y1);

        // Bounding Box Coordinates stored at the very start of point buffer
        p[0] = minX; p[1] = minY; p[2] = maxX; p[3] = maxY;

        // Segment end points
        p[4] = x0; p[5] = y0; p[6] = x1; p[7] = y1;
    }

    /**
     * Rectangle with (x,y) as its first corner, width along (cosY, sinY) and height along (-sinY,
     * cosY); e.g. (0,0), cos 1, sin 0, width 4 and height 2 give (0,0), (4,0), (4,2), (0,2).
     */
    public final void setOrientedRect(float x, float y, float cosY, float sinY, float width, float height) {

        if ((verbs == null) || (verbs.length < 1)) verbs = new int[1];
        int[] v = verbs;

        if ((points == null) || (points.length < 14)) points = new float[14]; // bounds + 5 points (closed rectangle)
        float[] p = points;

        verbCount = 1;
        v[0] = 5 << 24;

        // Remaining corners from the first corner, the direction and the size
        float x1 = x + width * cosY, y1 = y + width * sinY;
        float x2 = x1 - height * sinY, y2 = y1 + height * cosY;
        float x3 = x - height * sinY, y3 = y + height * cosY;

        float minX = Math.min(Math.min(Math.min(x, x1), x2), x3);
        float minY = Math.min(Math.min(Math.min(y, y1), y2), y3);
        float maxX = Math.max(Math.max(Math.max(x, x1), x2), x3);
        float maxY = Math.max(Math.max(Math.max(y, y1), y2), y3);

        // Bounding Box Coordinates stored at the very start of point buffer
        p[0] = minX; p[1] = minY; p[2] = maxX; p[3] = maxY;

        // Corners, closed by repeating the first one
        p[4] = x; p[5] = y; p[6] = x1; p[7] = y1; p[8] = x2; p[9] = y2; p[10] = x3; p[11] = y3; p[12] = x; p[13] = y;
    }
}
