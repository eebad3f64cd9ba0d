/**
 * Objects report through canPrune whether they may now be removed.
 */
public interface Prunable {
	public boolean canPrune();
}
