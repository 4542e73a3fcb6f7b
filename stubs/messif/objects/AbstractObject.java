/*
 * Stand-in for the messif library's AbstractObject (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.objects;

import messif.objects.keys.AbstractObjectKey;

/**
 * An object identified by its key; copies are made by {@link #clone()}.
 */
public abstract class AbstractObject implements Cloneable {

    private AbstractObjectKey objectKey;

    /**
     * @return the locator of this object's key, or null if it has no key
     */
    public String getLocatorURI() {
        return objectKey == null ? null : objectKey.getLocatorURI();
    }

    /**
     * @param objectKey the new key of this object
     */
    public void setObjectKey(AbstractObjectKey objectKey) {
        this.objectKey = objectKey;
    }

    /**
     * The hash code follows the locator, so that orders built on it are the same in every run.
     */
    @Override
    public int hashCode() {
        return getLocatorURI() == null ? super.hashCode() : getLocatorURI().hashCode();
    }

    /**
     * @return a shallow copy of this object, with the same key
     */
    @Override
    public AbstractObject clone() throws CloneNotSupportedException {
        return (AbstractObject) super.clone();
    }

}
