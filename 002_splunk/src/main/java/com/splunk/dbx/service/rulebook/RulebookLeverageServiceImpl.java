/*
 * Reads the rules once, when the object is built, from a CSV rulebook under the app install path,
 * and then picks for an exception the rule whose error text is most like it. A missing file, a CSV
 * that can't be parsed or a row that fails to map is logged and leaves the rule list empty, and
 * then every lookup returns empty. Each rule is scored with the injected SimilarityChecker against
 * both the exception's toString and its message. The higher of the two scores counts, and the best
 * rule is accepted only when it scores at least 0.7.
 */
package com.splunk.dbx.service.rulebook;

import com.splunk.dbx.utils.StaticFilePaths;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

@Slf4j
public class RulebookLeverageServiceImpl implements RulebookLeverageService {

  private static final String RULEBOOK_PATH = "bin/rulebook.csv";

  private final List<Rule> rules;
  private final SimilarityChecker similarityChecker;

  public RulebookLeverageServiceImpl(SimilarityChecker similarityChecker) {
    this(similarityChecker, StaticFilePaths.getDbxInstallPath(), RULEBOOK_PATH);
  }

  public RulebookLeverageServiceImpl(SimilarityChecker similarityChecker, Path absolutePathToApp,
      String rulebookPath) {
    this.similarityChecker = similarityChecker;
    this.rules = getRulesFromRulebook(absolutePathToApp.toString(), rulebookPath);
  }

  public List<Rule> getRules() {
    return rules;
  }

  @Override
  public Optional<Rule> getRuleForAnError(Exception exception) {

    // Starting below zero lets the first rule take the lead even with a score of 0. The strict
    // comparison keeps the earliest rule when scores tie.
    float max = -1;
    Rule topRule = null;
    for (Rule rule : rules) {
      float topResult = calculateTheBestMatchPercentage(exception, rule);
      if (topResult > max) {
        max = topResult;
        topRule = rule;
      }
    }
    // For example, a best score of 0.69 returns empty and a best score of 0.7 returns that rule.
    if (max >= 0.7) {
      log.info("Found a rule for the error with score {}", max);
      return Optional.ofNullable(topRule);
    }

    return Optional.empty();
  }

  private float calculateTheBestMatchPercentage(Exception exception, Rule rule) {

    // toString puts the class name in front of the message, so either form may be closer to the
    // rule text. A null message lowercases to null and yields no words.
    float resultToString = similarityChecker.compare(exception.toString(), rule.getError());
    float resultGetMessage = similarityChecker.compare(exception.getMessage(), rule.getError());

    return Math.max(resultGetMessage, resultToString);
  }

  private List<Rule> getRulesFromRulebook(String absolutePathToApp, String rulebookPath) {
    log.debug("Preparing to get rules from rulebook absolutePath={} rulebookPath={}",
        absolutePathToApp, rulebookPath);
    FileReader reader = getRulebookFileOrNull(absolutePathToApp, rulebookPath);

    if (reader == null) {
      return Collections.emptyList();
    }

    Iterable<CSVRecord> records = parseCsvRecords(reader);
    // The records are read lazily while the stream runs inside this block, and the reader is
    // closed once they are collected. An exception thrown while mapping any row drops the whole
    // list.
    try (reader) {
      return StreamSupport.stream(records.spliterator(), false).map(Rule::new)
          .collect(Collectors.toList());
    } catch (Exception ex) {
      log.error("Wasn't able to map data from rulebook to Rule class", ex);
      return Collections.emptyList();
    }
  }

  private Iterable<CSVRecord> parseCsvRecords(FileReader reader) {
    try {
      // The first row of the file is read as the header line, not as a rule.
      return CSVFormat.DEFAULT.withHeader(Rule.Header.class).withFirstRecordAsHeader()
          .parse(reader);
    } catch (IOException ex) {
      log.error("Wasn't able to parse rulebook", ex);
      return Collections.emptyList();
    }
  }

  private FileReader getRulebookFileOrNull(String absolutePathToApp, String rulebookPath) {
    try {
      return new FileReader(
          getAbsolutePathToRuleBook(absolutePathToApp, rulebookPath).toString());
    } catch (FileNotFoundException ex) {
      log.error("Wasn't able to create a Rulebook FileReader", ex);
      return null;
    }
  }

  private Path getAbsolutePathToRuleBook(String absolutePathToApp, String rulebookPath) {
    return Paths.get(absolutePathToApp, rulebookPath);
  }
}
