package com.splunk.search.command;

import java.io.Serializable;
import java.util.List;

/**
 * Stores the argument information and provides the user accessor to interrogate SearchCommand about these argument values.
 */
public interface Options extends Serializable {

    /**
     * Gets the argument names.
     *
     * @return  the argument names
     */
    List<String> getFieldNames();

    /**
     * Gets value of the named argument.
     *
     * @param name  field name
     * @return {@code null}, single or multiple value
     */
    String[] valuesOf(String name);

    /**
     * Gets value of the named argument.
     *
     * @param name  name argument name
     * @return {@code null}, single value or array
     */
    Object valueOf(String name);
}
