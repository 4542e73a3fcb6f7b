/*
 * Stand-in for the messif library's StreamGenericAbstractObjectIterator (the library is not served
 * by any registry): only the members that the project calls.
 */
package messif.objects.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.NoSuchElementException;

import messif.objects.LocalAbstractObject;

/**
 * Reads objects one after another from a text file, each built by its
 * class's constructor that takes a {@link BufferedReader}.
 * @param <E> the type of the objects
 */
public class StreamGenericAbstractObjectIterator<E extends LocalAbstractObject> extends AbstractObjectIterator<E> {

    private final Constructor<? extends E> constructor;

    private final String fileName;

    private BufferedReader stream;

    /** The object read ahead by {@link #hasNext()}, if any. */
    private E nextObject;

    /**
     * Opens the file.
     * @param objectClass the class of the objects in the file
     * @param fileName the path of the file
     * @throws IllegalArgumentException if the class has no constructor that takes a BufferedReader
     * @throws IOException if the file cannot be opened
     */
    public StreamGenericAbstractObjectIterator(Class<? extends E> objectClass, String fileName) throws IllegalArgumentException, IOException {
        try {
            this.constructor = objectClass.getConstructor(BufferedReader.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(objectClass + " cannot be read from a stream", e);
        }
        this.fileName = fileName;
        this.stream = new BufferedReader(new FileReader(fileName));
    }

    @Override
    public boolean hasNext() {
        if (nextObject == null && stream != null) {
            try {
                nextObject = constructor.newInstance(stream);
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof EOFException)) {
                    throw new IllegalStateException("Cannot read an object from " + fileName, e.getCause());
                }
                close();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read an object from " + fileName, e);
            }
        }
        return nextObject != null;
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E rtv = nextObject;
        nextObject = null;
        return rtv;
    }

    /**
     * Starts reading the file again from its start.
     * @throws IOException if the file cannot be opened
     */
    public void reset() throws IOException {
        close();
        stream = new BufferedReader(new FileReader(fileName));
    }

    /**
     * Closes the file; no more objects are read.
     */
    public void close() {
        nextObject = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
                // nothing more is read from a stream that fails to close
            }
            stream = null;
        }
    }

}
