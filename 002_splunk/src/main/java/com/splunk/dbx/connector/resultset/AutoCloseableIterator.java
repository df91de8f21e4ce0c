/*
 * Wraps an iterator so that a companion resource is closed once the last element has been handed
 * out, or as soon as the wrapped iterator throws. Each such exception is rethrown as a
 * RuntimeException.
 */
package com.splunk.dbx.connector.resultset;

import java.util.Iterator;

public class AutoCloseableIterator<E> implements Iterator<E> {

    private final Iterator<E> iterator;

    private final AutoCloseable closable;
    /**
     * Set only after close succeeds, so the resource is closed successfully at most once.
     */
    private boolean closed = false;

    public AutoCloseableIterator(Iterator<E> iterator, AutoCloseable closable) {
        this.iterator = iterator;
        this.closable = closable;
    }

    private void closeAutoCloseable() {
        try {
            if (!closed) {
                closable.close();
                closed = true;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean hasNext() {
        try {
            return iterator.hasNext();
        } catch (Exception e) {
            closeAutoCloseable();
            throw new RuntimeException(e);
        }
    }

    /**
     * if hasNext is false, close AutoCloseable
     */
    @Override
    public E next() {
        E element;
        // Starts true so the finally block closes only when the element just read was the last.
        // With two elements, the second next() closes the resource before returning.
        boolean hasNext = true;
        try {
            element = iterator.next();
            hasNext = iterator.hasNext();
        } catch (Exception e) {
            closeAutoCloseable();
            throw new RuntimeException(e);
        } finally {
            if (!hasNext) {
                closeAutoCloseable();
            }
        }
        return element;
    }
}
