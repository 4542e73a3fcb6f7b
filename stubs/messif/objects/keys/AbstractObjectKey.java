/*
 * Stand-in for the messif library's AbstractObjectKey (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.objects.keys;

/**
 * Key of an object: its locator.
 */
public class AbstractObjectKey {

    private final String locatorURI;

    /**
     * Creates a key with the given locator.
     * @param locatorURI the locator of the object
     */
    public AbstractObjectKey(String locatorURI) {
        this.locatorURI = locatorURI;
    }

    /**
     * @return the locator of the object
     */
    public String getLocatorURI() {
        return locatorURI;
    }

}
