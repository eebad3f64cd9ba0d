import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * An unordered collection backed by a singly linked list. Elements are added to the
 * front in constant time, and the iterator supports constant time removal of the
 * element last returned by <code>next()</code>.
 * 
 * @param <T>
 *            the type of elements stored in this bag.
 */
public class Bag < T > extends AbstractCollection < T >
{
    /**
     * Amount inserted minus how many have been removed.
     */
    private int elementCount = 0;

	/**
	 * Header node placed before the first element.
	 */
    private final Node < T > head = new Node < T >( null );

	/**
	 * Adds the given element <code>e</code> to the front of this bag, in constant
     * time.
     * @see java.util.AbstractCollection#add(java.lang.Object)
     */
	@Override
    public boolean add(T e)
    {
        elementCount++;
        final Node < T > node = new Node < T >( e );
        // Link the new node to the old first node before the header points at it, so a newly added
        // element is the first one iterated.
        node.next = head.next;
        head.next = node;
        return true;
    }

    /**
     * Returns an iterator over the elements, most recently added first, with
     * constant time removal.
     *
     * @return the iterator.
     */
	@Override
    public Iterator < T > iterator()
    {
        return new BagIterator( head );
    }

	/**
	 * Returns the number of objects currently contained in this Bag.
     * @return the size.
     */
	@Override
    public int size()
    {
        return elementCount;
    }

    /**
     * Clears the {@link Bag}, and re initializes it to it's initial state.
     */
    @Override
    public void clear()
    {
        // Dropping the chain after the header empties the bag; the header itself is final and
        // stays in place.
        head.next = null;
        elementCount = 0;
    }

	/**
	 * A linked list iterator with constant time removal of the last returned element.
	 */
    private class BagIterator implements Iterator < T >
    {
        /**
         * crnt is the node whose content next() last returned, or the header before the first
         * call; prev is set by next() and cleared by remove(), so remove() must follow a next().
         */
        private Node < T > prev, crnt;

		/**
		 * Creates an iterator starting after the given node.
		 * 
		 * @param node
		 *            the header node.
		 */
        public BagIterator( Node < T > node )
        {
            super();
            // Start on the header so the first next() returns the first element.
            crnt = node;
        }

		/**
		 * Tells whether there exists a next node.
		 * 
		 * @return whether there will be an available next element or not.
		 */
		@Override
        public boolean hasNext()
        {
            if ( crnt.next != null )
                return true;
            return false;
        }

        /**
         * Returns the next element in the Bag in constant time, and remembers its
         * predecessor so that <code>remove()</code> can unlink it.
         * 
         * @return the next element.
         */
		@Override
        public T next()
        {
            prev = crnt;
            crnt = crnt.next;
            return crnt.content;
        }

		/**
		 * Deletes the element last returned by {@link #next()} in constant time.
		 */
		@Override
        public void remove()
        {
            // Unlink crnt through its predecessor, then step back to it so the following next()
            // continues at the node after the removed one.
            prev.next = crnt.next;
            crnt = prev;
            prev = null;
            elementCount--;
        }
    }

	/**
	 * A singly linked list node.
	 */
    private static class Node< T >
    {
        public final T content;
        public Node< T > next;
        
        public Node( T content )
        {
            this.content = content;
        }
    }
}
