/*
 * Stand-in for the messif library's LocalAbstractObject (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.objects;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

import messif.objects.keys.AbstractObjectKey;

/**
 * An object that measures its own distance to other objects.
 * In a text stream, an object's data follow its comment lines, one of which
 * may be "#objectKey keyClass locator".
 */
public abstract class LocalAbstractObject extends AbstractObject {

    /** How far a comment line may run before the stream cannot step back over it. */
    private static final int READ_AHEAD_LIMIT = 1 << 20;

    /**
     * Creates an object without a key.
     */
    protected LocalAbstractObject() {
    }

    /**
     * Reads the comment lines that precede the object's data, taking the key
     * from the "#objectKey" line; the stream is left at the first data line.
     * @param stream the text stream
     * @throws EOFException if the stream ends before any data
     * @throws IOException if the stream cannot be read
     */
    protected LocalAbstractObject(BufferedReader stream) throws IOException {
        while (true) {
            stream.mark(READ_AHEAD_LIMIT);
            String line = stream.readLine();
            if (line == null) {
                throw new EOFException("No more objects in the stream");
            }
            if (line.startsWith("#objectKey ")) {
                String[] parts = line.split(" ", 3);
                setObjectKey(new AbstractObjectKey(parts[parts.length - 1]));
            } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                stream.reset();
                return;
            }
        }
    }

    /**
     * Measures the distance between this object and the given one.
     * @param obj the other object
     * @return the distance
     */
    public abstract float getDistance(LocalAbstractObject obj);

}
