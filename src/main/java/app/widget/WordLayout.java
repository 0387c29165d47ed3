/*
 * Parses a packed bitmap-font description from a ByteReader, builds the ordered string of
 * characters it can draw, and uses it to measure and draw text. readFrom must run first, because
 * it fills every table the other methods read: the metrics, the alphabet whose positions are glyph
 * numbers, the glyph-to-cell table and the optional kerning pair tables. glyphIndexOf maps a
 * character to a glyph number, or to a base glyph plus an accent glyph. measureString and
 * measureChars add up advances, cell widths and kerningAdjust amounts over those numbers.
 * createRenderer caches the texture size that drawGlyph later divides by.
 */
package app.widget;

import n2.Settings;
import mojo.ByteReader;
import mojo.GeometryData;
import mojo.Texture;

public final class WordLayout extends TextMeasurer {
    public static GeometryData sharedGeometry;
    public static int sharedCount;
    
    /**
     * Two shorts per glyph number; the second short of each pair is the font cell index used for
     * the width lookup and the texture.
     */
    public short[] glyphTable;
    /**
     * Taken from defaultFont.cellBounds, with four entries per cell; measurement adds the third
     * entry (offset 2) to the running width.
     */
    public short[] widthTable;
    /**
     * Indexed by the first glyph number minus rangeStart; each entry packs the pair count in the
     * high byte and the first pairTable index in the low byte.
     */
    public short[] rangeTable;
    /**
     * Kerning pairs: the low byte is the second glyph number and the high byte is the amount
     * subtracted from the width.
     */
    public short[] pairTable;
    /**
     * Stays Integer.MAX_VALUE when the font has no kerning table, so kerningAdjust never finds a
     * range.
     */
    public int rangeStart;
    public int rangeEnd;
    
    public int advance;
    public int spaceAdvance;
    public int kerning;
    public int height;
    
    public int ascent;
    public int descent;
    public int leading;
    public int ascentAlt;
    public int descentAlt;
    public int extraHeight;
    
    public int maxTop;
    public int lineHeight;
    
    public int flags;
    /**
     * Alphabet length after the upper-case letters, so glyph numbers below it are upper-case; only
     * set when flag 4 is on, otherwise it keeps its earlier value (0 on a new object).
     */
    public int kerningLimit;
    /**
     * Alphabet position where the accented letters begin; every earlier position is a plain glyph.
     */
    public int secondaryStart;
    /**
     * Position where the lower-case accented letters begin; left alone when flag 16 is off, and
     * then no alphabet position reaches secondaryStart anyway.
     */
    public int tertiaryStart;
    
    /**
     * Texture of glyph 0's cell, fetched once by createRenderer; scaleX and scaleY are its pixel
     * size, used to normalise texture coordinates.
     */
    public Texture metrics;
    public int scaleX;
    public int scaleY;
    
    public String lowerChars;
    public String upperChars;
    public String extraChars;
    public String alphabet;
    
    @Override
    public final void readFrom(ByteReader reader) {
        // Reads seven flag bits; the shift here and the shift back below leave bitFlags holding
        // exactly those bits, lowest first.
        int bitFlags = reader.readBits(7) << 1;
        int script = reader.readByte();
        
        // Script 1 selects the Cyrillic letter sets further down and lifts wrapCharLimit to its
        // maximum.
        if (script == 1) {
            wrapCharLimit = Integer.MAX_VALUE;
        }
        
        bitFlags >>= 1;
        // Each step turns the lowest bit into a flag mask: -(bit & 1) is all ones when the bit is
        // set, so ANDing keeps the mask. Bits 0 to 4 map to 1, 16, 2, 4 and 8.
        flags |= -(bitFlags & 1) & 1; // digits
        bitFlags >>= 1;
        flags |= -(bitFlags & 1) & 16; // accented letters
        bitFlags >>= 1;
        flags |= -(bitFlags & 1) & 2; // lower
        bitFlags >>= 1;
        flags |= -(bitFlags & 1) & 4; // upper
        bitFlags >>= 1;
        flags |= -(bitFlags & 1) & 8; // latin letters next to cyrillic
        bitFlags >>= 1;
        
        // Extra drawable characters; they are always appended last in the plain section of the
        // alphabet.
        extraChars = reader.readUtf8String();
        
        ascent = reader.readShort();
        descent = reader.readShort();
        int size = reader.readByte();
        advance = size;
        size = reader.readByte();
        spaceAdvance = size;
        size = reader.readByte();
        kerning = size;
        size = reader.readByte();
        leading = size;
        size = reader.readShort();
        height = size;
        
        // Bit 5 says an alternate ascent, descent and extra height follow; without it those fields
        // stay 0 on a new object.
        if ((bitFlags & 1) != 0) {
            size = reader.readShort();
            ascentAlt = size;
            size = reader.readByte();
            descentAlt = size;
            size = reader.readByte();
            extraHeight = size;
        }
        
        // Line height uses the taller of the two ascents, e.g. ascent 10, ascentAlt 12, descent 3
        // and leading 2 give 12 + 3 + 2 = 17.
        maxTop = Math.max(ascent, ascentAlt);
        lineHeight = maxTop + descent + leading;
        
        bitFlags >>= 1;
        // MAX_VALUE disables kerning unless bit 6 supplies a table.
        rangeStart = Integer.MAX_VALUE;
        
        if ((bitFlags & 1) != 0) {
            int totalSize = reader.readShort();
            int rangeCount = reader.readShort();
            
            // The high byte is the first glyph number with kerning pairs and the low byte is the
            // last; the range table has one slot per number between them, e.g. 0x0314 gives slots
            // for 3 through 20.
            int firstEncodedRange = reader.readShort();
            
            int firstChar = (firstEncodedRange >> 8) & 255;
            int lastChar = firstEncodedRange & 255;
            
            short[] rangeTable = new short[lastChar - firstChar + 1];
            
            int cumulativeIndex = 0;
            // Each range header names one first glyph (low byte) and its pair count (high byte).
            // Pairs for successive ranges sit back to back, so the running total is each range's
            // start in pairTable, e.g. sizes 2 and 3 give starts 0 and 2.
            for (int i = 0; i < rangeCount; i++) {
                int encodedRange = reader.readShort();
                int rangeSize = encodedRange >> 8;
                int outIndex = (encodedRange & 255) - firstChar;
                rangeTable[outIndex] = (short) (cumulativeIndex | (rangeSize << 8));
                
                cumulativeIndex += rangeSize;
            }
            
            // The pair count is totalSize minus 2 minus one short per range header, e.g. totalSize
            // 10 with 3 ranges leaves 5 pairs.
            short[] pairTable = new short[totalSize - 2 - rangeCount];
            reader.readShorts(pairTable, 0, pairTable.length);
            
            this.rangeStart = firstChar;
            this.rangeEnd = lastChar;
            this.rangeTable = rangeTable;
            this.pairTable = pairTable;
        }
        
        // The stored count is in glyphs, and each glyph takes two shorts.
        size = reader.readShort() * 2;
        glyphTable = new short[size];
        reader.readShorts(glyphTable, 0, glyphTable.length);
        
        // Case-folding tables for glyphIndexOf: a character's position in lowerChars picks the
        // character at the same position in upperChars.
        lowerChars = "abcdefghijklmnopqrstuvwxyzëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżiïãõûçąęłşıœ";
        upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻİÏÃÕÛÇĄĘŁŞIŒ";
        
        String upper;
        String lower;
        
        if (script == 1) {
            lower = "абвгґдеёєжзийіїклмнопрстуфхцчшщъыьэюя";
            lowerChars = lower;
            
            upper = "АБВГҐДЕЁЄЖЗИЙІЇКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
            upperChars = upper;
            
            // With flag 8 the Latin letters are appended to both tables, so Latin text can be
            // folded to upper case as well.
            if ((flags & 8) != 0) {
                lowerChars += "abcdefghijklmnopqrstuvwxyz";
                upperChars += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            }
        } else {
            upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            lower = "abcdefghijklmnopqrstuvwxyz";
        }
        
        int scanEnd;
        int scanStart;
        Settings alphabetBuilder;
        
        // The alphabet order is: upper letters, lower letters, Latin letters for a non-zero script
        // with flag 8, digits, extraChars, then the accented upper and lower letters. A
        // character's position here is its glyph number and indexes glyphTable.
        alphabetBuilder = new Settings();
        
        if ((flags & 4) != 0) {
            alphabetBuilder.append(upper);
            scanEnd = alphabetBuilder.length;
            kerningLimit = scanEnd;
        }
        
        if ((flags & 2) != 0) {
            alphabetBuilder.append(lower);
        }
        
        if (script != 0 && (flags & 8) != 0) {
            if ((flags & 4) != 0) {
                alphabetBuilder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
            if ((flags & 2) != 0) {
                alphabetBuilder.append("abcdefghijklmnopqrstuvwxyz");
            }
        }
        
        if ((flags & 1) != 0) {
            alphabetBuilder.append("0123456789");
        }
        
        alphabetBuilder.append(extraChars);
        scanStart = alphabetBuilder.length;
        secondaryStart = scanStart;
        
        // glyphIndexOf reports the accented letters as a base letter plus a glyph number from this
        // section, rather than as plain glyphs.
        if ((flags & 16) != 0) {
            if ((flags & 4) != 0) {
                alphabetBuilder.append("ËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻİÏÃÕÛĞ");
            }
            // tertiaryStart is set even when no upper accented letters were added, in which case
            // it equals secondaryStart.
            scanEnd = alphabetBuilder.length;
            tertiaryStart = scanEnd;
            if ((flags & 2) != 0) {
                alphabetBuilder.append("ëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżiïãõûğ");
            }
        }
        
        alphabet = alphabetBuilder.toString();
        widthTable = defaultFont.cellBounds;
    }
    
    @Override
    public final boolean canBreakAt(char[] text, int length) {
        // Upper-only fonts (flag 4 without flag 2) fold letters to upper case before the lookup.
        boolean alt = (flags & 6) == 4;
        // Returns true only when every character is a space or has a glyph. A 12 also skips the
        // character after it. A zero-width space (8203) gives false because glyphIndexOf reports
        // it as -1.
        for (int i = 0; i < length; i++) {
            char c = text[i + 0];
            if (c == 12) {
                i++;
            } else if (glyphIndexOf(c, alt) == -1) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public final TextLabel createRenderer() {
        // Cached after the first call so the texture lookup runs only once; glyphTable[1] is the
        // cell of glyph 0.
        if (metrics == null) {
            metrics = defaultFont
                    .quads[defaultFont.cellIndex[glyphTable[1]]].region;
            scaleX = metrics.widthPx;
            scaleY = metrics.heightPx;
        }
        TextLayout l = new TextLayout();
        l.textStyle = this;
        l.measurer = this;
        return l;
    }
    
    @Override
    public final int lineHeight() {
        return lineHeight;
    }
    
    @Override
    public final int lineGap() {
        return leading;
    }
    
    @Override
    public final int emptyLineHeight() {
        return height;
    }
    
    @Override
    public final int measureString(String text) {
        int length = text.length();
        
        if (length != 0) {
            int space = spaceAdvance;
            int kern = kerning;
            int letter = advance;
            short[] wt = widthTable;
            boolean altLetters = (flags & 6) == 4;
            
            int indx;
            int rev = 0;
            // extra gap owed after a space that followed an upper-case glyph
            int pending = 0;
            int prev = -1;
            
            int i0;
            // i0 carries the index forward so that a 12 consumes itself and the next character, as
            // measureChars does with i++.
            for (int i = 0; i < length; i = i0 + 1) {
                char c = text.charAt(i + 0);
                if (c == 12) {
                    i0 = i + 1;
                    continue;
                }
                
                int glyphIndex = glyphIndexOf(c, altLetters);
                
                if (glyphIndex != -1) {
                    // A space adds spaceAdvance and clears prev so no kerning pair spans it; if
                    // the glyph before the space was upper-case, kerning is held as pending for
                    // the next glyph.
                    if (glyphIndex == -2) {
                        rev += space;
                        pending = (prev >= 0 && prev < kerningLimit) ? kern : 0;
                        prev = -1;
                    } else {
                        // Only the low 16 bits, the base letter, count toward the width; the
                        // accent glyph number is dropped here.
                        indx = glyphIndex & 65535;
                        int gap;
                        // Example with advance 1, space 4, kerning 2 and all-upper-case text: "A
                        // B" adds 1 + width(A), then 4, then 2 + 1 + width(B).
                        if (indx < kerningLimit && pending > 0) {
                            gap = pending + letter;
                            pending = 0;
                        } else {
                            gap = letter;
                        }
                        rev += gap;
                        
                        rev += wt[glyphTable[indx * 2 + 1] * 4 + 2];
                        // kerningAdjust returns 0 when prev is -1, since rangeStart is never
                        // negative.
                        rev += kerningAdjust(prev, indx);
                        prev = indx;
                    }
                }
                
                i0 = i;
            }
            return rev;
        }
        return 0;
    }
    
    @Override
    public final int measureChars(char[] chars, int offset, int length) {
        // Same sum as measureString, over chars[offset] to chars[offset + length - 1].
        if (length == 0) {
            return 0;
        }
        int space = spaceAdvance;
        int kern = kerning;
        int letter = advance;
        short[] wt = widthTable;
        boolean altLetters = (flags & 6) == 4;
        
        int indx;
        int rev = 0;
        // extra gap owed after a space that followed an upper-case glyph
        int pending = 0;
        int prev = -1;
        
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            if (c == 12) {
                i++;
                continue;
            }
            
            int glyphIndex = glyphIndexOf(c, altLetters);
            if (glyphIndex != -1) {
                if (glyphIndex == -2) {
                    rev += space;
                    pending = (prev >= 0 && prev < kerningLimit) ? kern : 0;
                    prev = -1;
                } else {
                    indx = glyphIndex & 65535;
                    int gap;
                    if (indx < kerningLimit && pending > 0) {
                        gap = pending + letter;
                        pending = 0;
                    } else {
                        gap = letter;
                    }
                    rev += gap;
                    
                    rev += wt[glyphTable[indx * 2 + 1] * 4 + 2];
                    rev += kerningAdjust(prev, indx);
                    prev = indx;
                }
            }
        }
        return rev;
    }
    
    /**
     * Finds glyph0's pair list and returns minus the stored amount for the first entry whose low
     * byte equals glyph1, otherwise 0; e.g. an entry 0x0205 with glyph1 5 gives -2.
     */
    public final int kerningAdjust(int glyph0, int glyph1) {
        if (glyph0 >= rangeStart && glyph0 <= rangeEnd) {
            short encodedRange = rangeTable[glyph0 - rangeStart];
            int rangeSize = (encodedRange >> 8);
            int startIndex = encodedRange & 255;
            
            for (int i = 0; i < rangeSize; i++) {
                int encodedPair = pairTable[startIndex + i];
                int limit = encodedPair >> 8;
                if ((encodedPair & 255) == glyph1) {
                    return -limit;
                }
            }
        }
        return 0;
    }
    
    /**
     * Returns -2 for a space or no-break space, -1 when nothing can be drawn, a plain glyph
     * number, or base | accent << 16 for an accented letter.
     */
    public final int glyphIndexOf(char c, boolean alt) {
        if (c == 32 || c == 160) {
            return -2;
        }
        if (c == 8203) {
            return -1;
        }
        
        int indx = alphabet.indexOf(c);
        
        // In fold mode, a letter missing from the alphabet, or found past the upper-case section,
        // is replaced by its upper-case counterpart, e.g. 'a' becomes 'A' at glyph 0.
        if (alt && (indx == -1 || indx >= kerningLimit)) {
            char cc = c;
            int i = lowerChars.indexOf(cc);
            cc = i != -1 ? upperChars.charAt(i) : cc;
            indx = alphabet.indexOf(cc);
        }
        
        if (indx == -1) {
            return -1;
        }
        
        if (indx < secondaryStart) {
            return indx;
        }
        
        String accents;
        String baseChars;
        int baseIndex;
        
        // These strings line up position by position with the accented letters appended in
        // readFrom. baseChars names the plain letter, and accents gives a digit added to
        // secondaryStart; e.g. 'Ë' gives base 'E' and accent glyph secondaryStart + 4.
        if (indx < tertiaryStart) {
            baseChars = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIIAOUG";
            accents = "47744420000011111666652222020327221000008847762";
            baseIndex = indx - secondaryStart;
        } else {
            baseChars = "eaoauonaeıouaeıouaeıouescrrzyunndtllzscnzııaoug";
            accents = "47744420000011111666652222020327221000008847762";
            baseIndex = indx - tertiaryStart;
        }
        
        char accent = baseChars.charAt(baseIndex);
        int accentIndex = secondaryStart;
        accentIndex += accents.charAt(baseIndex) - 48;
        
        // base glyph index in the low bits, accent glyph index from bit 16 up
        int result = alphabet.indexOf(accent);
        return result | ((accentIndex << 16));
    }
    
    /**
     * Adds one coloured quad spanning s by t from (x, y). Its texture coordinates are the pixel
     * rectangle (tw, th) to (tw + s, th + t) divided by the cached texture size, so createRenderer
     * must run first; e.g. tw 16 and s 8 on a 64-pixel texture give u from 0.25 to 0.375.
     */
    public final void drawGlyph(GeometryData geometry, int z, float x, float y, int tw, int th, int s, int t, int color) {
        int sw = scaleX;
        int sh = scaleY;
        geometry.addQuadColored(z, x,
                y, x + s,
                y + t, 
                (float) tw / sw,
                (float) th / sh,
                (float) (tw + s) / sw,
                (float) (th + t) / sh,
                color);
    }
}
