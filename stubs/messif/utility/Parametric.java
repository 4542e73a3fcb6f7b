/*
 * Stand-in for the messif library's Parametric (the library is not served by any registry): only
 * the members that the project calls.
 */
package messif.utility;

/**
 * Named parameters.
 */
public interface Parametric {

    /**
     * @param name the parameter name
     * @return the value, or null if there is none
     */
    Object getParameter(String name);

    /**
     * @param <T> the type of the value
     * @param name the parameter name
     * @param parameterClass the class of the value
     * @return the value, or null if there is none or it is not of that class
     */
    <T> T getParameter(String name, Class<? extends T> parameterClass);

    /**
     * @param name the parameter name
     * @return whether there is a parameter of that name
     */
    boolean containsParameter(String name);

}
