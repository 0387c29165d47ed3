/*
 * Keeps tunable values parsed from text chapters of key = value lines and hands them out through
 * integer endpoint ids. parseContent stores each value in contentMap under a hash of chapter/key;
 * addEndpoint registers the same hash and returns a dense index into endpointsArray. get caches
 * the looked-up value on the record and marks it with bit 0 of index. updateData clears that bit
 * for each endpoint of the chapter before reparsing, so the next get sees new values. Keys missing
 * from new content keep their old values in contentMap, since nothing removes them.
 */
package mojo;

import container.LongMap;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

import util.MathUtil;

@Keep
@KeepClassMembers
public class Modding
{
    /**
     * Both maps are keyed by MathUtil.hashString of chapter/key: contentMap holds parsed values
     * and endpointsMap the registered records.
     */
    private static final LongMap
            contentMap = new LongMap(150),
            endpointsMap = new LongMap(150);
    /**
     * Indexed by endpoint id; starts at 16 entries and doubles when full.
     */
    private static SlotRecord[] endpointsArray;
    private static int endpointCount;

    /**
     * Registering the same chapter and key again returns the first id. The record keeps its id in
     * count, its chapter in name for invalidation, and the hash in timestamp for lookups.
     */
    public static int addEndpoint(final String chapter, final String key) {
        String prefixedName = chapter + "/" + key;
        long id = MathUtil.hashString(prefixedName);

        SlotRecord existing = (SlotRecord) endpointsMap.get(id);
        if (existing != null) {
            return existing.count;
        }

        int endpointIndex = endpointCount;
        endpointCount++;

        SlotRecord createdRecord = new SlotRecord();
        createdRecord.count = endpointIndex;

        createdRecord.name = chapter;
        createdRecord.timestamp = id;

        endpointsMap.put(id, createdRecord);

        SlotRecord[] records = endpointsArray;
        if (records == null) {
            endpointsArray = records = new SlotRecord[16];
        } else if (endpointCount == records.length) {
            int endpointNum = endpointCount;
            SlotRecord[] recordsOld = records;
            records = new SlotRecord[endpointNum*2];
            System.arraycopy(recordsOld, 0, records, 0, endpointNum);
            endpointsArray = records;
        }
        records[endpointIndex] = createdRecord;

        return endpointIndex;
    }

    /**
     * endpointId must come from addEndpoint. Bit 0 of index marks the payload as current; the
     * first get after registration or invalidation reads contentMap and caches what it returns
     * until updateData clears the bit.
     */
    public static Object get(int endpointId) {
        SlotRecord endpointRef = endpointsArray[endpointId];
        int refFlags = endpointRef.index;

        if ((refFlags & 1) != 0) {
            return endpointRef.payload;
        }

        endpointRef.index = refFlags | 1;
        endpointRef.payload = contentMap.get(endpointRef.timestamp);

        return endpointRef.payload;
    }

    public static float getFloat(int endpointId, float defaultValue) {
        Object number = get(endpointId);
        if (number instanceof Number) {
            return ((Number) number).floatValue();
        }
        return defaultValue;
    }

    /**
     * Any Number type works: a Float of 1.5 read here gives 1, and an Integer of 3 read with
     * getFloat gives 3.0. Booleans and strings give the default.
     */
    public static int getInt(int endpointId, int defaultValue) {
        Object number = get(endpointId);
        if (number instanceof Number) {
            return ((Number) number).intValue();
        }
        return defaultValue;
    }

    public static Number getNumber(int endpointId) {
        Object number = get(endpointId);
        return number instanceof Number ? (Number) number : null;
    }

    /**
     * Only String values count; a number or boolean gives the default.
     */
    public static String getString(int endpointId, String defaultValue) {
        Object string = get(endpointId);
        if (string instanceof String) {
            return string.toString();
        }
        return defaultValue;
    }

    /**
     * Clears bit 0 on each endpoint of the chapter so its next get refetches; other chapters keep
     * their cached values.
     */
    private static void invalidateEndpoints(String chapter) {
        if (endpointsArray == null) {
            return;
        }

        for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
            SlotRecord endpointRef = endpointsArray[endpointIndex];
            if (Platform.objectsEqual(chapter, endpointRef.name)) {
                endpointRef.index = endpointRef.index & ~1;
            }
        }
    }

    /**
     * Example: in chapter player, the line "  speed = 1.5  " stores 1.5f under the hash of
     * player/speed. Lines that are blank, start with #, lack =, or have an empty key or value are
     * skipped, and so are values that fail to parse. A later line for the same key overwrites the
     * earlier value.
     */
    private static void parseContent(String chapter, String content) {
        int lineStart = 0,
            length = content.length(),
            lineEnd;

        while (lineStart < length) {
            int lineSeparator = content.indexOf('\n', lineStart);
            lineEnd = lineSeparator == -1 ? length : lineSeparator;
            int lineCursor = lineStart;

            int assignIndex;
            lineStart = lineEnd + 1;
            if (lineCursor == lineEnd)  // Empty line?
                continue;

            while (lineCursor < lineEnd && content.charAt(lineCursor) <= ' ') lineCursor++;
            while (--(lineEnd) > (lineCursor) && content.charAt(lineEnd) <= ' ');
            // The loop stops with lineEnd on the last non-space character, and the increment makes
            // it an exclusive end again.
            lineEnd++;

            if (lineCursor == lineEnd)  // Empty line?
                continue;

            if (content.charAt(lineCursor) == '#')  // Comment?
                continue;

            // The search can run past this line, so an = beyond lineEnd counts as none.
            assignIndex = content.indexOf('=', lineCursor);
            if (assignIndex == -1 || assignIndex >= lineEnd)  // Not an assignment?
                continue;

            int keyEnd = assignIndex - 1;
            while (keyEnd > lineCursor && content.charAt(keyEnd) <= ' ') keyEnd--;
            keyEnd = (keyEnd + 1);
            if (lineCursor == keyEnd)  // Empty key?
                continue;

            int valueStart = assignIndex;
            // Starts just past the =, then skips spaces before the value.
            do { valueStart++; } while (valueStart < lineEnd && content.charAt(valueStart) <= ' ');
            if (valueStart == lineEnd)  // Empty value?
                continue;

            String keyFull = chapter + '/' + content.substring(lineCursor, keyEnd);
            String keyShort = content.substring(lineCursor, keyEnd);
            Object valueParsed;
            try {
                valueParsed = parseValue(content, valueStart, lineEnd);
            } catch (NumberFormatException e) {  // Not a number?
                continue;
            }

            long id = MathUtil.hashString(keyFull);
            contentMap.put(id, valueParsed);
        }
    }

    /**
     * length is the exclusive end index. Exact lowercase true and false become Booleans. Text
     * starting with a digit, '.', '-' or '+' becomes a Float when it holds a dot and an Integer
     * otherwise. Anything else is returned as the String itself.
     */
    private static Object parseValue(String content, int offset, int length) {
        int valueLength = length - offset,
            codePoint;

        if (valueLength == 4 && content.regionMatches(offset, "true", 0, valueLength)) {
            return true;
        }

        if (valueLength == 5 && content.regionMatches(offset, "false", 0, valueLength)) {
            return false;
        }

        codePoint = content.charAt(offset);
        if (
            (codePoint >= '0' && codePoint <= '9')
            || codePoint == '.'
            || codePoint == '-'
            || codePoint == '+'
        ) {
            // Any dot before the end sends the value to Float.parseFloat, whose
            // NumberFormatException makes parseContent skip the line.
            int dotIndex = content.indexOf('.', offset);
            if (dotIndex == -1 || dotIndex >= length) {
                // Integer with optional sign and a 0x, 0b or # radix prefix.
                int cursor = offset;
                if (cursor >= length) {
                    throw new NumberFormatException();
                }

                char first = content.charAt(cursor);
                boolean negative;
                if (first != '-' && first != '+') {
                    negative = false;
                } else {
                    if (++cursor == length) {
                        throw new NumberFormatException();
                    }
                    negative = first == '-';
                    first = content.charAt(cursor);
                }

                int radix;
                // A lone 0 is returned as 0, and a leading 0 without x or b stays decimal, so 07
                // is 7.
                if (first == '0') {
                    if (++cursor == length) {
                        return 0;
                    }
                    // Clearing bit 0x20 uppercases ASCII letters, so 0x and 0X are both hex.
                    int prefix = content.charAt(cursor) & ~0x20;
                    if (prefix == 'X') {
                        cursor++;
                        radix = 16;
                    } else if (prefix == 'B') {
                        cursor++;
                        radix = 2;
                    } else {
                        radix = 10;
                    }
                } else if (first == '#') {
                    cursor++;
                    radix = 16;
                } else {
                    radix = 10;
                }

                if (cursor == length) {
                    throw new NumberFormatException();
                }

                int value = 0;
                while (true) {
                    int digit = content.charAt(cursor);
                    // Letters of either case map to 10 to 35, and characters below '0' go
                    // negative; a digit not below the radix throws, so 0b102 is rejected.
                    if (digit <= '9') {
                        digit -= '0';
                    } else if (digit <= 'Z' && digit >= 'A') {
                        digit = digit - 'A' + 10;
                    } else if (digit > 'z' || digit < 'a') {
                        digit = -1;
                    } else {
                        digit = digit - 'a' + 10;
                    }

                    if (digit < 0 || digit >= radix) {
                        throw new NumberFormatException();
                    }

                    int next = digit + value * radix;
                    if (next < value && next >= 0) {
                        throw new NumberFormatException();
                    }

                    if (++cursor >= length) {
                        // A result that wraps into the sign bit is kept when positive, so
                        // 0xFFFFFFFF gives -1, but rejected when negative, except -0x80000000,
                        // which gives Integer.MIN_VALUE.
                        if (negative && (next & 0x80000000) != 0 && next != Integer.MIN_VALUE) {
                            throw new NumberFormatException();
                        }
                        return negative ? -next : next;
                    }
                    value = next;
                }
            }
            return Float.parseFloat(content.substring(offset, length));
        }

        return content.substring(offset, length);
    }

    public static void updateData(String chapter, String content) {
        // Invalidation runs first, so null content still makes the chapter's endpoints refetch
        // from the values already stored.
        invalidateEndpoints(chapter);
        if (content == null) {
            return;
        }

        parseContent(chapter, content);
    }
}
