/*
 * Stand-in for the messif library's IteratorToAbstractObjectIterator (the library is not served by
 * any registry): only the members that the project calls.
 */
package messif.objects.util;

import java.util.Iterator;

import messif.objects.AbstractObject;

/**
 * Wraps a plain iterator as an object iterator.
 * @param <E> the type of the objects
 */
public class IteratorToAbstractObjectIterator<E extends AbstractObject> extends AbstractObjectIterator<E> {

    private final Iterator<? extends E> iterator;

    /**
     * @param iterator the wrapped iterator
     */
    public IteratorToAbstractObjectIterator(Iterator<? extends E> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public E next() {
        return iterator.next();
    }

}
