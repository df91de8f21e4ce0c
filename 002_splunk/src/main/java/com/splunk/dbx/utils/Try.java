package com.splunk.dbx.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The outcome of a computation: a value, or the exception that stopped it.
 */
public final class Try<T> {

    private final T value;
    private final Exception error;

    private Try(T value, Exception error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Try<T> of(Callable<? extends T> computation) {
        try {
            return new Try<>(computation.call(), null);
        } catch (Exception e) {
            return new Try<>(null, e);
        }
    }

    /**
     * A failure becomes the value the function gives for its exception; a success stays as it is.
     */
    public Try<T> recover(Function<? super Exception, ? extends T> recovery) {
        if (error == null) {
            return this;
        }
        return of(() -> recovery.apply(error));
    }

    public <U> Try<U> flatMap(Function<? super T, Try<U>> mapper) {
        if (error != null) {
            return new Try<>(null, error);
        }
        try {
            return mapper.apply(value);
        } catch (Exception e) {
            return new Try<>(null, e);
        }
    }

    /**
     * Left: the exceptions of the failures; right: the values of the successes, each in list order.
     */
    public static <T> Pair<List<Exception>, List<T>> split(List<Try<T>> tries) {
        List<Exception> errors = new ArrayList<>();
        List<T> values = new ArrayList<>();
        for (Try<T> t : tries) {
            if (t.error != null) {
                errors.add(t.error);
            } else {
                values.add(t.value);
            }
        }
        return Pair.of(errors, values);
    }
}
