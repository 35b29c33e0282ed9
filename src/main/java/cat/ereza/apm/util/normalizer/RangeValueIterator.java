/*
 * Declares resettable iteration over ranges, each filled into a reusable Element as start, limit
 * and value.
 */
package cat.ereza.apm.util.normalizer;

public interface RangeValueIterator {

    public static class Element {
        public int start;
        public int limit;
        public int value;
    }

    public abstract boolean next(Element element);
	
    public abstract void reset();
}
