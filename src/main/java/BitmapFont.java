/*
 * Draws text from a bitmap font atlas and per-language string tables onto a MIDP Graphics. load
 * reads the glyph metrics, the character map and the atlas image, and loadLines reads every
 * language's byte-coded strings. All state is held in static fields, so both must run before
 * anything is measured or drawn. Text is a run of glyph codes in which -1 marks a space and -2 a
 * line break. encode builds such codes from a String, wrap splits a code range into rows by width,
 * and drawTextLines scrolls and draws those rows through drawRange and drawGlyph.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private static Image glyphs;
    /**
     * Per glyph code, the atlas position of its cell; the signed bytes are masked with 255 when
     * used, so positions run 0..255.
     */
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    /**
     * Advance width per glyph code; its length also decides which codes drawGlyph actually draws.
     */
    private static byte[] glyphWidths;
    /**
     * Serves both as the height of every glyph cell and as the distance between wrapped rows.
     */
    private static byte lineHeight;
    /**
     * Width given to codes beyond the width table, such as a space (-1 masked to 255) when the
     * table is shorter than 256.
     */
    private static byte defaultWidth;
    private static byte charSpacing;
    
    /**
     * Characters read from the .map file; encode turns the number of newlines before a character
     * into its glyph code.
     */
    private static String charMap;
    
    /**
     * Indexed by language: the glyph codes of all of that language's texts, laid end to end.
     */
    private static byte[][] lineData;
    /**
     * Indexed by language, then text id: entries id and id + 1 bracket that text inside lineData.
     */
    private static short[][] lineOffsets;
    /**
     * Indexed by an alignment value: 0 shifts by 31, giving 0 for any non-negative size
     * (left/top); 1 halves the size (centre); 2 uses the full size (right/bottom).
     */
    public final static int[] ALIGN_SHIFTS = new int[] { 31, 1, 0 };
    public static int currentLang = 0;
    
    public static final void load(String fontName)
    {
        try
        {
            // The .def layout is a glyph count, then x offsets, y offsets and widths (one byte
            // each per glyph), then line height, default width and spacing.
            DataInputStream stream = openStream(fontName + ".def");
            
            final int symbolCount = stream.readUnsignedByte();
            
            glyphOffsetX = readBytes(stream, symbolCount);
            glyphOffsetY = readBytes(stream, symbolCount);
            glyphWidths = readBytes(stream, symbolCount);
            lineHeight = stream.readByte();
            defaultWidth = stream.readByte();
            charSpacing = stream.readByte();

            // The spacing read from the file is discarded, so glyphs are placed edge to edge.
            charSpacing = 0;
            stream.close();

            loadMap(fontName + ".map");
            glyphs = Image.createImage("/" + fontName + ".png");
        }
        catch(Exception e) 
        {
            // Any failure leaves whatever fields were already assigned in place.
            e.printStackTrace();
        }
    }
    
    private static final void loadMap(String fileName)
    {
        char character;
        DataInputStream stream = openStream(fileName);
        charMap = "";
        try
        {
            // After the header, the rest of the stream is 16-bit characters stored low byte first,
            // unlike DataInputStream's big-endian readShort.
            stream.skip(2L); // skip the two-byte header
            boolean bIsDone = false;
            while(!bIsDone)
            {
                try
                {
                    // Reading stops at the first exception, normally end of stream; an odd
                    // trailing byte is dropped.
                    final byte lsb = stream.readByte();
                    final byte msb = stream.readByte();
                    character = (char)((msb & 0xff) << 8 | lsb & 0xff);
                    
                    charMap += character;
                    
                }
                catch(Exception e) 
                {
                    bIsDone = true;
                }
            }
        
            try
            {
                stream.close();
            }
            catch(Exception e) 
            {
            }
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    private static DataInputStream openStream(final String fileName)
    {
        // Resources are looked up from the jar root via the midlet's class; a missing one gives a
        // null stream, so the first read throws and the caller's catch handles it.
        return new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/" + fileName));
    }
    
    private static byte[] readBytes(final DataInputStream stream, final int size) throws IOException
    {
        final byte[] out = new byte[size];
        stream.readFully(out);
        
        return out;
    }

    private static short[] readShorts(final DataInputStream stream, final int size) throws IOException
    {
        final short[] out = new short[size];
        for (int i = 0; i < size; ++i)
        {
            // Each value is read as a big-endian signed short.
            out[i] = stream.readShort();
        }
        
        return out;
    }
    
    public final static void drawSymbol(final Graphics gc, final int textId, final int x, final int y, final int align)
    {
        // Id -1 draws nothing; other negative ids are resolved by getLineCodes.
        if (textId == -1)
        {
            return;
        }
        else
        {
            drawGlyphs(gc, getLineCodes(textId, currentLang), x, y, align);
        }
    }

    public final static void drawGlyphs(final Graphics gc, final byte[] codes, final int x, final int y, final int align)
    {
        drawRange(gc, codes, 0, codes.length, x, y, align);
    }
    
    private static void drawRange(final Graphics graphics, final byte[] codes, final int start, final int end, final int x, final int y, final int align)
    {
        try
        {
            int currentX = x;
            int currentY = y;
            
            // The low two bits of align pick the horizontal alignment, the bits above them the
            // vertical. For example, align 9 (1 | 2 << 2) centres the text on x and puts its
            // bottom at y.
            if ((align & 3) != 0) //HORIZONTAL, NOT VERTICAL
            {
                currentX += alignOffset(align & 3, measure(codes, start, end));
            }

            if ((align >>> 2) != 0) //VERTICAL, NOT HORIZONTAL
            {
                currentY += alignOffset(align >>> 2, lineHeight);
            }
            
            for (int i = start; i < end; i++)
            {
                // Each glyph is drawn left/top anchored at the running position, which then
                // advances by the glyph's width plus the spacing.
                currentX += charSpacing + drawGlyph(graphics, codes[i] & 255, currentX, currentY, 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // drawGlyph narrows the clip to one glyph cell, so the full screen clip is restored for
        // later drawing, even after an exception.
        graphics.setClip(0, 0, Menu.W, Menu.H);
    }
    
    public final static void loadLines(final String fileName)
    {
        int count = 0;
        // Language tables are counted by probing consecutive resources /t0, /t1, … until one is
        // missing. The files actually read use the fileName prefix.
        while (Menu.fileExist("/t" + count))
        {
            ++count;
        }

        lineOffsets = new short[count][];
        lineData = new byte[count][];
        
        for (int i = 0; i < count; ++i)
        {
            try
            {
                DataInputStream stream = openStream(fileName + "" + i);
                // Each language file holds an unsigned count of offsets, the offsets, an unsigned
                // byte count and the code bytes. There is one more offset than there are texts.
                final int offsets = stream.readUnsignedShort();
                lineOffsets[i] = readShorts(stream, offsets);
                final int data = stream.readUnsignedShort();
                lineData[i] = readBytes(stream, data);
                stream.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public final static int drawGlyph(final Graphics canvas, final int glyph, final int x, final int y, final int flags)
    {
        final int width = glyphWidth(glyph);
        // Codes outside the width table are not drawn but still return defaultWidth, so the caller
        // leaves a gap for them.
        if (glyph < glyphWidths.length)
        {
            final byte height = lineHeight;
            final int drawX = x + alignOffset(flags & 3, width);
            final int drawY = y + alignOffset(flags >>> 2, height);
            // The clip exposes only this glyph's width by lineHeight cell. The whole atlas is then
            // drawn shifted so that the glyph's atlas position lands on drawX, drawY.
            canvas.setClip(drawX, drawY, width, height);
            canvas.drawImage(glyphs, drawX - (glyphOffsetX[glyph] & 255), drawY - (glyphOffsetY[glyph] & 255), Graphics.TOP | Graphics.LEFT);
        }
        
        return width;
    }

    private static int glyphWidth(final int glyph)
    {
        // Codes arrive as signed bytes; masking maps -1 to 255 and -2 to 254 before the table
        // lookup.
        final int v = glyph & 255;
        if (v >= glyphWidths.length)
        {
            return defaultWidth;
        }
        
        return glyphWidths[v];
    }
    
    public final static int measureLine(final int textId, final int lang)
    {
        return measure(lineData[lang], lineOffsets[lang][textId], lineOffsets[lang][textId + 1]);
    }
    
    private static int measure(final byte[] data, final int start, final int end)
    {
        int width = 0;
        
        // Width is the sum of glyph widths plus one spacing between neighbours. With widths 5, 6,
        // 4 and spacing 1, that is 5+1+6+1+4+1-1 = 17. An empty range measures 0.
        if (start < end)
        {
            final byte space = charSpacing;
            for (int c = start; c < end; c++)
            {
                width += glyphWidth(data[c]) + space;
            }
            
            width -= space;
        }
        
        return width;
    }
    
    private static int getLineHeight()
    {
        return lineHeight;
    }

    private static int alignOffset(final int align, final int size)
    {
        // With size 20, align 1 gives -10 and align 2 gives -20, moving the anchor to the centre
        // or the far edge.
        return -(size >>> ALIGN_SHIFTS[align]);
    }
    
    public final static byte[] getLineCodes(final int textId, final int lang)
    {
        byte[] out;
        
        // Non-negative ids copy the stored text. Negative ids start as a lone space code and may
        // be replaced by the switch below.
        if (textId >= 0)
        {
            out = copyRange(lineData[lang], lineOffset(textId, lang), lineLength(textId, lang));
        }
        else
        {
            out = new byte[] {(byte)-1};
        }
        
        switch (textId)
        {
            // -3 builds text 12, a space, then text 15 or 16 depending on Data.isVibraOn; -2 does
            // the same with text 11 and Data.isSoundOn.
            case -3:
            {
                byte[] body = copyRange(lineData[lang], lineOffset(12, lang), lineLength(12, lang));
                out = concat(body, getLineCodes(Data.isVibraOn ? 15 : 16, lang), (byte)-1);
                break;
            }
            
            case -2:
            {
                byte[] body = copyRange(lineData[lang], lineOffset(11, lang), lineLength(11, lang));
                out = concat(body, getLineCodes(Data.isSoundOn ? 15 : 16, lang), (byte)-1);
                break;
            }
            
            default:
            {
                // Ids from -10 down select text 0 of another language: -12 gives language 2's
                // first text, whatever currentLang is.
                if (textId <= -10)
                {
                    final int index = -textId - 10;
                    out = copyRange(lineData[index], lineOffset(0, index), lineLength(0, index));
                }
            }
        }
        
        return out;
    }

    private static int lineOffset(final int textId, final int lang)
    {
        // Masking reads the stored short as unsigned, so offsets up to 65535 are usable.
        return lineOffsets[lang][textId] & 65535;
    }
    
    private static int lineLength(final int textId, final int lang)
    {
        return lineOffset(textId + 1, lang) - lineOffset(textId, lang);
    }
    
    private static byte[] copyRange(final byte[] data, final int offset, final int length)
    {
        final byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, out.length);
        return out;
    }
    
    public static final byte[] concat(final byte[] data1, final byte[] data2, final byte separation)
    {
        // The result is data1, then one separator byte, then data2, so its length is the two
        // lengths plus one.
        byte[] nb = new byte[data1.length + data2.length + 1];
        System.arraycopy(data1, 0, nb, 0, data1.length);
        nb[data1.length] = separation;
        System.arraycopy(data2, 0, nb, data1.length + 1, data2.length);
        return nb;
    }
    
    public static short[] wrapLine(final int textId, final int maxWidth)
    {
        return wrap(lineData[currentLang], lineOffsets[currentLang][textId], lineOffsets[currentLang][textId + 1], maxWidth);
    }
    
    // Returns the start offsets of the wrapped rows; the last entry is the end offset.
    public static short[] wrap(final byte[] data, final int start, final int end, final int maxWidth)
    {
        // Resets the shared Menu.scroll as a side effect of every call, including the calls that
        // return null.
        Menu.scroll = 0;
        if (data == null)
        {
            return null;
        }
        
        if (maxWidth == 0)
        {
            return null;
        }
        
        // Row starts are collected in a fixed 100-entry buffer.
        final int[] wrap = new int[100];
        // pos is where the current row starts. lastPos is the position of the last space seen, or
        // the position just after a line break.
        int lastPos, pos = lastPos = start;
        int wrapItr = 0;
        
        // For example, with 3-pixel glyphs, no spacing, a 3-pixel space and maxWidth 20, "AAA BBB
        // CCC" (indices 0..10): at i=7, 0..7 measures 21, so row 0 is recorded and pos becomes 4.
        // At the end, 4..11 measures 21, so 4 and 8 are recorded, and the result is {0, 4, 8, 11}.
        int i = start;
        for (; i < end; ++i)
        {
            if (data[i] == -2)
            {
                // A line break always ends the row. If the row is already too wide, it is also
                // split once after the last space, and that split is not measured again.
                if (measure(data, pos, i) >= maxWidth)
                {
                    wrap[wrapItr++] = pos;
                    wrap[wrapItr++] = lastPos + 1;
                }
                else
                {
                    wrap[wrapItr++] = pos;
                }
                
                pos = i + 1;
                lastPos = i + 1;
            }
            else if (data[i] == -1)
            {
                // At a space, an overlong row is closed and the next row starts just after the
                // previous space. Only one break is made per space.
                if (measure(data, pos, i) >= maxWidth)
                {
                    wrap[wrapItr++] = pos;
                    pos = lastPos + 1;
                }
                
                lastPos = i;
            }
        }
        
        if (measure(data, pos, i) >= maxWidth)
        {
            wrap[wrapItr++] = pos;
            wrap[wrapItr++] = lastPos + 1;
        }
        else
        {
            wrap[wrapItr++] = pos;
        }
        
        final short[] out = new short[wrapItr + 1];
        for (int b = 0; b < wrapItr; ++b)
        {
            out[b] = (short) wrap[b];
        }
        
        // The end offset is appended, so row k spans out[k] to out[k+1], and the row count is
        // out.length - 1.
        out[wrapItr] = (short) end;
        
        return out;
    }
    
    public static int drawText(final Graphics graphics, final short[] wrap, final int topLine, final int[] bounds, final int align)
    {
        return drawTextLines(graphics, lineData[currentLang], wrap, topLine, bounds, align);
    }
    
    public static int drawTextLines(final Graphics graphics, final byte[] charCodes, final short[] wrap, int topLine, final int[] bounds, int align)
    {
        if (wrap == null || charCodes == null)
        {
            return topLine;
        }
        
        // bounds is read as {left, top, right, bottom}.
        int visibleLines = (bounds[3] - bounds[1]) / getLineHeight();
        // Centres the shown rows vertically: with a height of 100, lineHeight 12 (8 visible lines)
        // and 5 rows, the offset is (100 - 60) / 2 = 20.
        final int offsetY = (bounds[3] - bounds[1] - Math.min(visibleLines, wrap.length - 1) * getLineHeight()) / 2;
        
        // Scrolling moves one row per call while a key is held; the caller must keep the returned
        // topLine for the next call.
        if (Menu.keys[Menu.UP])
        {
            if (topLine > 0)
            {
                --topLine;
            }
            
            if (topLine < 0)
            {
                topLine = 0;
            }
        }
        else if (Menu.keys[Menu.DOWN] && wrap.length > visibleLines)
        {
            // topLine stops at rows - visibleLines, so the last page stays full.
            if (topLine < wrap.length - 1 - visibleLines)
            {
                ++topLine;
            }
            
            if (visibleLines > wrap.length)
            {
                topLine = 0;
                visibleLines = wrap.length - 1 - visibleLines;
            }
        }
        
        if (topLine < 0)
        {
            topLine = 0;
        }
        
        for (int i = topLine; i < topLine + visibleLines; ++i)
        {
            if (i + 1 < wrap.length)
            {
                int x = (bounds[2] + bounds[0]) / 2;
                int y = offsetY + bounds[1] + getLineHeight() * (i - topLine);
                
                // Left (0) and right (2) alignment place rows from the top edge without the
                // centring offset. Any other value centres both ways and forces align to 1 for
                // this and later rows.
                if (align == 0)
                {
                    x = bounds[0] + 2;
                    y = bounds[1] + getLineHeight() * (i - topLine);
                }
                else if (align == 2)
                {
                    x = bounds[2] - 3;
                    y = bounds[1] + getLineHeight() * (i - topLine);
                }
                else
                {
                    align = 1;
                }
                
                // Rows include their trailing space or line-break code, which is drawn like any
                // other code.
                drawRange(graphics, charCodes, wrap[i], wrap[i + 1], x, y, align);
            }
        }
        
        return topLine;
    }
    
    public static final byte[] encode(final String string)
    {
        int index = 0;
        final byte[] data = new byte[string.length()];
        
        try
        {
            for (int i = 0; i < string.length(); ++i)
            {
                index = 0;
                // Spaces and carriage returns become -1 and newlines become -2. Other characters
                // get the number of newlines before their first match in charMap, so characters on
                // the same map line share one code.
                if (string.charAt(i) == ' ')
                {
                    data[i] = -1;
                }
                else if (string.charAt(i) == '\n')
                {
                    data[i] = -2;
                }
                else if (string.charAt(i) == '\r')
                {
                    data[i] = -1;
                }
                else
                {
                    for (int j = 0; j < charMap.length(); ++j)
                    {
                        if (charMap.charAt(j) == '\n')
                        {
                            ++index;
                        }
                        
                        if (charMap.charAt(j) == string.charAt(i))
                        {
                            data[i] = (byte) index;
                            break;
                        }
                        
                        // Stays -1 unless a match breaks out of the loop, so unknown characters
                        // are treated as spaces.
                        data[i] = -1;
                    }
                }
            }
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        
        return data;
    }
    
    public static int getLangCount()
    {
        // One entry per loaded language table.
        return lineOffsets.length;
    }
}
