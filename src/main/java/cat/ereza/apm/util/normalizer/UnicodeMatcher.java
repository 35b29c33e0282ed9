package cat.ereza.apm.util.normalizer;

/**
 * ETHER has the same char value as CharacterIterator.DONE.
 */
public interface UnicodeMatcher {

    /**
     * Special character constants returned by matches.
     */
    public static final char ETHER = '\uFFFF';
}
