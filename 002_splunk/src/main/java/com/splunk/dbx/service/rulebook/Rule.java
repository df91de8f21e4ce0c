package com.splunk.dbx.service.rulebook;

import org.apache.commons.csv.CSVRecord;

/**
 * One row of the rulebook: an error text, what it means and how to resolve it.
 */
public class Rule {

  /**
   * The rulebook's column names.
   */
  public enum Header {
    ERROR, DIAGNOSIS, RESOLUTION
  }

  private final String error;
  private final String diagnosis;
  private final String resolution;

  public Rule(CSVRecord record) {
    this.error = record.get(Header.ERROR);
    this.diagnosis = record.get(Header.DIAGNOSIS);
    this.resolution = record.get(Header.RESOLUTION);
  }

  public String getError() {
    return error;
  }

  public String getDiagnosis() {
    return diagnosis;
  }

  public String getResolution() {
    return resolution;
  }
}
