/*
 * Draws text with a bitmap font, using a per-language table of encoded strings. loadFonts must run
 * before drawing or stringToByte: it reads each symbol's spot and width in one font image, plus a
 * character map whose line k lists the characters drawn by symbol k. loadTexts loads one offset
 * table and one byte block per language, and a text is the bytes between two consecutive offsets.
 * Encoded text uses -1 for a space and -2 for a line break. parseText splits a text into lines
 * that fit a width, and renderParseText draws those lines with scrolling and a scroll bar.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontText
	{
    private static Image fontImg;
    private static byte[] fontX;
    private static byte[] fontY;
    private static byte[] fontW;
    private static byte fontH;
    private static byte fontSpace;
    private static byte fontDx;
    private static String mapFile;
    private static byte[][] mTexts;
    private static short[][] mTextIndexes;
    /**
     * The low two bits pick the horizontal anchor (0 left, 1 centre, 2 right) and the bits above
     * pick the vertical one, so AA_CB is 1 plus 8.
     */
    public static final int AA_LT = 0,
                            AA_LC = 4,
                            AA_LB = 8,
                            
                            AA_CT = 1,
                            AA_CC = 5,
                            AA_CB = 9,
                            
                            AA_RT = 2,
                            AA_RC = 6,
                            AA_RB = 10;
                            
    /**
     * Indexed by an anchor value, this turns a size into its offset: a shift of 31 gives 0 for any
     * non-negative size below 2^31, 1 gives half, and 0 gives the whole size.
     */
    public static final int[] anchorShift = {31, 1, 0};
    public static final byte TCHAR_SPACE    = -1,
                             TCHAR_NEW_LINE = -2;
    public static byte[][] lang;
    public static int curLang=0;
    public static final void loadFonts(String name)
    {
      try
      {
        // The definition file holds a symbol count byte, then that many x, y and width bytes for
        // the symbols in the image, then the height, space width and letter gap.
        DataInputStream dis = getFile(name+".def");
        int num = dis.readUnsignedByte();
        fontX = readByteArray(dis, num);
        fontY = readByteArray(dis, num);
        fontW = readByteArray(dis, num);
        fontH = dis.readByte();
        fontSpace = dis.readByte();
        fontDx = dis.readByte();
        // The letter gap read from the file is discarded, so symbols are drawn with no extra gap.
        fontDx = 0;
        dis.close();
        loadMap(name+".map");
        fontImg = Image.createImage("/-/"+name+".png");

      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    private static final void loadMap(String s)
    {
        DataInputStream dis=getFile(s);
        mapFile="";
        try {
           int cnt=0;
           // skip the two-byte header
           dis.skip(2);
           // Reads little-endian UTF-16 characters until it has counted one line break per symbol,
           // so that line k of mapFile belongs to symbol k.
           while(cnt<fontW.length)
           {
            int c1 = dis.read();
            int c2 = dis.read();
              // little-endian 16-bit character
              int code=(((c2&0xFF) << 8)|(c1&0xFF));
             char c=(char)(code);
             if(c=='\n')
             cnt++;
             mapFile+=c;
           }
          try{dis.close();}
          catch(Exception e){e.printStackTrace();
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    public static final DataInputStream getFile(String a_Name)
	{
		return new DataInputStream(Mid.ins.getClass().getResourceAsStream("/-/"+a_Name));
	}
	
	public static final byte[] readByteArray(DataInputStream a_dis, int a_iSize) throws Exception
	{
		byte[] result = new byte[a_iSize];
		a_dis.readFully(result);
		return result;
	}
	
	public static final short[] readShortArray(DataInputStream a_dis, int a_iSize) throws Exception
	{
		short[] result = new short[a_iSize];
		for (int i = 0; i < a_iSize; i++)
		{
			result[i] = a_dis.readShort();
		}
		return result;
	}
	
	public static final void renderText(Graphics a_g, int a_iTextId, int a_iX, int a_iY, int a_iAnchor)
	{
           
            if(a_iTextId!=-1)
            {
		byte[] txt = textByIndex(a_iTextId,curLang);
		renderText(a_g, txt, a_iX, a_iY, a_iAnchor);
            }
	}
  
  public static final void renderText(Graphics a_g, int a_iTextId, int a_iX, int a_iY, int a_iAnchor,int lang)
	{
           
            if(a_iTextId!=-1)
            {
		byte[] txt = textByIndex(a_iTextId,lang);
		renderText(a_g, txt, a_iX, a_iY, a_iAnchor);
            }
	}
	
	public static final void renderText(Graphics a_g, byte[] a_Text, int a_iX, int a_iY, int a_iAnchorXY)
	{
		renderText(a_g, a_Text, 0, a_Text.length, a_iX, a_iY, a_iAnchorXY);
	}
	
	public static final void renderText(Graphics a_g, byte[] a_Text, int a_iIndexFrom, int a_iIndexTo, int a_iX, int a_iY, int a_iAnchorXY)
	{
		try
		{
			// The horizontal offset needs the width of the whole range, so it is measured before
			// any symbol is drawn. For example, a 40-pixel text anchored at the centre moves x
			// left by 20.
			if ((a_iAnchorXY & 0x03) != AA_LT)
			{
				a_iX += anchorOffset(a_iAnchorXY & 0x03, textWidth(a_Text, a_iIndexFrom, a_iIndexTo));
			}
			if ((a_iAnchorXY >>> 0x02) != 0)
			{
				a_iY += anchorOffset(a_iAnchorXY >>> 0x02, fontH);
			}
			for (int i = a_iIndexFrom; i < a_iIndexTo; i++)
			{
				// Bytes are masked to 0..255, so the space byte -1 arrives as 255.
				a_iX += fontDx + renderSymbol(a_g, a_Text[i] & 0xFF, a_iX, a_iY, AA_LT);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// renderSymbol narrows the clip to each glyph, so the full-screen clip is restored here,
		// even after an exception.
		a_g.setClip(0, 0, Menu.W, Menu.H);
	}

	public static final void loadTexts(String name)
	{
		int cnt = 0;
		while(true)
		{
			// Counts the files t0, t1 and so on up to the first missing one; that count sizes both
			// language tables.
			if (!Menu.fileExist("/-/t" + cnt))
		   break;
		   cnt++;
		}
      mTextIndexes = new short[cnt][];
      mTexts = new byte[cnt][];
	   for (int i = 0; i < cnt; i++)
	   {
		   try
		   {
			   DataInputStream dis = getFile(name +""+ i);
               // Each language file holds a count and that many offsets, then a length and that
               // many text bytes.
               mTextIndexes[i] = readShortArray(dis, dis.readUnsignedShort());
               mTexts[i] = readByteArray(dis, dis.readUnsignedShort());
               dis.close();
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
      }
   }
	
	public static final int renderSymbol(Graphics a_g, int a_iSymbolId, int a_iX, int a_iY, int a_iAnchorXY)
	{
		int iSymbolW = symbolWidth(a_iSymbolId);
		// Only symbols within the font are drawn. Higher IDs, which include the space and
		// line-break bytes when the font has fewer symbols, only advance x.
		if (a_iSymbolId <= fontW.length)
		{
			int iSymbolH = fontH;
			a_iX += anchorOffset(a_iAnchorXY & 0x03, iSymbolW);
			a_iY += anchorOffset(a_iAnchorXY >>> 0x02, iSymbolH);
			// The clip cuts out one glyph cell, and the whole font image is drawn shifted so that
			// the glyph's spot lands at x, y.
			a_g.setClip(a_iX, a_iY, iSymbolW, iSymbolH);
			a_g.drawImage(fontImg, a_iX - (fontX[a_iSymbolId] & 0xFF), a_iY - (fontY[a_iSymbolId] & 0xFF), Graphics.TOP | Graphics.LEFT);
		}
		return iSymbolW;
	}
	
	public static final int symbolWidth(int a_iSymbolId)
	{
      int ID = a_iSymbolId & 0xff;
      // IDs beyond the symbol count take the space width.
      if(ID>fontW.length)
        return fontSpace;
      return fontW[ID];
	}
	
	public static final int textWidth(int a_iTextId,int lang)
	{
		return textWidth(mTexts[lang], mTextIndexes[lang][a_iTextId], mTextIndexes[lang][a_iTextId+1]);
	}
	
	public static final int textWidth(byte[] a_iText, int a_iIndexFrom, int a_iIndexTo)
	{
		int result = 0;
                if (a_iIndexFrom < a_iIndexTo)
                {
                    int dx = fontDx;
                    // Each symbol adds its width plus the gap, and the final gap is removed
                    // afterwards. Widths 5 and 6 with a gap of 1 give 12, and an empty range gives
                    // 0.
                    for (int i = a_iIndexFrom; i < a_iIndexTo; i++)
                    {
                            result += symbolWidth(a_iText[i]) + dx;
                    }
                    result -= dx;
                }
		return result;
	}
	
	public static final int textHeight()
	{
		return fontH;
	}
	
	public static final int anchorOffset(int a_iAnchor, int a_iSize)
	{
		return -(a_iSize >>> anchorShift[a_iAnchor]);
	}
	
	public static final byte[] textByIndex(int index,int lang)
	{
            // A negative index yields a single space byte instead of a table lookup.
            byte[] temp =index>=0?
            submass_of_mass(mTexts[lang], textIndex(index,lang),textLength(index,lang)):new byte[]{-1};
          
            switch(index)
            {
              // These labels are built at run time from the option text, a space byte, and the
              // text chosen by whether the setting is on.
              case Data.T_SOUND_UNIQ:
                temp=submass_of_mass(mTexts[lang], textIndex(Data.T_OPTION_SOUND,lang),textLength(Data.T_OPTION_SOUND,lang));
                if(Data.isSoundOn)
                 temp = concatTexts(temp, textByIndex(Data.T_OPTION_ON,lang), (byte)-1);
                 else
                 temp = concatTexts(temp, textByIndex(Data.T_OPTION_OFF,lang), (byte)-1);
                break;
              case Data.T_VIBRA_UNIQ:
                temp=submass_of_mass(mTexts[lang], textIndex(Data.T_OPTION_VIBRA,lang),textLength(Data.T_OPTION_VIBRA,lang));
                if(Data.isVibraOn)
                  temp = concatTexts(temp, textByIndex(Data.T_OPTION_ON,lang), (byte)-1);
                 else
                  temp = concatTexts(temp, textByIndex(Data.T_OPTION_OFF,lang), (byte)-1);
                break;
            }
                
          // indexes from -10 down select the first text of language (-index - 10)
          if(index<=-10)
          {
            // For example, -12 selects language 2.
            index=-index;
            index-=10;
            lang=index;
            temp=submass_of_mass(mTexts[lang], textIndex(0,lang),textLength(0,lang));
          }
          
            return temp;
	}
	
	public static final int textIndex(int index,int lang)
	{
		// Offsets are read unsigned, so a language block can use offsets up to 65535.
		return mTextIndexes[lang][index] & 0xFFFF;
	}
	
	public static final int textLength(int index,int lang)
	{
		// This needs the entry after index, so every offset table holds one entry past its last
		// text.
		return textIndex(index + 1,lang) - textIndex(index,lang);
	}
        
    public static byte[] submass_of_mass(byte[] mass,int ind,int lenght)
    {
     byte[] result = new byte[ lenght ];
     System.arraycopy(mass, ind, result, 0, result.length);
     return result;
    }
  public static final byte[] concatTexts(byte[] text1, byte[] text2, byte delim)
	{
		// The result is one byte longer than both texts together, to hold the delimiter between
		// them.
		byte[] res = new byte[text1.length + text2.length + 1];
		System.arraycopy(text1, 0, res, 0, text1.length);
		res[text1.length] = delim;
		System.arraycopy(text2, 0, res, text1.length + 1, text2.length);
		return res;
	}

  public static short[] parseText(int textId, int wid)
  {
    // A missing text gives a one-line array holding only offset 0.
    if(textId == -1)
      return new short[1];
    return parseText( mTexts[curLang], mTextIndexes[curLang][textId], mTextIndexes[curLang][textId + 1], wid);
  }
  /**
   * Returns the start offset of each line followed by indTo, so line k spans entries k and k+1.
   * a_first is the current line start and a_second the last space seen; a line that reaches the
   * width is broken after that space. Example with every symbol 5 wide, no gap and width 30: "ab
   * cd ef" at offsets 0..7 gives {0, 6, 8}, which is the lines "ab cd " and "ef".
   */
  public static short[] parseText(byte[] text, int indFrom,int indTo, int width) //parse text for others strings
  {
	   // The shared scroll position is reset whenever a text is split anew.
	   Menu.scroll=0;
   if(text==null || width==0)return null;
   // The buffer has room for 100 entries, and one line break can add two of them.
   int[] result = new int[100];
   int a_second=indFrom;
   int a_first=indFrom;
   int row=0;
   int i;
   for(i=indFrom;i<indTo;i++)
   {
    if(text[i]==-2)
    {
	    // At a line break, an over-wide line is split once more at its last space, and the next
	    // line starts after the break.
	    if(textWidth(text,a_first,i)>=width)
	     {
        result[row++]=a_first;
        result[row++]=a_second+1;
       }
       else result[row++]=a_first;

       a_first=i+1;
       a_second=i+1;
    }
  else if(text[i]==-1) //space
  {
    if(textWidth(text,a_first,i)>=width)
     {
      result[row++]=a_first;
      a_first=a_second+1;
     }
  a_second=i;
  }
 }    
 	if(textWidth(text,a_first,i)>=width)
   {
    result[row++]=a_first;
    result[row++]=a_second+1;
   }
   else result[row++]=a_first;
   short[] lastRes = new short[row+1];
  for(byte j=0;j<row;j++)
   lastRes[j]=(short)result[j];
   lastRes[row]=(short)indTo;
  return lastRes;
  }

  public static int renderParseText(Graphics g,short[] massTextId,int scroll_poss,int[] rect,int align)
  {
    byte[] _Text=mTexts[curLang];
    return renderParseText(g,_Text,massTextId,scroll_poss,rect,align);
  }
  public static int renderParseText(Graphics g,byte[] _Text,short[] massTextId,int scroll_poss,int[] rect,int align)
  {
  if(massTextId==null|| _Text==null)
    return scroll_poss;

  // rect holds left, top, right and bottom, and cntLine is how many font rows fit inside it.
  int cntLine=(rect[3]-rect[1])/FontText.textHeight();
  // This top padding centres the visible rows vertically; only centred text uses it.
  int start_h=(rect[3]-rect[1]-Math.min(cntLine,(massTextId.length-1))*FontText.textHeight())/2;
  // A handled key press is cleared, so one press scrolls one row.
  if(Menu.keys[Menu.UP])
    {
      if(scroll_poss>0) scroll_poss--;
      if(scroll_poss<0) scroll_poss=0;
      Menu.keys[Menu.UP]=false;
    }
   else if(Menu.keys[Menu.DOWN])
    {
      if(massTextId.length>cntLine)
      {
       // Scrolling down stops once the last line sits on the bottom row.
       if(scroll_poss < massTextId.length-1-cntLine) scroll_poss++;
       if(cntLine>massTextId.length)
       {
        scroll_poss=0;
        cntLine=massTextId.length-1-cntLine;
       }
       Menu.keys[Menu.DOWN]=false;
      }
    }
   if(scroll_poss<0) scroll_poss=0;
   // Entry i+1 must exist, because line i ends where line i+1 starts.
   for(int i=scroll_poss;i<scroll_poss+cntLine;i++)
   {
    if(i+1<massTextId.length)
     {
      int _x=(rect[2]+rect[0])/2;
      int _y=start_h+rect[1]+FontText.textHeight()*(i-scroll_poss);
      // Align 0 and 2 draw top-left and top-right anchored inside the rect's edges; any other
      // value is drawn centred with the vertical padding.
      if(align==0)
      {
       _x=rect[0]+2;
       _y=rect[1]+FontText.textHeight()*(i-scroll_poss);
      }
      else if(align==2)
      {
       _x=rect[2]-3;
       _y=rect[1]+FontText.textHeight()*(i-scroll_poss);
      }
      else align=1;
      renderText(g,_Text,massTextId[i],massTextId[i+1], _x, _y, align);
     }
  }

  // scroll bar
  if(massTextId.length>cntLine)
  {
        // The track spans the screen between the top and bottom item rows. The thumb's height is
        // the track divided by the line count, plus one, and it is placed and sized by the scroll
        // position and the visible rows.
        int height=Menu.H-Menu.itemH-Menu.itemH;
	 	    g.setClip(Menu.W-3,Menu.itemH,3,Menu.H-Menu.itemH-Menu.itemH);
          g.setColor(0x524e31);
		    g.fillRect(Menu.W-3,Menu.itemH,3,height);
          height/=(massTextId.length-1);

          height++;
		    g.setColor(0xcdb175);
		    g.fillRect(Menu.W-3,Menu.itemH+height*scroll_poss, 3, height*cntLine);
		    g.setClip(0,0,Menu.W,Menu.H);
  }
   // Callers must keep the returned position and pass it back on the next frame.
   return scroll_poss;
  }
public static final byte[] stringToByte (String s)
{
    byte k=0;
  byte[] res = new byte[s.length()];
  try {
    for (int i = 0; i < s.length(); ++i)
    {
      k= 0;
      // Spaces and carriage returns map to -1, and line feeds map to -2.
      if (s.charAt(i) == ' ') {
        res[i] = -1;
        
      } else if (s.charAt(i) == '\n') {
                res[i] = -2;
      }
            
      else
      {
       if(s.charAt(i)=='\r') 
       res[i]=-1;
       else
      // symbol index is the line number of the character in the map
      for (int j = 0; j < mapFile.length(); ++j)
       {
          if(mapFile.charAt(j)=='\n')
             k++;
          // A character missing from the map ends up as -1, so it renders as a space.
          if (mapFile.charAt(j) == s.charAt(i)) {
              res[i] = (byte) (k);
              break;
          }
           else
          {
           res[i] = (byte) (-1);
          }
       }
      }
    }
  }
  catch (Exception e) {
    e.printStackTrace();
  }
  return res;
  }
 public static int getLangCount()
 {
  // One language exists for each text file that was loaded.
  return mTextIndexes.length;
 }
}
