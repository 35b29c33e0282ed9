package cat.ereza.apm.util.normalizer;

import java.text.ParsePosition;

/**
 * lookup distinguishes null, meaning an unknown name, from a zero-length array, meaning a name
 * defined as empty. Callers must not treat the two alike.
 */
public interface SymbolTable {

    /**
     * The character preceding a symbol reference name.
     */
    public static final char SYMBOL_REF = '$';

   /**
    * Lookup the characters associated with this string and return it.
    * Return <tt>null</tt> if no such name exists.  The resultant
    * array may have length zero.
    * @param s the symbolic name to lookup
    * @return a <tt>char[]</tt> array containing the name's value, or
    * <tt>null</tt> if there is no mapping for s.
    */
    public char[] lookup(String s);
				 
   /**
    * Lookup the UnicodeMatcher associated with the given character, and
    * return it.  Return <tt>null</tt> if not found.
    * @param ch a 16-bit code unit
    * @return a UnicodeMatcher object associated with ch, or null
    */
    public UnicodeMatcher lookupMatcher(int ch);
				 
   /**
    * Parse a symbol reference name from the given string, starting
    * at the given position.  If no valid symbol reference name is
    * found, return the empty string and leave pos unchanged.  That is,
    * if the character at pos cannot start a symbol reference name, or
    * if pos is at or after text.length(), then return the empty string.
    * @param text the text to parse for the name
    * @param pos on entry, the index of the first key character.  On
    * exit, the index after the last key character.
    * @param limit pos must be &lt; limit
    * @return the parsed name, or an empty string if there is no valid
    * symbolic name at the given position
    */
    public String parseReference(String text, ParsePosition pos, int limit);
}
