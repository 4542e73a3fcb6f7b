/*
 * Stand-in for the messif library's ObjectString (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.objects.impl;

import messif.objects.AbstractObject;

/**
 * An object holding a string.
 */
public class ObjectString extends AbstractObject {

    private final String text;

    /**
     * @param text the string held
     */
    public ObjectString(String text) {
        this.text = text;
    }

    /**
     * @return the string held
     */
    public String getStringData() {
        return text;
    }

}
