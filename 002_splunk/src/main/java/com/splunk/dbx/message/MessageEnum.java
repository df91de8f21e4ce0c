/*
 * Turns each constant into readable text: the constant's key is looked up in the "messages"
 * bundle, and the template's {placeholders} are replaced from a caller's argument map using
 * Hibernate Validator's token parser. getMessage uses that default text, while getLocalizedMessage
 * first passes the default text through the optional "Messages" bundle as a translation key. Both
 * bundles load once when the enum class initializes; a missing default bundle fails
 * initialization, while a missing translation bundle is only logged. The exception classes call
 * both methods with their stored argument maps.
 */
package com.splunk.dbx.message;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.hibernate.validator.internal.engine.messageinterpolation.InterpolationTermType;
import org.hibernate.validator.internal.engine.messageinterpolation.parser.MessageDescriptorFormatException;
import org.hibernate.validator.internal.engine.messageinterpolation.parser.TokenCollector;
import org.hibernate.validator.internal.engine.messageinterpolation.parser.TokenIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MessageEnum {

  /**
   * Each constant's constructor argument is its bundle key; for most constants it equals the
   * constant name.
   */
  CONF_READ_ERROR("CONF_READ_ERROR"),

  CONF_WRITE_ERROR("CONF_WRITE_ERROR"),

  CONF_STANZA_NAME_CONFLICT_ERROR("CONF_STANZA_NAME_CONFLICT_ERROR"),

  CONF_IN_USE_MSG("CONF_IN_USE_MSG"),

  CONF_NOT_AUTHORIZED_MSG("CONF_NOT_AUTHORIZED_MSG"),

  CONF_NOT_FOUND_MSG("CONF_NOT_FOUND_MSG"),

  CONF_DISABLED_MSG("CONF_DISABLED_MSG"),

  CONF_INVALID_ERROR("CONF_INVALID_ERROR"),

  CONF_CREDENTIALS_ENCRYPT_ERROR("CONF_CREDENTIALS_ENCRYPT_ERROR"),

  CONF_PASSWORD_ENCRYPT_ERROR("CONF_PASSWORD_ENCRYPT_ERROR"),

  CONF_DEPENDENCY_ERROR("CONF_DEPENDENCY_ERROR"),

  CONF_VERSION_NOT_SUPPORTED_ERROR("CONF_VERSION_NOT_SUPPORTED_ERROR"),

  CONF_NOT_FOUND_ERROR("CONF_NOT_FOUND_ERROR"),

  CONF_LOCKED_ERROR("CONF_LOCKED_ERROR"),

  CONF_MIGRATE_FAIL_ERROR("CONF_MIGRATE_FAIL_ERROR"),

  CONF_JSON_FIELD_DESERIALIZE_ERROR("CONF_JSON_FIELD_DESERIALIZE_ERROR"),

  DATABASE_METADATA_FETCH_ERROR("DATABASE_METADATA_FETCH_ERROR"),

  DATABASE_CONNECTION_INVALID_ERROR("DATABASE_CONNECTION_INVALID_ERROR"),

  INPUT_CHECKPOINT_MISMATCH_MSG("INPUT_CHECKPOINT_MISMATCH_MSG"),

  INPUT_CHECKPOINT_TYPE_RESOLUTION_ERROR("INPUT_CHECKPOINT_TYPE_RESOLUTION_ERROR"),

  INPUT_CHECKPOINT_READ_ERROR("INPUT_CHECKPOINT_READ_ERROR"),

  INPUT_CHECKPOINT_WRITE_ERROR("INPUT_CHECKPOINT_WRITE_ERROR"),

  INPUT_COLUMN_NAME_DUPLICATED_ERROR("INPUT_COLUMN_NAME_DUPLICATED_ERROR"),

  SPLUNKD_ERROR("SPLUNKD_ERROR"),

  DBXCMD_NO_METADATA_ERROR("DBXCMD_NO_METADATA_ERROR"),

  DBXCMD_QUERY_PARAMSTYPE_MISMATCH_ERROR("DBXCMD_QUERY_PARAMSTYPE_MISMATCH_ERROR"),

  DBXCMD_QUERY_PARAMSTYPE_NOT_INT_ERROR("DBXCMD_QUERY_PARAMSTYPE_NOT_INT_ERROR"),

  DBXCMD_QUERY_MISSING_PARAM_ERROR("DBXCMD_QUERY_MISSING_PARAM_ERROR"),

  DBXCMD_QUERY_CONFLICT_PARAM_ERROR("DBXCMD_QUERY_CONFLICT_PARAM_ERROR"),

  DBXCMD_QUERY_ENCODED_MSG("DBXCMD_QUERY_ENCODED_MSG"),

  DBXCMD_OUTPUT_INIT_SERVICE_ERROR("DBXCMD_OUTPUT_INIT_SERVICE_ERROR"),

  DBXCMD_OUTPUT_IO_ERROR("DBXCMD_OUTPUT_IO_ERROR"),

  DBXCMD_OUTPUT_SQL_ERROR("DBXCMD_OUTPUT_SQL_ERROR"),

  DBXCMD_OUTPUT_CLOSE_ERROR("DBXCMD_OUTPUT_CLOSE_ERROR"),

  DBXCMD_OUTPUT_INVALID_CHUNK_SIZE("DBXCMD_OUTPUT_INVALID_CHUNK_SIZE"),

  DBXCMD_LOOKUP_INVALID_CHUNK_SIZE("DBXCMD_LOOKUP_INVALID_CHUNK_SIZE"),

  DBXCMD_LOOKUP_MISSING_PARAM_ERROR("DBXCMD_LOOKUP_MISSING_PARAM_ERROR"),

  DBXCMD_LOOKUP_FIELD_CONFLICT_ERROR("DBXCMD_LOOKUP_FIELD_CONFLICT_ERROR"),

  DBXCMD_LOOKUP_MULTIPLE_VALUE_ERROR("DBXCMD_LOOKUP_MULTIPLE_VALUE_ERROR"),

  DBXCMD_LOOKUP_CHUNK_PROCESS_ERROR("DBXCMD_LOOKUP_CHUNK_PROCESS_ERROR"),

  DBXCMD_LOOKUP_MISSING_INPUTFIELD_ERROR("DBXCMD_LOOKUP_MISSING_INPUTFIELD_ERROR"),

  DBXCMD_LOOKUP_MISSING_OUTPUTFIELD_ERROR("DBXCMD_LOOKUP_MISSING_OUTPUTFIELD_ERROR"),

  DBXCMD_LOOKUP_ARGUMENT_OPTION_WRONG_PLACE_ERROR("DBXCMD_LOOKUP_ARGUMENT_OPTION_WRONG_PLACE_ERROR"),

  DBXCMD_LOOKUP_ARGUMENT_NAME_CONFLICT_ERROR("DBXCMD_LOOKUP_ARGUMENT_NAME_CONFLICT_ERROR"),
  
  CHECKPOINT_FILE_TYPE_ERROR("CHECKPOINT_FILE_TYPE_ERROR"),

  CHECKPOINT_DIR_PERMISSION_ERROR("CHECKPOINT_DIR_PERMISSION_ERROR"),

  DRIVER_NOT_FOUND_ERROR("DRIVER_NOT_FOUND_ERROR"),

  DRIVER_INVALID_VERSION_ERROR("DRIVER_INVALID_VERSION_ERROR"),

  DRIVER_CHECK_PASSED_MSG("DRIVER_CHECK_PASSED_MSG"),

  KERBEROS_CONNECTION_INVALID_ERROR("KERBEROS_CONNECTION_INVALID_ERROR"),

  KERBEROS_CONFIG_FILE_NOT_FOUND_ERROR("KERBEROS_CONFIG_FILE_NOT_FOUND_ERROR"),

  KERBEROS_CLIENT_CONF_NOT_FOUND_ERROR("KERBEROS_CLIENT_CONF_NOT_FOUND_ERROR"),

  KERBEROS_CHECK_PASSED_MSG("KERBEROS_CHECK_PASSED_MSG"),

  VALIDATION_GENERAL_ERROR("VALIDATION_GENERAL_ERROR"),

  /**
   * This and the next four constants use a dotted key instead of their own name, so getKey and
   * toString return different strings for them.
   */
  VALIDATION_INTERVAL("com.splunk.dbx.model.validation.Interval.message"),

  VALIDATION_CYBERARK_IDENTITY("com.splunk.dbx.model.validation.CyberArkIdentityConstraints.message"),

  VALIDATION_HASHICORP_IDENTITY("com.splunk.dbx.model.validation.HashiCorpIdentityConstraints.message"),

  VALIDATION_UNIQUE_ITEM("com.splunk.dbx.model.validation.UniqueItem.message"),

  VALIDATION_STANZA_NAME_FORMAT("com.splunk.dbx.model.validation.StanzaId.message"),

  CYBERARK_REQUEST_ERROR("CYBERARK_REQUEST_ERROR"),

  CYBERARK_NOT_FOUND_ERROR("CYBERARK_NOT_FOUND_ERROR"),

  HASHICORP_REQUEST_ERROR("HASHICORP_REQUEST_ERROR"),

  HASHICORP_KEY_NAME_NOT_FOUND_ERROR("HASHICORP_KEY_NAME_NOT_FOUND_ERROR"),

  HASHICORP_KEY_VALUE_NOT_FOUND_ERROR("HASHICORP_KEY_VALUE_NOT_FOUND_ERROR"),

  HASHICORP_DATABASES_NOT_FOUND_ERROR("HASHICORP_DATABASES_NOT_FOUND_ERROR"),

  HASHICORP_BAD_CREDENTIALS_ERROR("HASHICORP_BAD_CREDENTIALS_ERROR"),

  CONNECTION_ISSUE_OUTBOUND_PORT_BLOCKED_DIAGNOSIS("CONNECTION_ISSUE_OUTBOUND_PORT_BLOCKED_DIAGNOSIS"),

  CONNECTION_ISSUE_OUTBOUND_PORT_BLOCKED_TROUBLESHOOTING("CONNECTION_ISSUE_OUTBOUND_PORT_BLOCKED_TROUBLESHOOTING"),

  ENCRYPTION_MIGRATION_ERROR("ENCRYPTION_MIGRATION_ERROR"),

  SECURITY_URL_NOT_ALLOWED_ERROR("SECURITY_URL_NOT_ALLOWED_ERROR");


  private final static Logger logger = LoggerFactory.getLogger(MessageEnum.class);

  /**
   * Stays null if the translation bundle cannot be loaded, which getMessageTemplate checks. This
   * initializer sits before the static block, so it runs first and cannot overwrite the loaded
   * bundle.
   */
  private static ResourceBundle i18nBundle = null;

  /**
   * ResourceBundle.getBundle throws MissingResourceException if "messages" is absent, which makes
   * initialization of the whole enum fail.
   */
  private static final ResourceBundle defaultBundle = ResourceBundle.getBundle("messages");

  private final String messageKey;

  static {
    try {
      // A failure here is non-fatal: the warning is logged and localized messages fall back to the
      // default text.
      i18nBundle = ResourceBundle.getBundle("Messages");
    } catch (Exception e) {
      logger.warn("action=initialize_resource_bundle_files error={}", e.getMessage());

    }
  }

  MessageEnum(String key) {
    this.messageKey = key;
  }

  /**
   * With an empty map every placeholder stays as written in the template.
   */
  public String getMessage() {
    return getMessage(new HashMap<>());
  }

  public String getMessage(Map<String, Object> args) {
    // getString throws MissingResourceException for a key absent from the default bundle; nothing
    // here catches it.
    return getInterpolatedMessage(defaultBundle.getString(messageKey), args);
  }


  public String getLocalizedMessage() {
    return getLocalizedMessage(new HashMap<>());
  }

  public String getLocalizedMessage(Map<String, Object> args) {
    return getInterpolatedMessage(getMessageTemplate(), args);
  }

  /**
   * Example: the template "Cannot read {name}" with args {name=conn1} becomes "Cannot read conn1";
   * if args has no "name", the term "{name}" is put back unchanged.
   */
  private String getInterpolatedMessage(String message, Map<String, Object> args) {
    try {
      // Turn the template into token stream
      final TokenCollector tokenCollector = new TokenCollector( message, InterpolationTermType.PARAMETER );
      final TokenIterator tokenIterator = new TokenIterator( tokenCollector.getTokenList() );
      // Iterate over all interpolation terms, resolve their value and replace them in the template
      while ( tokenIterator.hasMoreInterpolationTerms() ) {
        final String term = tokenIterator.nextInterpolationTerm();
        // Argument values must be Strings: any other type fails this cast with ClassCastException,
        // which the catch below does not handle. A key present with a null value resolves to null
        // rather than to the term.
        final String resolvedExpression = (String) args.getOrDefault(removeCurlyBraces(term), term);
        tokenIterator.replaceCurrentInterpolationTerm( resolvedExpression );
      }
      return tokenIterator.getInterpolatedMessage();
    } catch (MessageDescriptorFormatException e) {
      logger.warn("There is error when interpolate the message, template {}, args {}", message,
          args.entrySet().stream()
              .map(entry -> entry.getKey() + "=" + entry.getValue())
              .collect(Collectors.joining(","))
          , e);
      logger.warn("fallback to original message");
      return message;
    }
  }

  /**
   * Strips one pair of outer braces, so "{name}" becomes the argument key "name"; the length check
   * keeps a lone "{" as is, and "{}" becomes an empty key.
   */
  private String removeCurlyBraces(String parameter) {
    if (parameter == null) {
      return null;
    }
    if (parameter.length() > 1 && parameter.startsWith("{") && parameter.endsWith("}")) {
      return parameter.substring(1, parameter.length() - 1);
    }
    return parameter;
  }

  /**
   * Returns the constant identifier, not the bundle key: for VALIDATION_INTERVAL that is
   * "VALIDATION_INTERVAL", while toString gives the dotted key.
   */
  public String getKey() {
    return name();
  }

  /**
   * The default text itself, not the key, is the lookup key in the translation bundle: if
   * "Messages" has an entry keyed by exactly that text, its value is returned, otherwise the
   * default text.
   */
  public String getMessageTemplate() {
    String template = defaultBundle.getString(messageKey);

    return i18nBundle != null && i18nBundle.containsKey(template) ? i18nBundle.getString(template) : template;
  }

  /**
   * Matches against toString, the bundle key, ignoring case, so passing the constant name will not
   * match the dotted-key constants. Returns null when nothing matches, including for null input.
   */
  public static MessageEnum fromString(String text) {
    for (MessageEnum m : MessageEnum.values()) {
      if (m.toString().equalsIgnoreCase(text)) {
        return m;
      }
    }
    return null;
  }

  /**
   * Returning the bundle key makes string concatenation and fromString use it in place of name().
   */
  @Override
  public String toString() {
    return messageKey;
  }
}
