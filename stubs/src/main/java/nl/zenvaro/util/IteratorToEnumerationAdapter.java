package nl.zenvaro.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the outside library's IteratorToEnumerationAdapter: an Iterator seen as an
 * Enumeration.
 */
@SuppressWarnings("rawtypes")
public class IteratorToEnumerationAdapter implements Enumeration {

    private final Iterator iIterator;

    public IteratorToEnumerationAdapter(Iterator iterator) {
        iIterator = iterator;
    }

    public boolean hasMoreElements() {
        return iIterator.hasNext();
    }

    public Object nextElement() {
        return iIterator.next();
    }
}
