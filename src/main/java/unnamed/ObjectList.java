/*
 * A growable array of objects whose items, size and growth are public, so callers can walk items
 * up to size directly. add grows the array when it is full. Removal shifts later items left and
 * nulls the freed slot, so slots from size onward are kept null.
 */
package unnamed;

public final class ObjectList {

    /**
     * The backing array; only indices below size hold items.
     */
    public Object[] items;
    public int size;
    /**
     * Capacity added per growth step; zero or less means doubling.
     */
    public int growth;

    public ObjectList(int initialCapacity, int growth) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);

        this.items = new Object[initialCapacity];
        this.growth = growth;
    }

    public ObjectList(int initialCapacity) {
        this(initialCapacity, 0);
    }

    public ObjectList() {
        this(10);
    }

    /**
     * Adds additional capacity of items
     */
    private void grow(int minGrowth) {
        int oldCapacity = this.items.length;
        Object[] copyFrom = this.items;
        // For a full list of 10 with growth 0, capacity becomes 20; with growth 4 it becomes 14.
        int newCapacity = growth <= 0 ? oldCapacity * 2 : oldCapacity + growth;
        if (newCapacity < minGrowth) {
            // Guarantees room for the required size. A list created with capacity 0 and growth 0
            // would double to 0, so minGrowth lifts it to 1.
            newCapacity = minGrowth;
        }
        this.items = new Object[newCapacity];
        System.arraycopy(copyFrom, 0, this.items, 0, size);
    }

    /**
     * @param elem object to locate
     * @return true if item is contained
     */
    public final boolean contains(final Object elem) {
        return this.indexOfFrom(elem, 0) >= 0;
    }

    public final int indexOf(final Object elem) {
        return this.indexOfFrom(elem, 0);
    }

    public final int indexOfFrom(final Object elem, int index) {
        // null is matched by identity and anything else by elem.equals, searching from index up to
        // size. A negative index throws from the array access.
        if (elem == null) {
            for (int i = index; i < this.size; i++)
                if (this.items[i] == null)
                    return i;
        } else {
            for (int i = index; i < this.size; i++)
                if (elem.equals(this.items[i]))
                    return i;
        }
        return -1;
    }

    /**
     * Puts the specified object at specific position ONLY if the position already exists.
     */
    public final void set(final Object elem, final int index) {
        // A negative index is not checked here and throws from the array access itself.
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        }
        this.items[index] = elem;
    }

    /**
     * Puts the specified object at the end.
     */
    public final void add(final Object elem) {
        int newSize;
        if ((newSize = this.size + 1) > this.items.length) {
            this.grow(newSize);
        }
        this.items[this.size++] = elem;
    }

    public final boolean remove(final Object elem) {
        int indexOf;
        if ((indexOf = this.indexOf(elem)) >= 0) {
            this.removeAt(indexOf);
            return true;
        }
        return false;
    }

    public final void removeAt(final int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        }
        if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        int numMoved = this.size - index - 1;
        if (numMoved > 0) {
            // Shifts the items after index one slot left; removing the last item moves nothing.
            System.arraycopy(this.items, index + 1, this.items, index, numMoved);
        }
        --this.size;
        this.items[this.size] = null; // if it's not here, object is retained!
    }

    public final void clear() {
        // Nulls each used slot so its object can be collected, but keeps the array's capacity.
        for (int i = 0; i < this.size; i++)
            this.items[i] = null;
        this.size = 0;
    }
}
