/*
 * Groups the elements of another iterator into lists of at most chunkSize, consuming the source
 * lazily, one chunk per next().
 */
package com.splunk.dbx.connector.resultset;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.Validate;

public class ChunkedIterator<E> implements Iterator<List<E>> {

    private final Iterator<E> iterator;
    private final int chunkSize;

    /**
     * Constructor
     *
     * @param iterator the iterator which this iterates over
     * @param chunkSize the maximum size of each chunk
     */
    public ChunkedIterator(Iterator<E> iterator, int chunkSize) {
        Validate.notNull(iterator, "Given iterator should not be null");
        // A zero or negative size throws IllegalArgumentException here.
        Validate.isTrue(chunkSize > 0, "chunk size should be a positive integer");
        this.iterator = iterator;
        this.chunkSize = chunkSize;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public List<E> next() {
        if (iterator.hasNext()) {
            List<E> chunk = new ArrayList<>();
            // Iterators.limit stops after chunkSize elements or when the source runs out, so seven
            // elements in chunks of three give sizes 3, 3 and 1. Because hasNext delegates to the
            // source, the short last chunk is still produced.
            Iterators.addAll(chunk, Iterators.limit(iterator, chunkSize));
            return chunk;
        } else {
            throw new NoSuchElementException("no more elements to iterate");
        }
    }
}
