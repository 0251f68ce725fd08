package zennoto.ocr.translator;

import java.awt.Point;

/**
 * A matched font character together with its position in the screenshot.
 */
public class PointFontCharPair implements Comparable<PointFontCharPair> {
	private Point point;
	private FontCharacter fontChar;
	
	public PointFontCharPair(Point point, FontCharacter fontChar) {
		super();
		this.point = point;
		this.fontChar = fontChar;
	}

	public Point getPoint() {
		return point;
	}

	public FontCharacter getFontChar() {
		return fontChar;
	}
	
	private Integer getHorizontalGap(PointFontCharPair prevFontChar) {
		// Distance from the previous character's right edge to this one's left edge. For example,
		// prev x=10, width 6 and this x=20 give 4.
		return point.x - prevFontChar.point.x - prevFontChar.fontChar.getWidth();
	}
	
	public boolean hasHorizontalGap(PointFontCharPair prevFontChar) {
		/*
		 * BIG ASSUMPTION: horizontal gap > half of the widest character is a space
		 */
		Integer biggestWidth = fontChar.getWidth();

		if (prevFontChar.fontChar.getWidth() > biggestWidth) biggestWidth = prevFontChar.fontChar.getWidth();
		
		// Integer division: a widest width of 7 gives a threshold of 3, so a gap of 4 is a space.
		return getHorizontalGap(prevFontChar) > biggestWidth / 2;
	}
	
	public boolean hasLargeHorizontalGap(PointFontCharPair prevFontChar) {
		/*
		 * BIG ASSUMPTION: horizontal gap > twice the widest character is a sentence break
		 */
		Integer biggestWidth = fontChar.getWidth();

		if (prevFontChar.fontChar.getWidth() > biggestWidth) biggestWidth = prevFontChar.fontChar.getWidth();
		
		return getHorizontalGap(prevFontChar) > 2 * biggestWidth;
	}
	
	private Integer getVerticalGap(PointFontCharPair prevFontChar) {
		// For example, y=40, height 10 and previous y=20 give a gap of 10.
		return point.y - fontChar.getHeight() - prevFontChar.point.y;
	}
	
	public boolean hasVerticalGap(PointFontCharPair prevFontChar) {
		/*
		 * BIG ASSUMPTION: vertical gap > the tallest original character height is a paragraph break
		 */
		Integer biggestHeight = fontChar.getOriginalHeight();

		if (prevFontChar.fontChar.getOriginalHeight() > biggestHeight) biggestHeight = prevFontChar.fontChar.getOriginalHeight();
		
		return getVerticalGap(prevFontChar) > biggestHeight;
	}

	/**
	 * Orders by x only and returns -1, 0 or 1. Equal x counts as equal, and the stable sort keeps
	 * their insertion order.
	 */
	@Override
	public int compareTo(PointFontCharPair o) {
		int xDiff = point.x - o.point.x;
		if (xDiff != 0) xDiff /= Math.abs(xDiff);
		return xDiff;
	}
	

}
