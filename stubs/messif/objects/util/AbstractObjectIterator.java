/*
 * Stand-in for the messif library's AbstractObjectIterator (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.objects.util;

import java.util.Iterator;

import messif.objects.AbstractObject;

/**
 * An iterator over objects.
 * @param <E> the type of the objects
 */
public abstract class AbstractObjectIterator<E extends AbstractObject> implements Iterator<E> {
}
