/*
 * Finds the rulebook rule that best matches an exception.
 */
package com.splunk.dbx.service.rulebook;

import java.util.Optional;

public interface RulebookLeverageService {
  Optional<Rule> getRuleForAnError(Exception error);
}
