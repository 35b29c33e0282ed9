package cat.ereza.apm.util.normalizer;

/**
 * Offsets and lengths are in UTF-16 code units, not code points, so a supplementary character
 * takes two positions. getChars copies limit-offset chars into dst starting at dstStart.
 */
public interface Replaceable {

    /**
     * Returns the number of characters in this object. 
     * @return The number of characters in this object. */ 
    public int length();

    /**
     * Returns the character at the given offset into this object.
     * @return The UTF16 character at the given offset. 
     */
    public char charAt(int offset);

    /**   
     * Copies characters from this object into the destination character
     * array.  The first character to be copied is at index offset. The
     * last character to be copied is at index limit-1; thus the
     * total number of characters to be copied is limit-offset. The
     * characters are copied into the subarray of dst starting at index
     * dstStart.
     * @param offset The beginning index, inclusive; 0 <= offset <= limit.
     * @param limit The ending index, exclusive; offset <= limit <= length().
     * @param dst The destination array.
     * @param dstStart The start offset in the destination array.
     */
    public void getChars(int offset, int limit, char[] dst, int dstStart);

}
