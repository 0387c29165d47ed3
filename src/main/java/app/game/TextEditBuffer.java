package app.game;

import n2.Settings;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * Either a gap buffer of chars or a textured quad in a shared vertex buffer,
 * depending on the constructor used.
 *
 * In gap buffer mode the gap begins at gapStart and ends at gapEnd exclusive.
 */
public final class TextEditBuffer {
    public int gapStart;
    public Object chars;     // Texture or char[]
    public int gapEnd;
    public int textLength;
    public int cursorPos;

    /** Typed constructor for char[] text buffer. */
    public TextEditBuffer(int capacity) {
        chars = new char[0];
        gapStart = -1;
        gapEnd = -1;
        cursorPos = 50;
        textLength = 100;
    }

    /** Default constructor for a quad in the shared GPU vertex buffer. */
    public TextEditBuffer() {
        gapStart = -1;
        // textLength of -1 marks a quad with no slot yet; setSize checks for it.
        textLength = -1;
    }

    public final void setSize(int newWidth, int newHeight) {
        int width = newWidth;
        int height = newHeight;
        // In quad mode gapEnd and cursorPos hold the current width and height. An unchanged size
        // does nothing.
        if (gapEnd != width || cursorPos != height) {
            gapEnd = width;
            cursorPos = height;
            if (textLength == -1) {
                // No quad slot yet: take the next one, growing the shared buffer when full.
                // textLength then holds the first vertex of that slot.
                Texture tex = (Texture) (Object) chars;

                int quadCount = bufferSize;
                if (quadCount == bufferCapacity) {
                    // Capacity in quads doubles with a floor of 32: 0 gives 32 and 32 gives 64.
                    // Each quad takes 4 vertices.
                    int newCapacity = Math.max(32, quadCount * 2);
                    if (sharedGeometry == null) {
                        sharedGeometry = new GeometryData();
                        sharedGeometry.allocate(newCapacity * 4, 8338);
                    } else {
                        sharedGeometry.resize(newCapacity * 4);
                        // The CPU geometry survives the resize, but the old GPU buffer is released
                        // and replaced.
                        sharedVertexBuffer.release();
                    }
                    sharedVertexBuffer = GlRenderer.createBuffer(newCapacity * 4, 8338, false);
                    // A new GPU buffer starts empty, so the quads already placed are uploaded
                    // again.
                    if (bufferSize > 0) {
                        sharedVertexBuffer.uploadRegion(sharedGeometry, 0, 0, bufferSize * 4);
                    }
                    bufferCapacity = newCapacity;
                }

                int idx = bufferSize;
                bufferSize = idx + 1;
                drawQuad(idx, tex, width, height);
                // Slot 3 gives vertex 12.
                textLength = idx * 4;
            } else {
                // Update existing quad at index = textLength / 4
                drawQuad(textLength / 4, (Texture) (Object) chars, width, height);
            }
        }
    }

    /**
     * UVs scale with size over texture size, so a quad 64 wide on a 128-wide texture samples u
     * from 0 to 0.5. Only this slot's 4 vertices are uploaded.
     */
    public static void drawQuad(int index, Texture texture, int width, int height) {
        int texWidth = texture.widthPx;
        int texHeight = texture.heightPx;
        int base = index * 4;
        sharedGeometry.addQuadColored(base, 0.0F, 0.0F, (float) width, (float) height,
            0.0F, 0.0F, (float) width / texWidth, (float) height / texHeight, -1);
        sharedVertexBuffer.uploadRegion(sharedGeometry, base, base, 4);
    }

    // Shared GPU state - static fields
    public static GeometryData sharedGeometry;
    public static VertexBuffer sharedVertexBuffer;
    public static int bufferSize;
    public static int bufferCapacity;

    public final void writeTo(Settings stringBuffer, int length) {
        int start = 0;
        int end = start + length;
        if (end <= gapStart) {
            stringBuffer.append((char[]) chars, start, length);
        } else if (gapStart < 0) {
            int len = gapEnd - gapStart;
            stringBuffer.append((char[]) chars, start + len, length);
        } else {
            // The range crosses the gap: copy up to gapStart, then continue from gapEnd. gapStart
            // 3, gapEnd 7, length 5 copies 0..2 then 7..8.
            stringBuffer.append((char[]) chars, start, gapStart - start);
            stringBuffer.append((char[]) chars, gapEnd, end - gapStart);
        }
    }

    /**
     * Deletes the character at index. An index at either edge of the gap only widens the gap by
     * one. Other indices rebuild the array with the gap there.
     */
    public final void deleteAt(int index) {
        if (index == gapStart) {
            gapEnd++;
        } else if (index == gapStart - 1) {
            gapStart--;
        } else {
            int cap = Math.max(1, textLength);
            // The new array keeps the text and gets a gap of max(1, textLength) chars.
            char[] buffer = new char[(cap - (gapEnd - gapStart)) + ((char[]) chars).length];
            int rightLen = cap + index;
            int leftLen = gapEnd - gapStart;
            // With no gap the array only needs splitting at index.
            if (leftLen == 0) {
                System.arraycopy((char[]) chars, 0, buffer, 0, index);
                System.arraycopy((char[]) chars, index, buffer, rightLen, buffer.length - rightLen);
            } else if (index < gapStart) {
                int len = gapStart - index;
                System.arraycopy((char[]) chars, 0, buffer, 0, index);
                System.arraycopy((char[]) chars, index, buffer, rightLen, len);
                System.arraycopy((char[]) chars, gapEnd, buffer, rightLen + len, ((char[]) chars).length - gapEnd);
            } else {
                int moved = index - gapStart;
                System.arraycopy((char[]) chars, 0, buffer, 0, gapStart);
                System.arraycopy((char[]) chars, gapEnd, buffer, gapStart, moved);
                System.arraycopy((char[]) chars, gapEnd + moved, buffer, rightLen, buffer.length - rightLen);
            }

            gapStart = index;
            gapEnd = rightLen + 1;
            chars = buffer;
        }
    }

    public final void release() {
        // In quad mode gapStart is -1 from the default constructor and is passed as the depth
        // setting.
        GlRenderer.setDepthFunc(gapStart);
        GlRenderer.bindTexture((Texture) (Object) chars);
        GlRenderer.bindVertices(sharedVertexBuffer, 0);
        GlRenderer.drawArrays(textLength);
    }
}
