/*
 * Rejects a null option value or an empty String by throwing IllegalArgumentException that names
 * the option.
 */
package com.splunk.dbx.command.validators;

import com.splunk.search.support.Validator;

public class NotEmpty implements Validator {

  @Override
  public void validate(String name, Object value) {

    if (value == null)
      throw new IllegalArgumentException(String.format("option %s can not be null", name));

    // Values that are not Strings, and strings of only spaces such as " ", pass.
    if ((value instanceof String) && ((String) value).length() == 0)
      throw new IllegalArgumentException(String.format("option %s can not be empty", name));

  }
}
