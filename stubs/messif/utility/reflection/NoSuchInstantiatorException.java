/*
 * Stand-in for the messif library's NoSuchInstantiatorException (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.utility.reflection;

/**
 * No way was found to create an instance of a class.
 */
public class NoSuchInstantiatorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was not found
     */
    public NoSuchInstantiatorException(String message) {
        super(message);
    }

}
