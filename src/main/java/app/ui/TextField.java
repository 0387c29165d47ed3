/*
 * Edits text held in a gap buffer, with a caret index and a character count kept beside it. Key
 * codes delete around the caret, move it by one character or to a line break, or dispatch event 0
 * on code 13. Edits set dirty, and ensureText then copies the buffer into a shared scratch array
 * to refresh the renderer and the caret's pixel offset. Each draw shows the text and a caret that
 * blinks as a draw counter advances.
 */
package app.ui;

import app.game.TextEditBuffer;
import n2.Settings;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.Clipping;
import mojo.Rect2;

///
///  Text entry widget backed by a gap buffer, drawn with a blinking caret.
///
public final class TextField extends Widget {

    public final TextEditBuffer buffer;
    /**
     * One scratch array is shared by all text fields and refilled before each use, so its contents
     * last only until the next fill.
     */
    public static final Settings scratchBuffer = new Settings();
    /**
     * Passed both to the renderer's setIndex and as the caret's draw colour.
     */
    public int cursorColor = -1;
    /**
     * length counts the characters in the buffer; cursor is the caret's index, kept between 0 and
     * length.
     */
    public int length;
    public int cursor;
    public TextMeasurer font;
    public boolean dirty = true;
    public int textWidth;
    public int blinkTicks;
    public TextLabel textBatch;

    public TextField() {
        setEnabled(true);
        anchor = LayoutParams.DEFAULT;
        buffer = new TextEditBuffer(0);
    }

    /**
     * Caret moves do not change the text, so only the pixel width of the characters before the
     * caret is measured again, without rebuilding the renderer.
     */
    public void updateTextWidth() {
        Settings buf = scratchBuffer;
        buf.length = 0;
        buffer.writeTo(buf, length);
        textWidth = font.measureChars(buf.chars, 0, cursor);
    }

    public void ensureText() {
        if (!dirty) {
            return;
        }
        // Cleared before the work, so a field is rebuilt at most once per change.
        dirty = false;

        if (textBatch == null) {
            textBatch = font.createRenderer();
        }

        Settings buf = scratchBuffer;
        buf.length = 0;
        buffer.writeTo(buf, length);
        textBatch.setChars(buf.chars, buf.length, 0);
        textWidth = font.measureChars(buf.chars, 0, cursor);
    }

    @Override
    public boolean testFlag(int id) {
        return true;
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        // Reports size rather than drawing: the rendered text width and one line of height.
        ensureText();
        out.left = textBatch.getWidth();
        out.top = font.lineHeight();
    }

    @Override
    public void keyPressed(int tool_id) {
        boolean dirtyBefore = dirty;

        switch (tool_id) {

            case 13: {
                // Code 13 only dispatches event 0; it does not insert a line break.
                dispatchEvent(0, null);
                break;
            }

            // delete the character after the caret
            case 108: {
                // Deleting after the caret leaves the caret in place; at the end of the text
                // nothing changes.
                if (cursor < length) {
                    buffer.deleteAt(cursor);
                    length--;
                    dirty = dirtyBefore | true;
                } else {
                    dirty = dirtyBefore | false;
                }
                break;
            }

            // delete the character before the caret
            case 109: {
                if (cursor > 0) {
                    // The caret steps back first, so the character before it is removed.
                    buffer.deleteAt(--cursor);
                    length--;
                    dirty = dirtyBefore | true;
                } else {
                    dirty = dirtyBefore | false;
                }
                break;
            }

            // move the caret back to the previous line break
            case 9: {
                while (cursor > 0) {
                    cursor--;
                    // Indices at or after gapStart are shifted past the gap: with gapStart 3 and
                    // gapEnd 8, logical index 4 is stored at 9.
                    int actual = cursor >= buffer.gapStart ? cursor + buffer.gapEnd - buffer.gapStart : cursor;
                    if (((char[]) buffer.chars)[actual] == '\n') {
                        break;
                    }
                }
                // The caret ends on the line break itself, or at 0 if there is none.
                updateTextWidth();
                break;
            }

            case 11: {
                if (cursor > 0) {
                    cursor--;
                }
                updateTextWidth();
                break;
            }

            // move the caret forward to the next line break
            case 10: {
                // The caret stops on the next line break without moving past it, or at length.
                while (cursor < length) {
                    int actual = cursor >= buffer.gapStart ? cursor + buffer.gapEnd - buffer.gapStart : cursor;
                    if (((char[]) buffer.chars)[actual] == '\n') {
                        break;
                    }
                    cursor++;
                }
                updateTextWidth();
                break;
            }

            case 12: {
                if (cursor < length) {
                    cursor++;
                }
                updateTextWidth();
                break;
            }
        }

        // Only deletions set dirty, so this rebuilds the renderer only after an edit.
        ensureText();
    }

    @Override
    public void onBoundsChanged() {
        ensureText();
    }

    @Override
    public void onRemoved() {
        ensureText();

        int draw_x = left + 0;
        int draw_y = top + instanceCount;
        int box_height = height;

        textBatch.setIndex(cursorColor);
        textBatch.moveTo(draw_x, draw_y, 0);

        // The counter advances once per draw; bit 16 shows the caret for 16 draws, then hides it
        // for 16.
        blinkTicks++;
        if ((blinkTicks & 16) != 0) {
            // The caret is 2 pixels wide and spans the widget height, placed after the characters
            // before the cursor.
            int caret_x = draw_x + textWidth + 0;
            Clipping.draw(cursorColor, caret_x, draw_y, 2, box_height);
        }
    }

    public String getText() {
        int end = length + 0;

        TextEditBuffer buffer = this.buffer;
        int gap_start = buffer.gapStart;
        // When all text lies before the gap, it is one contiguous run starting at 0.
        if (end <= gap_start) {
            return new String((char[]) buffer.chars, 0, length);
        }
        // A negative gapStart makes the text one run, read from gapEnd - gapStart.
        if (gap_start < 0) {
            int offset = buffer.gapEnd - gap_start;
            return new String((char[]) buffer.chars, offset + 0, length);
        }

        // Otherwise the text is joined from two runs. With length 10, gapStart 4 and gapEnd 9,
        // that is indices 0 to 3 and then 6 characters from index 9.
        Settings output = new Settings();
        buffer = this.buffer;
        output.append((char[]) buffer.chars, 0, buffer.gapStart - 0);
        buffer = this.buffer;
        output.append((char[]) buffer.chars, buffer.gapEnd, end - buffer.gapStart);
        return output.toString();
    }
}
