/*
 * Validates a modular input frequency: null or blank passes, leaving presence to other
 * constraints. Otherwise the trimmed text must be either a positive whole number of seconds or a
 * cron string that ModularInputsCronDefinition accepts.
 */
package com.splunk.dbx.server.validation.validator;

import com.splunk.dbx.model.validation.Interval;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Splunk accepts modular inputs interval (frequency) in the form Cron expression or interval in second.
 * E.g. frequency = 3600
 *
 */
public class ModularInputsIntervalValidator implements ConstraintValidator<Interval, String> {

    @Override
    public boolean isValid(String interval, ConstraintValidatorContext context) {
        if (hasInterval(interval)) {
            interval = interval.trim();

            try {
                // "3600" passes and "0" or "-5" fail. Any non-integer, such as "1.5" or a number
                // beyond the int range, falls through to the cron check.
                return Integer.parseInt(interval) > 0;
            } catch (NumberFormatException e) {
                return ModularInputsCronDefinition.isValid(interval);
            }
        }

        return true;
    }

    /**
     * Overload for use outside Bean Validation; the context is not read by isValid, so null is
     * passed.
     */
    public boolean isValid(String interval) {
        return isValid(interval, null);
    }

    private boolean hasInterval(String interval) {
        return interval != null && !interval.isBlank();
    }

}
