/*
 * Loads a list of font entry groups and picks one group for the current language. The chosen group
 * goes into a static field, and lookupByCode searches that field. readFrom must run before any
 * lookup can succeed. Until a group has been chosen, every lookup returns null.
 */
package app.widget;

import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class FontIndex extends PoolNode {
    public static FontEntryTable matchedGroup;
    public FontEntryTable[] groups;

    /**
     * Scans the chosen group's codes in order and returns the registry entry at the parallel glyph
     * index of the first equal code. A missing group or a missing code gives null. Codes are
     * stored as signed bytes, so only arguments from -128 to 127 can match.
     */
    public static TextMeasurer lookupByCode(int code) {
        TextMeasurer result = null;
        int i;
        if (matchedGroup != null) {
            short[] indices = matchedGroup.glyphIndices;
            i = 0;

            while (i < indices.length) {
                if (matchedGroup.codes[i] != code) {
                    i++;
                } else {
                    result = TextMeasurer.registry[indices[i]];
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public final void readFrom(ByteReader reader) {
        int count =  reader.readShort();
        groups = new FontEntryTable[count];
        for (int i = 0; i < count; i++) {
            FontEntryTable table = new FontEntryTable();
            table.readFrom(reader);
            groups[i] = table;
        }

        // pick the first group that has no language tags or lists the current language
        String preferred = MathUtil.language;
        int gi = 0;
        FontEntryTable candidate;
        while (true) {
            // When no group qualifies, the method returns here and matchedGroup keeps whatever an
            // earlier load set.
            if (gi >= this.groups.length) {
                return;
            }
            candidate = this.groups[gi];
            boolean isPlatformDefault;
            String lang;
            boolean hasMatch = true;
            if (candidate.languageTags.length != 0) {
                int mi = 0;
                while (true) {
                    String[] tags = candidate.languageTags;
                    if (mi >= tags.length) {
                        hasMatch = false;
                        break;
                    }
                    lang = tags[mi];
                    isPlatformDefault = preferred.equals(lang);
                    if (isPlatformDefault) {
                        break;
                    }
                    mi++;
                }
            }
            if (hasMatch) {
                break;
            }
            gi++;
        }
        matchedGroup = candidate;
    }
}
