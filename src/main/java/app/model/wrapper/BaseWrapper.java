package app.model.wrapper;

import java.io.Serializable;

/**
 * Base of the command argument wrappers, like BaseRecord for the results.
 */
public class BaseWrapper implements Serializable {
}
