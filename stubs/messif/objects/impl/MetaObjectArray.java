/*
 * Stand-in for the messif library's MetaObjectArray (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.objects.impl;

import java.io.BufferedReader;
import java.io.IOException;

import messif.objects.LocalAbstractObject;

/**
 * An object made of an ordered array of objects.
 */
public abstract class MetaObjectArray extends LocalAbstractObject {

    /**
     * Creates an array object without a key.
     */
    protected MetaObjectArray() {
    }

    /**
     * Reads the key of the array object from the stream.
     * @param stream the text stream
     * @throws IOException if the stream cannot be read or has ended
     */
    protected MetaObjectArray(BufferedReader stream) throws IOException {
        super(stream);
    }

    /**
     * @return the number of objects in the array
     */
    public abstract int getObjectCount();

    /**
     * @param index the position in the array
     * @return the object at the given position
     */
    public abstract LocalAbstractObject getObject(int index);

}
