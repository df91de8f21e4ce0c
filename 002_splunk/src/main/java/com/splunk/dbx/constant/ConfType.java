/*
 * Holds the string keys that say which kind of configuration entry is in use; the class cannot be
 * instantiated.
 */
package com.splunk.dbx.constant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ConfType {

  // for custom-command and alert-action
  public static final String COMMAND = "command";
  public static final String ALERTACTION = "alert_action";
}
