/*
 * Loads a packed sprite description and draws from it. The description has sub-images (regions of
 * one of ten PNG images), frames (ranges of parts placing sub-images, frames or animations at
 * offsets) and animations (ranges of entries). Each part and each entry packs a 13-bit index in
 * its low bits and a type above it: 0 for a sub-image, 1 for a frame, 2 for an animation.
 * Rendering recurses: an animation picks one entry from the shared `iAnimationIndex` clock, a
 * frame draws each of its parts, and a sub-image ends in `drawRegion`. `loadChMData` must run
 * before any lookup or render call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ChM {

	public static final int ANC_TOPLEFT = Graphics.TOP | Graphics.LEFT;
	public static final int ANC_TOP = Graphics.TOP | Graphics.HCENTER;
	public static final int ANC_TOPRIGHT = Graphics.TOP | Graphics.RIGHT;
	public static final int ANC_LEFT = Graphics.LEFT | Graphics.VCENTER;
	public static final int ANC_CENTER = Graphics.HCENTER | Graphics.VCENTER;
	public static final int ANC_RIGHT = Graphics.RIGHT | Graphics.VCENTER;
	public static final int ANC_BOTTOMLEFT = Graphics.BOTTOM | Graphics.LEFT;
	public static final int ANC_BOTTOM = Graphics.BOTTOM | Graphics.HCENTER;
	public static final int ANC_BOTTOMRIGHT = Graphics.BOTTOM | Graphics.RIGHT;

	
	/**
	 * Parallel arrays indexed by sub-image id: packed image index and transform, offset inside the
	 * image, and width and height.
	 */
	private static short[] mSubimageImg;
	private static byte[] mSubimageX;
	private static byte[] mSubimageY;
	private static short[] mSubimageW;
	private static short[] mSubimageH;
	
	
	/**
	 * Parts of frame `id` run from `frame_start[id]` up to `frame_start[id + 1]`, so drawing frame
	 * `id` needs the entry after it.
	 */
	public static short[] frame_start;

	public static short[] part_sub;
	public static short[] part_x;
	public static short[] part_y;
	
	/**
	 * Entries of animation `id` run from `anim_start[id]` up to `anim_start[id + 1]` in
	 * `anim_entry`, the same scheme as frames.
	 */
	public static short[] anim_start;
	public static short[] anim_entry;
	
	public static Image[] img;

	/**
	 * Each section starts with a short count and must appear in this order: sub-images, frame
	 * starts, parts, animation starts, entries. An image that fails to load is logged and left
	 * null.
	 */
	public static void loadChMData(final String name) throws Exception {
		DataInputStream dis = Dev.getFile(name);

		int n;
		
		n = dis.readShort();
		System.out.println("Sub cnt " + n);
		
		
		mSubimageImg = Dev.readShortArray(dis, n);
		mSubimageX = Dev.readByteArray(dis, n);
		mSubimageY = Dev.readByteArray(dis, n);
		mSubimageW = Dev.readShortArray(dis, n);
		mSubimageH = Dev.readShortArray(dis, n);

		
		n = dis.readShort();
		System.out.println("Frame cnt " + n);
		
		frame_start = Dev.readShortArray(dis, n);

		n = dis.readShort();

		
		part_sub = Dev.readShortArray(dis, n);
		part_x = Dev.readShortArray(dis, n);
		part_y = Dev.readShortArray(dis, n);
		
		n = dis.readShort();
		System.out.println("Anim cnt " + n);
		
		anim_start =  Dev.readShortArray(dis, n);
		
		n = dis.readShort();
		
		anim_entry =  Dev.readShortArray(dis, n);
		
		dis.close();

		img = new Image[10];
		for (int i = 0; i < img.length; ++i) {
			try {
				img[i] = Image.createImage("/-/" + i + ".png");
			} catch (Exception e) {
				System.out.println("Img f " + i);
				e.printStackTrace();
			}
		}

	}														  

	/**
	 * Resets the clip to `rcClip`, shifts the point by the anchor and intersects the clip with the
	 * image bounds before drawing.
	 */
	public static void renderImage(Graphics g, final int imageId, int x, int y, final int anchor, final int[] rcClip) {

		final Image image = img[imageId];
		Dev.setClip(g, rcClip);
		x += Dev.getAnchorX(image.getWidth(), anchor);
		y += Dev.getAnchorY(image.getHeight(), anchor);
		g.clipRect(x, y, image.getWidth(), image.getHeight());
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			g.drawImage(image, x, y, 0);
		}
	}


	public static void renderImage(Graphics g, final Image image, int x, int y, final int anchor, final int[] rcClip) {

		if(image == null)
			return;
			
		Dev.setClip(g, rcClip);
		x += Dev.getAnchorX(image.getWidth(), anchor);
		y += Dev.getAnchorY(image.getHeight(), anchor);
		g.clipRect(x, y, image.getWidth(), image.getHeight());
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			g.drawImage(image, x, y, 0);
		}
	}
	
	
	// sub images
	public static boolean subCorrect(final int subImageId) {
		// Checks only the upper bound, so negative ids pass.
		return subImageId < mSubimageImg.length;
	}

	public static short getSubImageX(final int subImageId) {
		return Dev.fromByte(mSubimageX[subImageId]);
	}

	public static short getSubImageY(final int subImageId) {
		return Dev.fromByte(mSubimageY[subImageId]);
	}

	public static short getSubImageWidth(final int subImageId) {
		return (short)(mSubimageW[subImageId] & 0xFFFF);
	}

	public static short getSubImageHeight(final int subImageId) {
		return (short)(mSubimageH[subImageId] & 0xFFFF);
	}

	/**
	 * Low 13 bits give the index into `img`. For example, a packed value of 0x2003 gives image 3
	 * and transform 1.
	 */
	public static int getSubImage(final int subImageId) {
		return mSubimageImg[subImageId] & MASK_PART_ID;
	}

	public static int getSubImageFlip(final int subImageId) {
		return (mSubimageImg[subImageId] & 0xFFFF) >> SHIFT_PART_TYPE;
	}

	/**
	 * A null `rcClip` clips to exactly the sub-image. A flipped sub-image takes its pixels from
	 * the next image index and toggles `TRANS_MIRROR` on the stored transform, so for image 4 it
	 * draws from `img[5]`.
	 */
	public static void renderSubImage(Graphics g, final int id, int x, int y, final int anchor, final int[] rcClip, final boolean flipped) {
		if (id == -1) {
			return;
		}
		final int subX = getSubImageX(id);
		final int subY = getSubImageY(id);
		final int subW = getSubImageWidth(id);
		final int subH = getSubImageHeight(id);
		x += Dev.getAnchorX(subW, anchor);
		y += Dev.getAnchorY(subH, anchor);

		if (rcClip == null) {
			g.setClip(x, y, subW, subH);
		} else {
            Dev.setClip(g, rcClip);
            g.clipRect(x, y, subW, subH);
		}
		final int imgId = getSubImage(id) + (flipped ? 1 : 0);
		final int flip = getSubImageFlip(id);
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			g.drawRegion(img[imgId],
					subX,
					subY,
					subW,
					subH,
							flipped ? (flip ^ Sprite.TRANS_MIRROR) : flip,
									x,
									y,
									Graphics.TOP | Graphics.LEFT);			
		}
	}

	/**
	 * Inverse of the shift in `getSubImageFlip`, placing a transform back into the bits above the
	 * id.
	 */
	private static int getFlip(final int subImageFlip) {
		return subImageFlip << SHIFT_PART_TYPE;
	}

	// frame
	public static void renderFrameImage(Graphics g, final int id, int x, int y, final boolean flipped, final int[] rcClip) {
		if (id == -1) {
			return;
		}
		final int frameEnd = frame_start[id + 1];

		for (int part = frame_start[id]; part < frameEnd; ++part) {
			g.setClip(rcClip[0], rcClip[1], rcClip[2] - rcClip[0], rcClip[3] - rcClip[1]);

			int partX = flipped ? x - part_x[part] : x + part_x[part];
			final int partY = y + part_y[part];

			final int sub = part_sub[part] & MASK_PART_ID;
			final int type = part_sub[part] >> SHIFT_PART_TYPE;
			if (type == 0) {
				final int w = getSubImageWidth(sub);
				if (flipped) {
					partX = x - part_x[part] - w;
				}
				renderSubImage(g, sub, partX, partY, Graphics.TOP | Graphics.LEFT, rcClip, flipped);
			} else if (type == 1) {
				renderFrameImage(g, sub, partX, partY, flipped, rcClip);
			} else if (type == 2) {
				renderAnimImage(g, sub, partX, partY, 0, flipped, rcClip);
			}

		}
	}

	/**
	 * Same as `renderFrameImage`, but sub-images are anchored at their centre, so mirroring the
	 * offset alone flips them without a width correction. Nested frames also recurse through this
	 * method.
	 */
	public static void renderAnimFrame(Graphics g, final int id, int x, int y, final boolean flipped, final int[] rcClip) {
		if (id == -1) {
			return;
		}
		final int frameEnd = frame_start[id + 1];

		for (int part = frame_start[id]; part < frameEnd; ++part) {
			g.setClip(rcClip[0], rcClip[1], rcClip[2] - rcClip[0], rcClip[3] - rcClip[1]);

			int partX = flipped ? x - part_x[part] : x + part_x[part];
			final int partY = y + part_y[part];

			final int sub = part_sub[part] & MASK_PART_ID;
			final int type = part_sub[part] >> SHIFT_PART_TYPE;
			if (type == 0) {
				renderSubImage(g, sub, partX, partY, Graphics.HCENTER | Graphics.VCENTER, rcClip, flipped);
			} else if (type == 1) {
				renderAnimFrame(g, sub, partX, partY, flipped, rcClip);
			} else if (type == 2) {
				renderAnimImage(g, sub, partX, partY, 0, flipped, rcClip);
			}

		}
	}

	/**
	 * Returns the union of part boxes as left, top, right, bottom relative to the frame origin,
	 * with nested frames offset by their part position. An animation part counts only as its
	 * zero-size offset point. A frame with no parts gives all zeros.
	 */
	public static int[] getFrameRect(final int frameImageId) {
	    if (frameImageId == -1) {
	        return null;
	    }
	    final int[] rect = new int[4];
	    final int frameEnd = frame_start[frameImageId + 1];
	    for (int part = frame_start[frameImageId]; part < frameEnd; ++part) {
	        final int sub = part_sub[part] & MASK_PART_ID;
	        final int type = part_sub[part] >> SHIFT_PART_TYPE;
	        int subImageX = part_x[part];
	        int subImageY = part_y[part];
	        int subImageWidth = 0;
	        int subImageHeight = 0;
	        if (type == 0) {
	            subImageWidth = getSubImageWidth(sub);
	            subImageHeight = getSubImageHeight(sub);
	        } else if (type == 1) {
	            final int[] childRect = getFrameRect(sub);
	            subImageX += childRect[0];
	            subImageY += childRect[1];
	            subImageWidth = childRect[2] - childRect[0];
	            subImageHeight = childRect[3] - childRect[1];
	        }
	        if (part == frame_start[frameImageId]) {
	            rect[0] = subImageX;
	            rect[1] = subImageY;
	            rect[2] = subImageX + subImageWidth;
	            rect[3] = subImageY + subImageHeight;			
	        } else {
	            if (rect[0] > subImageX) {
	                rect[0] = subImageX;
	            }
	            if (rect[1] > subImageY) {
	                rect[1] = subImageY;
	            }
	            if (rect[2] < subImageX + subImageWidth) {
	                rect[2] = subImageX + subImageWidth;
	            }
	            if (rect[3] < subImageY + subImageHeight) {
	                rect[3] = subImageY + subImageHeight;
	            }		
	        }
	    }
	    return rect;
	}

	/**
	 * Shared clock that every animation timing reads.
	 */
	public static int iAnimationIndex = 0;

	public static final int ANIMATION_SPEED = 1;

	public static void renderAnimImage(
			Graphics g,
			final int animImageId,
			final int x,
			final int y,
			final int animInd,
			final boolean flipped,
			final int[] rcClip) {
		renderAnimImage(g, animImageId, x, y, animInd, ANIMATION_SPEED, flipped, rcClip);
	}

	public static void renderAnimImage(
			Graphics g,
			final int animImageId,
			final int x,
			final int y,
			final int animInd,
			final int delay,
			final boolean flipped,
			final int[] rcClip) {

		final int animStart = getFirstInAnim(animImageId);
		final int animLength = getCntInAnim(animImageId);

		// Frames elapsed since `animInd`, slowed by `delay` and wrapped to the animation length.
		// For example, clock 107, start 100, delay 3 and length 4 give 7/3=2, so the third entry
		// is drawn.
		final int shift = ((iAnimationIndex - animInd) / delay) % animLength;

		final int curPart = animStart + shift;

		final int part = anim_entry[curPart];
		final int ind = part & MASK_PART_ID;
		final int type = part >> SHIFT_PART_TYPE;
		// Type 2 entries restart their nested animation at start 0. Type 0 entries are not drawn
		// here.
		if (type == 1) {
			renderFrameImage(g, ind, x, y, flipped, rcClip);
		} else if (type == 2) {
			renderAnimImage(g, ind, x, y, 0, flipped, rcClip);
		}		
	}

	public static final int getCntInAnim(final int animImgInd) {
		final int animStart = getFirstInAnim(animImgInd);
		return getFirstInAnim(animImgInd + 1) - animStart;
	}

	private static final int getFirstInAnim(final int animImgInd) {
		return anim_start[animImgInd];
	}

	public static final int getFirstAnimFrame(final int animImgInd) {
		return anim_entry[getFirstInAnim(animImgInd)] & ChM.MASK_PART_ID;
	}

	/**
	 * Finished once the clock is at least `cnt * animSpeed` steps away from `animInd` in either
	 * direction.
	 */
	public static final boolean isAnimationFinished(final int animImg, final int animInd, int animSpeed) {
		final int cnt = getCntInAnim(animImg);
		return Dev.abs(iAnimationIndex - animInd) >= cnt * animSpeed;		
	}	

	public static final boolean isAnimationFinished(final int animImg, final int animInd) {
		final int cnt = getCntInAnim(animImg);
		return Dev.abs(iAnimationIndex - animInd) >= cnt * ANIMATION_SPEED;		
	}

	/**
	 * Ids fit 13 bits (0–8191), and the type sits in the bits from 13 up.
	 */
	public static final int SHIFT_PART_TYPE = 13;
	public static final int MASK_PART_ID = 0x1FFF;

	/**
	 * Returns false without touching `g` when the rectangle lies entirely outside the `Menu.W` by
	 * `Menu.H` area.
	 */
	public static boolean setClip(final Graphics g, int x, int y, int w, int h) {
		if (x > Menu.W || y > Menu.H || x + w < 0 || y + h < 0) {
			return false;
		}
		g.setClip(x, y, w, h);
		return true;
	}

}
