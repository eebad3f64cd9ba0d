/*
 * Holds a tile's solidity, its tags, and images chosen by which neighbouring tiles are blocked. An
 * AdjInfo records those four neighbours and serves as the map key, so lookups depend on its equals
 * and hashCode. getImage falls back to the all-blocked image when the map has no entry for the
 * given neighbours. The single-image constructor stores its image only under that all-blocked key,
 * so every lookup returns it.
 */
import java.awt.image.BufferedImage;
import java.util.HashMap;

public class Tile {
	public enum Tag {
		DEADLY;
	}

	private final boolean solid;
	private final java.util.Map<AdjInfo, BufferedImage> imgs;
	private final Tag[] tags;

	public static class AdjInfo {
		public static final AdjInfo BLOCKED = new AdjInfo(true, true, true, true);

		public final boolean left, right, up, down;

		public AdjInfo(boolean left, boolean right, boolean up, boolean down) {
			this.left = left;
			this.right = right;
			this.up = up;
			this.down = down;
		}

		/**
		 * Only the presence of each capital letter matters, and order and any other characters are
		 * ignored. For example, "DL" means left and down are blocked.
		 */
		AdjInfo(String s) {
			// string representation of tile's adjacencies
			// L = tile to left is blocked
			// R = tile to right is blocked
			// U = tile to up is blocked
			// D = tile to down is blocked
			this(s.indexOf('L') >= 0, s.indexOf('R') >= 0, s.indexOf('U') >= 0, s.indexOf('D') >= 0);
		}

		@Override
		public int hashCode() {
			int a = left ? 1 : 0;
			int b = right ? 1 : 0;
			int c = up ? 1 : 0;
			int d = down ? 1 : 0;
			// Packs the four flags into bits 0 to 3, so each of the 16 combinations gets its own
			// hash. For example, left plus down gives 1 | 8 = 9.
			return a << 0 | b << 1 | c << 2 | d << 3;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AdjInfo other = (AdjInfo) obj;
			if (down != other.down || left != other.left || right != other.right || up != other.up)
				return false;
			return true;
		}
	}

	public Tile(boolean solid, java.util.Map<AdjInfo, BufferedImage> imgs, Tag... tags) {
		this.solid = solid;
		this.imgs = imgs;
		this.tags = tags;
	}

	public Tile(boolean solid, BufferedImage img, Tag... tags) {
		this.solid = solid;
		this.imgs = new HashMap<>();
		// Storing under BLOCKED makes this image the fallback that getImage returns for every
		// adjacency.
		imgs.put(AdjInfo.BLOCKED, img);
		this.tags = tags;
	}

	public boolean isSolid() {
		return solid;
	}

	public BufferedImage getImage() {
		return getImage(AdjInfo.BLOCKED);
	}

	public BufferedImage getImage(AdjInfo info) {
		BufferedImage img = imgs.get(info);
		if (img == null)
			return imgs.get(AdjInfo.BLOCKED);
		return img;
	}

	public boolean hasTag(Tag t) {
		// Scans the tags linearly, so an empty tag list always gives false.
		for (Tag tag: tags)
			if (t.equals(tag))
				return true;
		return false;
	}
}
