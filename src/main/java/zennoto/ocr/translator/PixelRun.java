/*
 * Splits one image column into vertical runs of identical ARGB color and links runs into trees
 * headed by a root run, so touching runs can be grouped into one shape. connects8 and connects4
 * test whether two runs share or neighbor rows, and addChild merges trees while keeping a
 * caller-supplied list of roots current.
 */
package zennoto.ocr.translator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.naming.InsufficientResourcesException;

public class PixelRun {
	/**
	 * Head of this run's tree, itself for a root, null until the run joins one.
	 */
	private PixelRun root;
	private ArrayList<PixelRun> children;
	private Bounds bounds;
	private Color color;

	public PixelRun(int x, int topY, Color color) {
		root = null;
		children = new ArrayList<PixelRun>();
		bounds = new Bounds(x, x, topY, topY);
		this.color = color;
	}

	public ArrayList<PixelRun> getChildren() {
		return children;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public int getSize() {
		return bounds.getHeight();
	}

	public Color getColor() {
		return color;
	}

	public void setSelfAsRoot() {
		root = this;
	}

	public void normalize(Bounds referenceBounds) {
		bounds.normalize(referenceBounds);
	}

	public void clearTree() {
		root = null;
		children = null;
	}

	@Override
	public boolean equals(Object object) {
		PixelRun o = (PixelRun)object;
		return bounds.equals(o.bounds);
	}

	/**
	 * True when the row ranges overlap or touch diagonally; rows 5..7 against 8..9 give 4 <= 9 and
	 * 8 >= 8, so they connect.
	 */
	public boolean connects8(PixelRun priorRun) {
		return bounds.getTopY() - 1 <= priorRun.bounds.getBotY() && bounds.getBotY() + 1 >= priorRun.bounds.getTopY();
	}
	
	/**
	 * Strict comparisons require a shared row: for 5..7 against 8..9, 8 > 8 fails.
	 */
	public boolean connects4(PixelRun priorRun) {
		return bounds.getTopY() - 1 < priorRun.bounds.getBotY() && bounds.getBotY() + 1 > priorRun.bounds.getTopY();
	}

	/**
	 * This run must already be in a tree, since its root is dereferenced; a child already in this
	 * tree is left alone.
	 */
	public void addChild(ArrayList<PixelRun> roots, PixelRun child) {
		if (child.root != null) {
			if (child.root != root) {
				/*
				 * The child's root no longer heads its own tree
				 */
				roots.remove(child.root);
				
				/*
				 * If the child belongs to a different tree,
				 * add that tree's root and all its children to our root.
				 */				
				root.children.add(child.root);
				root.children.addAll(child.root.children);
				PixelRun childRoot = child.root;
				for (PixelRun stepChild : child.root.children) {
					stepChild.root = root;
				}
				childRoot.root = root;
			}
		}
		
		/*
		 * If the child isn't part of a tree, add it to this tree.
		 */
		else {
			root.children.add(child);
			child.root = root;
		}
	}

	/**
	 * Appends one run per color change down column x, so colors A, A, B yield A on rows 0..1 and B
	 * on row 2; it throws when free memory drops below BlobFinder.minMemory.
	 */
	public static void getPixelRuns(ArrayList<PixelRun> pixelRuns, BufferedImage screenImage, int x) throws InsufficientResourcesException {
		Color lastColor = null;
		PixelRun currentPixelRun = null;
		for (int y = 0; y < screenImage.getHeight(); y++) {
			long memory = Runtime.getRuntime().freeMemory();
			if (memory < BlobFinder.minMemory) {
				throw new InsufficientResourcesException();
			}
			Color color = new Color(screenImage.getRGB(x, y), true);
			
			if (!color.equals(lastColor)) {
				
				if (currentPixelRun != null) {
					currentPixelRun.bounds.setBotY(y - 1);
					pixelRuns.add(currentPixelRun);
				}

				currentPixelRun = new PixelRun(x, y, color);
				
				lastColor = color;
			}
		}
		
		// Runs are only closed on a color change, so the last one ends at the bottom row here.
		currentPixelRun.bounds.setBotY(screenImage.getHeight() - 1);
		pixelRuns.add(currentPixelRun);
	}
}
