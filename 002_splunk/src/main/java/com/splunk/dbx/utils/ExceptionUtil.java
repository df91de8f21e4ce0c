/*
 * Walks a throwable's cause chain to the deepest cause it can reach, and stops on a cycle or once
 * maxDepth is passed.
 */
package com.splunk.dbx.utils;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ExceptionUtil {

    public static Throwable getRootCause(Throwable throwable, int maxDepth) {
        Set<Throwable> set = new HashSet<>();
        int counter = 0;
        Throwable previous = null;
        for (Throwable next = throwable; next != null && !set.contains(next); ++counter) {
            // A negative maxDepth means no limit. With maxDepth 1, the throwable and its first
            // cause are visited and that cause is returned. A null input returns null.
            if (maxDepth >= 0 && counter > maxDepth) {
                break;
            }
            set.add(next);
            previous = next;
            next = next.getCause();
        }
        return previous;
    }
}
