/*
 * Draws cached PNG images, sprite frames cut from sheets, multi-frame sequences and bitmap-font
 * text onto a Graphics. It also wraps text into lines and provides small array helpers. Callers
 * pass clip rectangles as int arrays {left, top, right, bottom}. Frames are four bytes each in
 * frameBounds (source left, top, width, height), and imageIds picks the sheet for each frame. Text
 * is byte glyph codes in textData, with text i spanning textOffsets[i] to textOffsets[i + 1]. The
 * tables are public fields that are never assigned in this class, so they must hold data before
 * any draw or text call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    /**
     * Image cache indexed by resource number: getImage loads on first use and releaseImage drops
     * an entry.
     */
    public static Image[] images = new Image[11];
    public static byte[] imageIds;
    public static byte[] frameBounds;
    public static short[] sequenceStart;
    public static short[] sequenceData;
    public static short[] spareShorts;
    /**
     * Used by alignShift: a shift of 31 gives 0 for any non-negative size, 1 halves the size and 0
     * uses the full size. For a width of 10, axes 0, 1 and 2 give offsets 0, -5 and -10.
     */
    private static final int[] shiftTable = {31, 1, 0};
    public static byte[] originX;
    public static byte[] originY;
    public static byte[] charWidths;
    public static byte defaultHeight;
    public static byte defaultWidth;
    public static byte charSpacing;
    public static short[] textOffsets;
    public static byte[] textData;

    public static void releaseImage(final int index) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
    }

    /**
     * When loading fails the slot stays null and null is returned; the next call tries to load it
     * again.
     */
    public static Image getImage(final int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/" + index + ".png");
            } catch (IOException exception) {
            }
        }
        return images[index];
    }

    /**
     * The requested clip is applied first, then narrowed to the image's aligned bounds. The OR
     * test skips the draw only when both clip dimensions are zero.
     */
    public static void drawImage(final Graphics graphics, final int index, final int left, final int top, final int anchor, final int[] clip) {
        final Image image = getImage(index);
        setClipRect(graphics, clip);
        final int alignedLeft = left + alignOffsetX(image.getWidth(), anchor);
        final int alignedTop = top + alignOffsetY(image.getHeight(), anchor);
        graphics.clipRect(alignedLeft, alignedTop, image.getWidth(), image.getHeight());
        if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
            graphics.drawImage(image, alignedLeft, alignedTop, 0);
        }
    }

    public static short getFrameWidth(final int frameIndex) {
        // Four bytes per frame: frame 3 reads bytes 12 to 15, with its width at byte 14.
        return frameBounds[(frameIndex << 2) + 2];
    }

    public static short getFrameHeight(final int frameIndex) {
        return frameBounds[(frameIndex << 2) + 3];
    }

    public static void drawFrame(final Graphics graphics, final int frameIndex, final int left, final int top, final int anchor, final int[] clip) {
        if (frameIndex != -1) {
            final Image image = getImage(SpriteRenderer.imageIds[frameIndex]);
            final int index = frameIndex << 2;
            drawFrameImage(graphics, image, frameBounds[index], frameBounds[index + 1], frameBounds[index + 2], frameBounds[index + 3], left, top, anchor, clip);
        }
    }

    /**
     * The whole sheet is drawn offset by the source corner so that only the frame's sub-rectangle
     * falls inside the clip. Example: srcLeft 16, width 8, left 40, HCENTER: alignedLeft is 36 and
     * the sheet is drawn at 20, so sheet columns 16 to 23 appear at 36 to 43.
     */
    private static void drawFrameImage(final Graphics graphics, final Image image, final int srcLeft, final int srcTop, final int srcWidth, final int srcHeight, final int left, final int top, final int anchor, final int[] clip) {
        setClipRect(graphics, clip);
        final int alignedLeft = left + alignOffsetX(srcWidth, anchor);
        final int alignedTop = top + alignOffsetY(srcHeight, anchor);
        graphics.clipRect(alignedLeft, alignedTop, srcWidth, srcHeight);
        if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
            graphics.drawImage(image, alignedLeft - srcLeft, alignedTop - srcTop, 0);
        }
    }

    public static void drawSequence(final Graphics graphics, final int sequenceIndex, final int left, final int top, final int flipMode, final int[] clip) {
        if (sequenceIndex == -1) {
            return;
        }
        short frame;
        // Each entry is four shorts: frame index, x offset and y offset come first. The loop stops
        // at the first negative frame. The clip is reset from the caller's rectangle on every
        // pass, so the clipRect of one frame does not narrow the next.
        for (int i = sequenceStart[sequenceIndex]; (frame = SpriteRenderer.sequenceData[(i << 2) + 0]) >= 0; ++i) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            byte imageId;
            // With flipMode 1, every frame is drawn from image 9 instead of its own sheet. Its
            // source column is taken from the right edge: image width minus srcLeft minus width.
            final Image image = getImage(imageId = ((flipMode == 1) ? 9 : SpriteRenderer.imageIds[frame]));
            final int boundsIndex = frame << 2;
            final byte frameWidth = SpriteRenderer.frameBounds[boundsIndex + 2];
            final byte frameHeight = SpriteRenderer.frameBounds[boundsIndex + 3];
            // Mirrors the frame about left. With left 100, width 10 and x offset 5, the unflipped
            // frame covers 105 to 115. Flipped, frameLeft is 100 - (10 + 10) = 80, so the clip
            // covers 85 to 95.
            final int frameLeft = (flipMode == 1) ? (left - (frameWidth + (SpriteRenderer.sequenceData[(i << 2) + 1] << 1))) : left;
            final int drawX = (flipMode == 1) ? (frameLeft - (getImage(imageId).getWidth() - SpriteRenderer.frameBounds[boundsIndex] - frameWidth) + alignOffsetX(frameWidth, 0)) : (frameLeft - SpriteRenderer.frameBounds[boundsIndex] + alignOffsetX(frameWidth, 0));
            final int drawY = top - SpriteRenderer.frameBounds[boundsIndex + 1] + alignOffsetY(frameHeight, 0);
            graphics.clipRect(frameLeft + SpriteRenderer.sequenceData[(i << 2) + 1], top + SpriteRenderer.sequenceData[(i << 2) + 2], frameWidth, frameHeight);
            if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                graphics.drawImage(image, drawX + SpriteRenderer.sequenceData[(i << 2) + 1], drawY + SpriteRenderer.sequenceData[(i << 2) + 2], 0);
            }
        }
    }

    /**
     * HCENTER is tested before RIGHT, so an anchor with both bits centres. Halving uses an
     * unsigned shift, so a width of 9 gives -4.
     */
    private static int alignOffsetX(final int size, final int anchor) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(size >>> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -size;
        }
        return 0;
    }

    private static int alignOffsetY(final int size, final int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(size >>> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -size;
        }
        return 0;
    }

    public static DataInputStream openResource(final String path) {
        return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + path));
    }

    /**
     * readFully blocks until all length bytes arrive or throws at end of stream.
     */
    public static byte[] readBytes(final DataInputStream dataInputStream, int length) throws Exception {
        final byte[] array = new byte[length];
        dataInputStream.readFully(array);
        return array;
    }

    /**
     * Each value is read as a big-endian short, as DataInputStream defines.
     */
    public static short[] readShorts(final DataInputStream dataInputStream, final int length) throws Exception {
        final short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    private static int alignShift(final int axis, final int value) {
        return -(value >>> SpriteRenderer.shiftTable[axis]);
    }

    // Returns true when the given rectangle lies completely outside rect.
    private static boolean liesOutside(final int[] rect, final int left, final int top, final int width, final int height) {
        // Sharing only an edge counts as outside.
        return rect[0] >= left + width || rect[1] >= top + height || rect[2] <= left || rect[3] <= top;
    }

    private static boolean intersectsViewport(final int[] rect) {
        // Tests overlap with GameCanvas.activeClipRect; the strict comparisons reject a zero-area
        // overlap.
        return Math.min(rect[2], GameCanvas.activeClipRect[2]) > Math.max(rect[0], GameCanvas.activeClipRect[0]) && Math.min(rect[3], GameCanvas.activeClipRect[3]) > Math.max(rect[1], GameCanvas.activeClipRect[1]);
    }

    public static void setClipRect(final Graphics graphics, final int[] clip) {
        // When there is no overlap the Graphics clip is left as it was, and the caller's following
        // clipRect narrows that earlier clip instead.
        if (intersectsViewport(clip)) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
    }

    /**
     * Returns false and leaves the clip untouched when the rectangles do not overlap. Otherwise
     * the left and top edges are raised to the clip's edges and the size shrinks to match: left 5
     * with width 10 against clip left 8 gives x 8 with width 7.
     */
    private static boolean clipToRect(final Graphics graphics, final int[] clip, final int left, final int top, final int width, final int height) {
        if (liesOutside(clip, left, top, width, height)) {
            return false;
        }
        final int clipLeft = (left > clip[0]) ? left : clip[0];
        final int clipTop = (top > clip[1]) ? top : clip[1];
        final int clipWidth = (left < clip[0]) ? ((width > clip[0] - left) ? (width - (clip[0] - left)) : 0) : width;
        final int clipHeight = (top < clip[1]) ? ((height > clip[1] - top) ? (height - (clip[1] - top)) : 0) : height;
        graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        return true;
    }

    /**
     * Glyphs are cut from image 0 using originX and originY. The low two anchor bits pick the
     * horizontal alignment and the higher bits the vertical one. A negative code draws nothing but
     * still returns defaultWidth, so it advances like a space.
     */
    public static int drawChar(final Graphics graphics, final int c, final int left, final int top, final int anchor, final int[] clip) {
        final int charWidth = getCharWidth(c);
        if (c >= 0) {
            final int height = SpriteRenderer.defaultHeight;
            final int charLeft = left + alignShift(anchor & 0x3, charWidth);
            final int charTop = top + alignShift(anchor >>> 2, height);
            if (clipToRect(graphics, clip, charLeft, charTop, charWidth, height)) {
                graphics.drawImage(SpriteRenderer.images[0], charLeft - SpriteRenderer.originX[c], charTop - SpriteRenderer.originY[c], Graphics.TOP | Graphics.LEFT);
            }
        }
        return charWidth;
    }

    private static int getCharWidth(final int c) {
        return (c < 0) ? SpriteRenderer.defaultWidth : SpriteRenderer.charWidths[c];
    }

    public static int getTextWidth(final int textIndex) {
        return measureText(SpriteRenderer.textData, SpriteRenderer.textOffsets[textIndex], SpriteRenderer.textOffsets[textIndex + 1]);
    }

    /**
     * Adds 1 - charSpacing between characters but not after the last one. For widths 4, 5 and 3
     * with charSpacing 0, the result is 4+1+5+1+3 = 13. An empty range gives 0.
     */
    public static int measureText(final byte[] array, final int textStart, final int textEnd) {
        int width = 0;
        if (textStart < textEnd) {
            final int spacing = 1 - SpriteRenderer.charSpacing;
            for (int i = textStart; i < textEnd; ++i) {
                width += getCharWidth(array[i]) + spacing;
            }
            width -= spacing;
        }
        return width;
    }

    public static int getLineHeight() {
        return SpriteRenderer.defaultHeight;
    }

    public static void drawText(final Graphics graphics, final int textIndex, final int left, final int top, final int anchor, final int[] clip) {
        if (textIndex != -1) {
            drawTextBytes(graphics, SpriteRenderer.textData, SpriteRenderer.textOffsets[textIndex], SpriteRenderer.textOffsets[textIndex + 1], left, top, anchor, clip);
        }
    }

    public static void drawTextBytes(final Graphics graphics, final byte[] text, int start, final int end, int x, int y, final int anchor, final int[] clip) {
        // The text is measured only when a horizontal alignment needs its width.
        if ((anchor & 0x3) != 0x0) {
            x += alignShift(anchor & 0x3, measureText(text, start, end));
        }
        if (anchor >>> 2 != 0) {
            y += alignShift(anchor >>> 2, SpriteRenderer.defaultHeight);
        }
        while (start < end) {
            // Advances by the glyph width plus the same spacing measureText uses, so a
            // left-anchored run ends where the measured width says.
            x += 1 - SpriteRenderer.charSpacing + drawChar(graphics, text[start], x, y, 0, clip);
            ++start;
        }
    }

    /**
     * Copies the text's bytes and passes its start as the offset, so the returned positions index
     * textData directly.
     */
    public static short[] wrapText(final int textIndex, final int maxWidth) {
        if (textIndex == -1) {
            return null;
        }
        final short start = SpriteRenderer.textOffsets[textIndex];
        return splitLines(copyRange(SpriteRenderer.textData, start, 1, SpriteRenderer.textOffsets[textIndex + 1] - start), start, maxWidth);
    }

    // -2 marks a forced line break, -1 a possible break point.
    public static short[] splitLines(final byte[] text, final int offset, final int maxWidth) {
        // Returns line starts followed by the text end, so line k spans result[k] to result[k +
        // 1]. Example with all widths 4, charSpacing 0, maxWidth 10 and the bytes a b -1 c d -1 e
        // f: at the second -1 the line is too wide, so a line starts at 3. At the end, c d -1 e f
        // is too wide, so another starts at 6. The result is 0, 3, 6, 8 plus the offset.
        if (text == null || maxWidth == 0) {
            return null;
        }
        final short[] breaks = new short[100];
        short lineStart = 0;
        short lastBreak = 0;
        short pos = 0;
        short count = 0;
        while (pos < text.length) {
            // Before a forced break, a line that is too wide is split once at the last break
            // point. Both lineStart and lastBreak then move past the marker.
            if (text[pos] == -2) {
                if (measureText(text, lineStart, pos) > maxWidth) {
                    final short slot = count;
                    count = (short)(slot + 1);
                    breaks[slot] = lineStart;
                    breaks[count++] = (short)(lastBreak + 1);
                }
                else {
                    breaks[count++] = lineStart;
                }
                lineStart = (short)(pos + 1);
                lastBreak = (short)(pos + 1);
            }
            else if (text[pos] == -1) {
                // An overflowing line closes, and the next one begins just after the previous
                // break point, not at this one.
                if (measureText(text, lineStart, pos) > maxWidth) {
                    breaks[count++] = lineStart;
                    lineStart = (short)(lastBreak + 1);
                }
                lastBreak = pos;
            }
            ++pos;
        }
        short total;
        // The trailing segment gets the same single split at the last break point when it
        // overflows.
        if (measureText(text, lineStart, pos) > maxWidth) {
            final short slot = count;
            total = (short)(slot + 1);
            breaks[slot] = lineStart;
            breaks[total++] = (short)(lastBreak + 1);
        }
        else {
            total = (short)(count + 1);
            breaks[count] = lineStart;
        }
        // One extra slot holds the end position as a sentinel.
        final short[] result = new short[total + 1];
        for (byte i = 0; i < total; ++i) {
            result[i] = (short)(breaks[i] + offset);
        }
        result[total] = (short)(text.length + offset);
        return result;
    }

    public static boolean containsShort(final short value, final short[] array) {
        for (int i = 0; i <= array.length - 1; ++i) {
            if (value == array[i]) {
                return true;
            }
        }
        return false;
    }

    public static byte[] copyBytes(final byte[] array, final int length) {
        // A negative length returns the same array with no copy. Otherwise the result is
        // truncated, or zero-padded, to length.
        if (length < 0) {
            return array;
        }
        final byte[] copy = new byte[length];
        System.arraycopy(array, 0, copy, 0, (array.length > length) ? length : array.length);
        return copy;
    }

    public static short[] copyShorts(final short[] array, final int length) {
        if (length < 0) {
            return array;
        }
        final short[] copy = new short[length];
        System.arraycopy(array, 0, copy, 0, (array.length > length) ? length : array.length);
        return copy;
    }

    public static byte[] copyRange(final byte[] array, final int start, final int rows, final int rowLength) {
        // Copies rows * rowLength consecutive bytes from start.
        final byte[] copy = new byte[rows * rowLength];
        System.arraycopy(array, start, copy, 0, copy.length);
        return copy;
    }

    /**
     * Removes rows * rowLength elements at start and inserts the replacement there. Length 10,
     * start 2, one row of 3 and a 2-byte replacement give length 9: bytes 0 and 1 are kept, the
     * replacement goes to 2 and 3, and old bytes 5 to 9 move to 4 to 8.
     */
    public static byte[] replaceBytes(final byte[] array, final byte[] replacement, final int start, final int rows, final int rowLength) {
        final int length = replacement.length;
        final byte[] bytes = copyBytes(array, array.length - rowLength * rows + length);
        System.arraycopy(replacement, 0, bytes, start, length);
        System.arraycopy(array, start + rows * rowLength, bytes, start + length, array.length - (start + rows * rowLength));
        return bytes;
    }

    /**
     * The same splice as replaceBytes, applied to shorts.
     */
    public static short[] replaceShorts(final short[] array, final short[] replacement, final int start, final int rows, final int rowLength) {
        final int length = replacement.length;
        final short[] shorts = copyShorts(array, array.length - rowLength * rows + length);
        System.arraycopy(replacement, 0, shorts, start, length);
        System.arraycopy(array, start + rows * rowLength, shorts, start + length, array.length - (start + rows * rowLength));
        return shorts;
    }
}
