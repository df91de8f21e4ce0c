/*
 * Rewrites a standard Unix cron string into the modular-inputs grammar so that a step starting
 * from a single value becomes a step over a range ending at the field's maximum. For example, hour
 * 2/3 becomes 2-23/3, which ModularInputsCronDefinition accepts. map parses the input with the
 * Unix definition and hands it to a CronMapper that targets that grammar, with setOnToBetween as
 * the extra rewrite. It then prints the result. Any exception on the way is logged and the input
 * string is returned unchanged.
 */
package com.splunk.dbx.server.validation.validator;

import com.cronutils.Function;
import com.cronutils.mapper.CronMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.SingleCron;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronField;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.Between;
import com.cronutils.model.field.expression.Every;
import com.cronutils.model.field.expression.FieldExpression;
import com.cronutils.model.field.expression.On;
import com.cronutils.model.field.value.FieldValue;
import com.cronutils.parser.CronParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Cron Mapper ensures, that value t, ex. 5/6 will be mapped to t-@ part. ex. 5-59/6
 * It ensures, that every step starts evaluation from t, not 0 (@ is replaced by max value,
 * minute -> 59 etc).
 *
 */
@Slf4j
public class ModularInputsCronMapper {

    private ModularInputsCronMapper() {
    }

    public static String map(String unixInterval) {
        try {
            CronDefinition fromDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
            CronDefinition toDefinition = ModularInputsCronDefinition.getCronDefinition();

            // The third argument is the rewrite function applied to the mapped cron, on top of the
            // field-by-field mapping between the two definitions.
            CronMapper cronMapper = new CronMapper(fromDefinition, toDefinition, setOnToBetween());
            Cron unixCron = getUnixCron(unixInterval);
            Cron modularInputsCron = cronMapper.map(unixCron);

            return modularInputsCron.asString();
        } catch (Exception e) {
            // fall back to the original expression if mapping fails

            log.error(
                "feature=cron-mapper action=map status=failed message=Cron expression {} could not be converted",
                unixInterval);

            // A failed parse or mapping gives back the caller's own string, so the result alone
            // does not show whether mapping happened.
            return unixInterval;
        }
    }

    /**
     * Parsing with the Unix definition throws on malformed input; map catches that and falls back.
     */
    private static Cron getUnixCron(String unixInterval) {
        CronDefinition unixDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
        CronParser unixParser = new CronParser(unixDefinition);

        return unixParser.parse(unixInterval);
    }

    /**
     * The bounds 59, 23, 31, 12 and 6 match the valid ranges in ModularInputsCronDefinition. The
     * EnumMap returns the fields in the enum's declared order, not the order they were put in.
     */
    private static Function<Cron, Cron> setOnToBetween() {
        return cron -> {
            Map<CronFieldName, CronField> fields = new EnumMap<>(CronFieldName.class);
            fields.put(CronFieldName.MINUTE, convertOnToBetween(cron.retrieve(CronFieldName.MINUTE), 59));
            fields.put(CronFieldName.HOUR, convertOnToBetween(cron.retrieve(CronFieldName.HOUR), 23));
            fields.put(CronFieldName.DAY_OF_MONTH, convertOnToBetween(cron.retrieve(CronFieldName.DAY_OF_MONTH), 31));
            fields.put(CronFieldName.MONTH, convertOnToBetween(cron.retrieve(CronFieldName.MONTH), 12));
            fields.put(CronFieldName.DAY_OF_WEEK, convertOnToBetween(cron.retrieve(CronFieldName.DAY_OF_WEEK), 6));

            return new SingleCron(cron.getCronDefinition(), new ArrayList<>(fields.values()));
        };
    }

    private static CronField convertOnToBetween(CronField cronField, int to) {
        if (!(cronField.getExpression() instanceof Every)) {
            return cronField;
        }

        FieldExpression step = ((Every) cronField.getExpression()).getExpression();
        if (step instanceof On) {
            Between between = new Between(
                ((On) step).getTime(),
                new FieldValue<Serializable>() {
                    @Override
                    public Serializable getValue() {
                        return to;
                    }
                }
            );

            Every every = new Every(between, ((Every) cronField.getExpression()).getPeriod());
            // The field name and constraints are kept, so only the expression changes.
            return new CronField(cronField.getField(), every, cronField.getConstraints());
        }

        return cronField;
    }

}
