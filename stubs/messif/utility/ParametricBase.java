/*
 * Stand-in for the messif library's ParametricBase (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters held in a map.
 */
public class ParametricBase implements Parametric {

    private final Map<String, ?> parameters;

    /**
     * @param parameters the parameters, copied
     */
    public ParametricBase(Map<String, ?> parameters) {
        this.parameters = new HashMap<>(parameters);
    }

    @Override
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public <T> T getParameter(String name, Class<? extends T> parameterClass) {
        Object value = parameters.get(name);
        return parameterClass.isInstance(value) ? parameterClass.cast(value) : null;
    }

    @Override
    public boolean containsParameter(String name) {
        return parameters.containsKey(name);
    }

}
