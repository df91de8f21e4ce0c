package com.splunk.dbx.service.rulebook;

/**
 * Scores two texts. RulebookLeverageServiceImpl compares results against a 0.7 threshold.
 */
public interface SimilarityChecker {

  // returns a float number between 0 and 1
  float compare(String one, String other);
}
