/*
 * Queues 2D draw commands for a MIDP Graphics screen in 300 fixed slots of parallel arrays, then
 * replays them one slot at a time. Most add methods first cull against the camera through
 * isOnScreen, then fill the slot at writeIndex and call advance. advance shifts the stored
 * position into camera space on screen 7, appends the slot index to drawOrder at drawCount, and
 * moves writeIndex on, wrapping at 300. drawEntry draws one slot by index, picking the Graphics
 * call from the slot's kind. Images below id 200 load lazily into a per-id cache through getImage,
 * while higher ids read map images that loadMapImages must have filled first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawQueue {
	/**
	 * Slot indices in the order they were queued, written from position drawCount onward, so with
	 * the initial drawCount of 100 the first entry lands at position 100.
	 */
	public static int[] drawOrder = new int[300];
	/**
	 * An image id below 200 is an index into this table, and the name is loaded from
	 * /images/<name>.png.
	 */
	private static String[] imageNames = new String[] {"alertCard", "arrow001", "arrow002", "banana", "barbell", "booth", "breakBrick", 
			"bridge", "bumph", "cameraBounds", "cap", "capsicumPowder", "catsup", 
			"clogWall", "command", "cp", "crabHole", "cushion", "dialogBg", "dialogText", 
			"dogEffect", "echinus", "elephant", "elephantStream001", "elephantStream002", "elephantStream003", "expEff001", 
			"expEff002", "fire", "fireBar", "fireEff", "fishJar", "flash", "gameEndInfo", 
			"gameFailEffect", "gameFailMenu", "gameLogo", "gameLogo_Title", "gameLogo_baby", "gameLogo_bg", "gameLogo_eff", "gameLogo_man", 
			"hone", "iceCream", "info_Bar", "info_Huff_Progress", "info_Huff_St", "info_Neb_Head", "info_Neb_Next_Bd", "info_SelBd", 
			"info_TxtBd", "mapViewSign", "menuArrow", "menuBounds", "menuText", "monternet", "neighbourBad", "neighbourDead", 
			"neighbourWalk", "numBlue", "numGreen", "numWhite", "numYellow", "oldGun", "platform001", "platform002", 
			"progress", "properties", "quant", "rake", "rankMenuBg", "rankMenuBoundsBg", "rankMenuHead", "rankMenuItem", 
			"rankMenuSign", "rankMenuTxtSign", "recliningChair", "road", "rocket", "role", "ropeSet", "sandWall", 		
			"sandWall002", "seaweed", "shot", "shotBox", "sp", "stars", "stone001", "stone002", 
			"toolbox", "tree001001", "tree001002", "tree002001", "tree002002", "tree003", "tree004", "tree005", 
			"washcloth", "washroom", "waterBox", "waterFaucet", "waterPool", "waterTub", "watermelon001", "watermelon002", 
			"watermelon003" 
		};
	/**
	 * One row per image id with four columns; getImage fills and reads column 0, which stays null
	 * until first use.
	 */
	private static Image[][] imageCache = new Image[imageNames.length][4];
	/**
	 * Map image sets are indexed by id / 200 and hold [entry][variant] images; drawEntry reads
	 * variant 0.
	 */
	private static Image[][][] mapImages = new Image[5][][];
	/**
	 * Graphics anchor flags per slot; 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 3 is HCENTER|VCENTER.
	 */
	private static int[] anchors = new int[300];
	/**
	 * Source region width and height for image slots, clamped at draw time to the image bounds.
	 */
	private static short[] srcWidths = new short[300];
	private static short[] drawHeights = new short[300];
	private static short[] srcXs = new short[300];
	private static short[] srcYs = new short[300];
	private static int[] colors = new int[300];
	/**
	 * Next slot to fill; after slot 299 it returns to 0, so later entries overwrite the oldest
	 * slots.
	 */
	private static int writeIndex = 0;
	static short[] depths = new short[300];
	private static short[] heights = new short[300];
	private static short[] imageIds = new short[300];
	private static boolean[] filled = new boolean[300];
	private static short[] arcAngles = new short[300];
	private static short[] arcStarts = new short[300];
	private static String[] texts = new String[300];
	private static byte[] transforms = new byte[300];
	// entry kinds: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 image region
	private static byte[] types = new byte[300];
	/**
	 * For shapes these hold size; for lines they hold the end point instead.
	 */
	private static short[] widths = new short[300];
	private static short[] xPositions = new short[300];
	private static short[] yPositions = new short[300];
	/**
	 * Next free position in drawOrder; the array has 300 positions, so starting at 100 leaves room
	 * for 200 entries before advance reports an overflow.
	 */
	public static short drawCount = 100;
	
	/**
	 * Queues a line in kind 3 with a TOP|LEFT anchor and depth 100, and does not cull it.
	 */
	public static void addLine(byte mode, int x1, int y1, int x2, int y2, int style, int color, int layer) {
		DrawQueue.types[DrawQueue.writeIndex] = 3;
		DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x1;
		DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y1;
		// Only the start point is shifted by advance. The end point, kept in widths and heights,
		// is made camera-relative here, on screen 7 alone, as advance does.
		DrawQueue.widths[DrawQueue.writeIndex] = (short)(GameCanvas.screenId == 7 ? x2 - MapScreen.cameraX : x2);
		DrawQueue.heights[DrawQueue.writeIndex] = (short)(GameCanvas.screenId == 7 ? y2 - MapScreen.cameraY : y2);
		DrawQueue.anchors[DrawQueue.writeIndex] = 20;
		DrawQueue.colors[DrawQueue.writeIndex] = color;
		DrawQueue.depths[DrawQueue.writeIndex] = 100;
		advance();
	}
	
	/**
	 * Queues an outlined or filled rectangle in kind 1, but only if it passes the view test with
	 * its own size and a TOP|LEFT anchor.
	 */
	public static void addRect(byte mode, int x, int y, int width, int height, boolean fill, int style, int color, int depth) {
		if(isOnScreen(x, y, width, height, 20)) {
			DrawQueue.types[DrawQueue.writeIndex] = 1;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.widths[DrawQueue.writeIndex] = (short)width;
			DrawQueue.heights[DrawQueue.writeIndex] = (short)height;
			DrawQueue.anchors[DrawQueue.writeIndex] = 20;
			DrawQueue.colors[DrawQueue.writeIndex] = color;
			DrawQueue.filled[DrawQueue.writeIndex] = fill;
			DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
			advance();
		}
	}
	
	/**
	 * Queues a filled 10-by-10 full circle (start 0, sweep 360) at x,y with the given colour and
	 * depth 4, culled as a 10-by-10 box.
	 */
	public static void addArc(byte mode, int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill, int style, int color, int depth) {
		if(isOnScreen(x, y, 10, 10, 20)) {
			DrawQueue.types[DrawQueue.writeIndex] = 2;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.widths[DrawQueue.writeIndex] = 10;
			DrawQueue.heights[DrawQueue.writeIndex] = 10;
			DrawQueue.arcStarts[DrawQueue.writeIndex] = 0;
			DrawQueue.arcAngles[DrawQueue.writeIndex] = 360;
			DrawQueue.filled[DrawQueue.writeIndex] = true;
			DrawQueue.anchors[DrawQueue.writeIndex] = 20;
			DrawQueue.colors[DrawQueue.writeIndex] = color;
			DrawQueue.depths[DrawQueue.writeIndex] = 4;
			advance();
		}
	}
	
	/**
	 * Text is never culled; the caller's anchor goes straight to drawString.
	 */
	public static void addText(byte mode, String text, int x, int y, int anchor, int color, int depth) {
		DrawQueue.texts[DrawQueue.writeIndex] = text;
		DrawQueue.types[DrawQueue.writeIndex] = 4;
		DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
		DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
		DrawQueue.anchors[DrawQueue.writeIndex] = anchor;
		DrawQueue.colors[DrawQueue.writeIndex] = color;
		DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
		advance();
	}
	
	/**
	 * region holds srcX, srcY, width, height in that order; being bytes, values above 127 are read
	 * as negative numbers.
	 */
	public static void addSpriteBytes(int imageId, int x, int y, byte[] region, int anchor, byte transform, int depth) {
		if(isOnScreen(x, y, region[2], region[3], anchor)) {
			DrawQueue.imageIds[DrawQueue.writeIndex] = (short)imageId;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.srcXs[DrawQueue.writeIndex] = (short)region[0];
			DrawQueue.srcYs[DrawQueue.writeIndex] = (short)region[1];
			DrawQueue.srcWidths[DrawQueue.writeIndex] = (short)region[2];
			DrawQueue.drawHeights[DrawQueue.writeIndex] = (short)region[3];
			DrawQueue.anchors[DrawQueue.writeIndex] = anchor;
			DrawQueue.transforms[DrawQueue.writeIndex] = transform;
			DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
			DrawQueue.types[DrawQueue.writeIndex] = 5;
			advance();
		}
	}
	
	public static void addImage(int imageId, int x, int y, int anchor, byte transform, int depth) {
		// getImage loads the image on first use, so queuing an image can trigger file I/O; the
		// whole image becomes the source region.
		if(isOnScreen(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchor)) {
			DrawQueue.imageIds[DrawQueue.writeIndex] = (short)imageId;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.srcXs[DrawQueue.writeIndex] = 0;
			DrawQueue.srcYs[DrawQueue.writeIndex] = 0;
			DrawQueue.srcWidths[DrawQueue.writeIndex] = (short)getImage(imageId).getWidth();
			DrawQueue.drawHeights[DrawQueue.writeIndex] = (short)getImage(imageId).getHeight();
			DrawQueue.anchors[DrawQueue.writeIndex] = anchor;
			DrawQueue.transforms[DrawQueue.writeIndex] = transform;
			DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
			DrawQueue.types[DrawQueue.writeIndex] = 5;
			advance();
		}
	}
	
	/**
	 * Same as the array variants, but takes the source region as separate arguments.
	 */
	public static void addSpriteRect(int imageId, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchor, byte transform, int depth) {
		if(isOnScreen(x, y, srcWidth, srcHeight, anchor)) {
			DrawQueue.imageIds[DrawQueue.writeIndex] = (short)imageId;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.srcXs[DrawQueue.writeIndex] = (short)srcX;
			DrawQueue.srcYs[DrawQueue.writeIndex] = (short)srcY;
			DrawQueue.srcWidths[DrawQueue.writeIndex] = (short)srcWidth;
			DrawQueue.drawHeights[DrawQueue.writeIndex] = (short)srcHeight;
			DrawQueue.anchors[DrawQueue.writeIndex] = anchor;
			DrawQueue.transforms[DrawQueue.writeIndex] = transform;
			DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
			DrawQueue.types[DrawQueue.writeIndex] = 5;
			advance();
		}
	}
	
	/**
	 * Whatever anchor and transform are passed, this variant culls and draws with anchor 36
	 * (BOTTOM|LEFT) and transform 0.
	 */
	public static void addSpriteInts(int imageId, int x, int y, int[] region, int anchor, byte transform, int depth) {
		if(isOnScreen(x, y, region[2], region[3], 36)) {
			DrawQueue.imageIds[DrawQueue.writeIndex] = (short)imageId;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.srcXs[DrawQueue.writeIndex] = (short)region[0];
			DrawQueue.srcYs[DrawQueue.writeIndex] = (short)region[1];
			DrawQueue.srcWidths[DrawQueue.writeIndex] = (short)region[2];
			DrawQueue.drawHeights[DrawQueue.writeIndex] = (short)region[3];
			DrawQueue.anchors[DrawQueue.writeIndex] = 36;
			DrawQueue.transforms[DrawQueue.writeIndex] = 0;
			DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
			DrawQueue.types[DrawQueue.writeIndex] = 5;
			advance();
		}
	}
	
	public static void addSpriteShorts(int imageId, int x, int y, short[] region, int anchor, byte transform, int depth) {
		if(isOnScreen(x, y, region[2], region[3], anchor)) {
			DrawQueue.imageIds[DrawQueue.writeIndex] = (short)imageId;
			DrawQueue.xPositions[DrawQueue.writeIndex] = (short)x;
			DrawQueue.yPositions[DrawQueue.writeIndex] = (short)y;
			DrawQueue.srcXs[DrawQueue.writeIndex] = region[0];
			DrawQueue.srcYs[DrawQueue.writeIndex] = region[1];
			DrawQueue.srcWidths[DrawQueue.writeIndex] = region[2];
			DrawQueue.drawHeights[DrawQueue.writeIndex] = region[3];
			DrawQueue.anchors[DrawQueue.writeIndex] = anchor;
			DrawQueue.transforms[DrawQueue.writeIndex] = transform;
			DrawQueue.depths[DrawQueue.writeIndex] = (short)depth;
			DrawQueue.types[DrawQueue.writeIndex] = 5;
			advance();
		}
	}
	
	/**
	 * Builds the resource path /images/<name>.png; on IOException it prints the name and the trace
	 * and returns null.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("imgName:").append(name).toString());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fills map set 1, replacing any earlier set 1 with a new [names.length][4] array so that
	 * entry i comes from /images/map/<names[i]>.png.
	 */
	public static Image[] loadMapImages(String[] names, int slot) {
		mapImages[1] = null;
		mapImages[1] = new Image[names.length][4];
		
		for(int i = 0; i < names.length; ++i) {
			try {
				mapImages[1][i][0] = Image.createImage(new StringBuffer().append("/images/map/").append(names[i]).append(".png").toString());
				// slot 1 holds the horizontally mirrored copy
				mapImages[1][i][1] = Image.createImage(mapImages[1][i][0], 0, 0, mapImages[1][i][0].getWidth(), mapImages[1][i][0].getHeight(), 2);
			} catch (IOException e) {
				// A failed load leaves that entry null and the loop goes on to the next name.
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static void drawEntry(Graphics graphics, int index) {
		// Each case copies the slot fields into one Graphics call; the slot is not cleared, except
		// the text reference in case 4.
		switch(DrawQueue.types[index]) {
		case 0:
			// For shapes, any anchor other than 20 treats y as the bottom edge: y 100 with height
			// 30 gives top 70.
			int top = DrawQueue.yPositions[index];
			if(DrawQueue.anchors[index] != 20) {
				top = DrawQueue.yPositions[index] - DrawQueue.heights[index];
			}
			
			graphics.setColor(DrawQueue.colors[index]);
			if(DrawQueue.filled[index]) {
				// For a round rect, arcStarts and arcAngles are passed as the corner arc width and
				// height.
				graphics.fillRoundRect(DrawQueue.xPositions[index], top, DrawQueue.widths[index], DrawQueue.heights[index], DrawQueue.arcStarts[index], DrawQueue.arcAngles[index]);
			} else {
				graphics.drawRoundRect(DrawQueue.xPositions[index], top, DrawQueue.widths[index], DrawQueue.heights[index], DrawQueue.arcStarts[index], DrawQueue.arcAngles[index]);
			}
			break;
		case 1:
			top = DrawQueue.yPositions[index];
			if(DrawQueue.anchors[index] != 20) {
				top = DrawQueue.yPositions[index] - DrawQueue.heights[index];
			}
			
			graphics.setColor(DrawQueue.colors[index]);
			if(DrawQueue.filled[index]) {
				graphics.fillRect(DrawQueue.xPositions[index], top, DrawQueue.widths[index], DrawQueue.heights[index]);
			} else {
				graphics.drawRect(DrawQueue.xPositions[index], top, DrawQueue.widths[index], DrawQueue.heights[index]);
			}
			break;
		case 2:
			top = DrawQueue.yPositions[index];
			if(DrawQueue.anchors[index] != 20) {
				top = DrawQueue.yPositions[index] - DrawQueue.heights[index];
			}
			
			graphics.setColor(DrawQueue.colors[index]);
			if(DrawQueue.filled[index]) {
				graphics.fillArc(DrawQueue.xPositions[index], top, DrawQueue.widths[index], DrawQueue.heights[index], DrawQueue.arcStarts[index], DrawQueue.arcAngles[index]);
			} else {
				graphics.drawArc(DrawQueue.xPositions[index], top, DrawQueue.widths[index], DrawQueue.heights[index], DrawQueue.arcStarts[index], DrawQueue.arcAngles[index]);
			}
			break;
		case 3:
			graphics.setColor(DrawQueue.colors[index]);
			graphics.drawLine(DrawQueue.xPositions[index], DrawQueue.yPositions[index], DrawQueue.widths[index], DrawQueue.heights[index]);
			break;
		case 4:
			String text = DrawQueue.texts[index];
			int x = DrawQueue.xPositions[index];
			int y = DrawQueue.yPositions[index];
			int anchor = DrawQueue.anchors[index];
			int color = DrawQueue.colors[index];
			graphics.setFont(GameCanvas.font);
			graphics.setColor(color);
			graphics.drawString(text, x, y, anchor);
			// Drops the string reference so the slot does not keep the text alive once it is
			// drawn.
			DrawQueue.texts[index] = null;
			break;
		case 5:
			int imageId = DrawQueue.imageIds[index];
			x = DrawQueue.xPositions[index];
			y = DrawQueue.yPositions[index];
			int srcX = DrawQueue.srcXs[index];
			int srcY = DrawQueue.srcYs[index];
			int srcWidth = DrawQueue.srcWidths[index];
			int srcHeight = DrawQueue.drawHeights[index];
			anchor = DrawQueue.anchors[index];
			int transform = DrawQueue.transforms[index];
			
			Image image;
			// ids from 200 on address the map image sets
			if (imageId >= 200)
			{
				image = DrawQueue.mapImages[imageId / 200][(imageId % 200)][0];
			}
			else
			{
				Image loaded = getImage(imageId);
				image = DrawQueue.imageCache[imageId][0] == null ? loaded : DrawQueue.imageCache[imageId][0];
			}
			
			
			Image source = image;
			int regionTransform = 0;
			// Maps the queue's transform codes to Sprite constants: 1 becomes TRANS_MIRROR (2), 2
			// becomes TRANS_MIRROR_ROT180 (1), 3 stays TRANS_ROT180, and any other code draws
			// untransformed.
			switch(transform) {
			case 1:
				regionTransform = 2;
				break;
			case 2:
				regionTransform = 1;
				break;
			case 3:
				regionTransform = 3;
				break;
			default:
				
				break;
			}
			
			// Clamps the region to the image, because drawRegion throws if the region reaches past
			// the source. For example, an image 64 wide with srcX 48 and srcWidth 32 gives
			// srcWidth 16.
			if(srcX + srcWidth >= source.getWidth()) {
				srcWidth = source.getWidth() - srcX;
			}
			if(srcY + srcHeight >= source.getHeight()) {
				srcHeight = source.getHeight() - srcY;
			}
			// Regions that end up empty or start at a negative offset are skipped rather than
			// passed to drawRegion.
			if(srcWidth > 0 && srcHeight > 0 && srcX >= 0 && srcY >= 0) {
				graphics.drawRegion(source, srcX, srcY, srcWidth, srcHeight, regionTransform, x, y, anchor);
			}
		}
	}
	
	/**
	 * A failed load stores null, so every later call for that id tries the file again.
	 */
	public static Image getImage(int imageId) {
		Image image;
		if((image = DrawQueue.imageCache[imageId][0]) == null) {
			DrawQueue.imageCache[imageId][0] = loadImage(DrawQueue.imageNames[imageId]);
			image = DrawQueue.imageCache[imageId][0];
		}
		
		return image;
	}
	
	// culls against a 176x220 view when on screen 7
	private static boolean isOnScreen(int x, int y, int width, int height, int anchor) {
		if(GameCanvas.screenId != 7) {
			return true;
		}
		
		// Anchor 3 (centred) always passes. Other anchors treat x,y as a corner but allow a margin
		// of one width or height on each side. For example, with cameraX 100, x 50 and width 40,
		// the offset -50 is not above -40, so the entry is culled.
		switch(anchor) {
		case 3:
			return true;
		default:
			return (x - MapScreen.cameraX) > -width && (x - MapScreen.cameraX) < width + 176 && (y - MapScreen.cameraY) > -height && (y - MapScreen.cameraY) < height + 220;
		}
	}
	
	/**
	 * Subtracting 15 from both y values cancels out. Boxes count as touching when their x spans
	 * overlap, using both widths, and their y values are within 15 of each other. For example, y1
	 * 100 with y2 112 is true, but y2 120 is false.
	 */
	public static boolean collides(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		y1 -= 15;
		y2 -= 15;
		return x1 <= x2 + width2 && x2 <= x1 + width1 && y1 <= y2 + 15 && y2 <= y1 + 15;
	}
	
	public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		// Edges are inclusive, so boxes that only share an edge count as intersecting: x1 0,
		// width1 10 and x2 10 give true.
		return x1 <= x2 + width2 && x2 <= x1 + width1 && y1 <= y2 + height2 && y2 <= y1 + height1;
	}
	
	public static void clearImage(int imageId) {
		// Gives the id a fresh empty row, so the next getImage reloads it from its file.
		DrawQueue.imageCache[imageId] = null;
		DrawQueue.imageCache[imageId] = new Image[4];
	}
	
	public static void resetImages() {
		// Replaces the whole cache, so every id reloads on its next getImage.
		DrawQueue.imageCache = null;
		DrawQueue.imageCache = new Image[DrawQueue.imageNames.length][4];
	}
	
	private static void advance() {
		switch(GameCanvas.screenId) {
		case 7:
			// The start point becomes camera-relative only on screen 7, matching isOnScreen, which
			// also culls only there.
			DrawQueue.xPositions[DrawQueue.writeIndex] -= MapScreen.cameraX;
			DrawQueue.yPositions[DrawQueue.writeIndex] -= MapScreen.cameraY;
			break;
		}
		
		try {
			// Once drawCount passes 299 the store throws, and the catch prints the count and
			// returns before writeIndex moves on, so the next add reuses the same slot.
			DrawQueue.drawOrder[DrawQueue.drawCount++] = DrawQueue.writeIndex;
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("max draw error  ").append(DrawQueue.drawCount).toString());
			return;
		}
		
		++DrawQueue.writeIndex;
		if(DrawQueue.writeIndex == 300) {
			DrawQueue.writeIndex = 0;
		}
	}
}
