/*
 * Defines the five-field cron grammar accepted for modular input intervals and checks strings
 * against it with cron-utils. getCronDefinition sets the bounds of minute, hour, day-of-month,
 * month and day-of-week and attaches a custom constraint. isValid parses with that definition and
 * turns a parse failure into false. The constraint rejects any field written as a step over one
 * start value, allowing steps only over * or a range. ModularInputsCronMapper also uses
 * getCronDefinition as the grammar it maps into.
 */
package com.splunk.dbx.server.validation.validator;

import com.cronutils.model.Cron;
import com.cronutils.model.definition.CronConstraint;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronField;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.Every;
import com.cronutils.model.field.expression.FieldExpression;
import com.cronutils.model.field.expression.On;
import com.cronutils.parser.CronParser;

/**
 * Cron Definition for validation of interval pattern used for modular inputs,
 * but don't allow step values with single value (0/5)
 */
public class ModularInputsCronDefinition {

    /**
     * Static helper only; it is never instantiated.
     */
    private ModularInputsCronDefinition() {
    }

    /**
     * A fresh definition is built on each call. The valid ranges bound each field, so for example
     * day of week runs 0 to 6 and minute 0 to 59.
     */
    public static CronDefinition getCronDefinition() {
        return CronDefinitionBuilder.defineCron()
            .withCronValidation(stepValuesWithSingleValueConstraint())
            .withMinutes().withValidRange(0, 59).withStrictRange().and()
            .withHours().withValidRange(0, 23).withStrictRange().and()
            .withDayOfMonth().withValidRange(1, 31).withStrictRange().and()
            .withMonth().withValidRange(1, 12).withStrictRange().and()
            .withDayOfWeek().withValidRange(0, 6).withStrictRange().and()
            .instance();
    }

    public static boolean isValid(String interval) {
        CronDefinition cronDefinition = getCronDefinition();
        try {
            // Only IllegalArgumentException is turned into false; the parse result itself is
            // discarded, since only success matters here.
            new CronParser(cronDefinition).parse(interval);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static CronConstraint stepValuesWithSingleValueConstraint() {
        return new CronConstraint("Don't allow step values with single value. Support only any (*) or ranges (min-max).") {
            @Override
            public boolean validate(Cron cron) {
                CronField minuteField = cron.retrieve(CronFieldName.MINUTE);
                CronField hourField = cron.retrieve(CronFieldName.HOUR);
                CronField dayOfMonthField = cron.retrieve(CronFieldName.DAY_OF_MONTH);
                CronField monthField = cron.retrieve(CronFieldName.MONTH);
                CronField dayOfWeekField = cron.retrieve(CronFieldName.DAY_OF_WEEK);

                return !isStepValuesWithSingleValue(minuteField) &&
                    !isStepValuesWithSingleValue(hourField) &&
                    !isStepValuesWithSingleValue(dayOfMonthField) &&
                    !isStepValuesWithSingleValue(monthField) &&
                    !isStepValuesWithSingleValue(dayOfWeekField);
            }
        };
    }

    private static boolean isStepValuesWithSingleValue(CronField field) {
        // step with single value (t/n) is mapped to Every(On(t))
        if (field.getExpression() instanceof Every) {
            FieldExpression step = ((Every) field.getExpression()).getExpression();

            // Steps over * or over a range hold a different expression type, so they return false
            // and are allowed.
            return step instanceof On;
        }

        return false;
    }
}
