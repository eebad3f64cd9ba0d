/*
 * Gives draw listeners a priority and a comparator that sorts lower priorities first, treating
 * listeners without one as NORMAL.
 */
import java.util.Comparator;

public interface PriorityDrawListener extends DrawListener {
	public static final int NORMAL = 0;
	public static final int BACK = -1;
	public static final int FAR_BACK = -2;
	public static final int FORWARD = 1;
	public static final int FAR_FORWARD = 2;
	
	public static final Comparator<DrawListener> comparator = new Comparator<DrawListener>() {
		@Override
		public int compare(DrawListener a, DrawListener b) {
			int pA = 0, pB = 0;
			
			if(a instanceof PriorityDrawListener)
				pA = ((PriorityDrawListener)a).getPriority();
			if(b instanceof PriorityDrawListener)
				pB = ((PriorityDrawListener)b).getPriority();
			
			if(pA < pB) return -1;
			if(pA > pB) return 1;
			
			// Equal priorities fall back to hash codes, so distinct listeners usually compare
			// unequal and keep a fixed order.
			int hA = a.hashCode();
			int hB = b.hashCode();
			
			if(hA < hB) return -1;
			if(hA > hB) return 1;
			
			return 0;
			
		}
	};
	
	public int getPriority();
}
