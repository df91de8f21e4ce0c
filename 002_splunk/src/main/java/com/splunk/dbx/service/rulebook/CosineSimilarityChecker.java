/*
 * Scores how alike two strings are by lowercasing them, splitting them into words on runs of
 * whitespace, counting each word, and taking the cosine of the two word-count maps with the
 * commons-text CosineSimilarity.
 */
package com.splunk.dbx.service.rulebook;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.CosineSimilarity;

public class CosineSimilarityChecker implements SimilarityChecker {

  private final Pattern pattern = Pattern.compile("\\s+");
  private final CosineSimilarity cosineSimilarity = new CosineSimilarity();

  @Override
  public float compare(String left, String right) {
    List<String> leftTokens = tokenize(StringUtils.lowerCase(left, Locale.ENGLISH));
    List<String> rightTokens = tokenize(StringUtils.lowerCase(right, Locale.ENGLISH));
    Map<CharSequence, Integer> leftVector = countTokens(leftTokens);
    Map<CharSequence, Integer> rightVector = countTokens(rightTokens);

    return cosineSimilarity.cosineSimilarity(leftVector, rightVector).floatValue();
  }

  private List<String> tokenize(String input) {

    // A null, empty or whitespace-only input gives no words at all.
    if (StringUtils.isBlank(input)) {
      return Collections.emptyList();
    }
    String[] tokens = pattern.split(input);
    // A string that starts with whitespace splits into an empty first token, e.g. " a b" gives "",
    // "a", "b". Dropping that token keeps the empty string out of the counts.
    if (tokens.length > 0 && tokens[0].isEmpty()) {
      tokens = Arrays.copyOfRange(tokens, 1, tokens.length);
    }

    return Arrays.asList(tokens.clone());
  }

  private Map<CharSequence, Integer> countTokens(List<String> tokens) {
    return tokens.stream()
        .collect(Collectors.groupingBy(token -> token, Collectors.reducing(0, e -> 1, Integer::sum)));
  }
}
