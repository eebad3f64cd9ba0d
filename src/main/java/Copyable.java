/**
 * Prunable objects that can return a copy of their own state.
 */
public interface Copyable extends Prunable {
    
    public Copyable copy();
    
}
