/*
 * Adapts a java.text CharacterIterator to ICU's UCharacterIterator, so code that expects the ICU
 * type can walk any standard iterator. Every read goes to the wrapped iterator, which holds the
 * only position state. CharacterIterator.DONE is translated into -1 as the end marker.
 */
package cat.ereza.apm.util.normalizer;

import com.ibm.icu.text.UCharacterIterator;
import java.text.CharacterIterator;

public class CharacterIteratorWrapper extends UCharacterIterator {

	
	public CharacterIteratorWrapper(CharacterIterator iter) {  
        if (iter == null) {
            throw new IllegalArgumentException();
        }
        iterator = iter;
    }

    /**     
     * {@inheritDoc}                            
     */
    public int current() {
      int c = iterator.current();
      if (c == CharacterIterator.DONE) c = -1;
      return c;
    }

    /**     
     * {@inheritDoc}                            
     */
    public int getLength() {
        return (iterator.getEndIndex() - iterator.getBeginIndex());
    }


    /**     
     * {@inheritDoc}                            
     */
    public int getIndex() {
        return iterator.getIndex();
    }

    /**     
     * {@inheritDoc}                            
     */
    public int next() {
        // Reads first and then advances, so on "ab" from index 0 the calls yield 'a', 'b', then
        // -1.
        int i = iterator.current();
        iterator.next();
        if (i == CharacterIterator.DONE) i = -1;
		return i;
    }

    /**     
     * {@inheritDoc}
     * in the Java interface return the character preceding the initial index        
     */
    public int previous() {
        // Unlike next, this moves first and then reads, returning the character before the old
        // position, or -1 at the start.
        int i = iterator.previous();
        if (i == CharacterIterator.DONE) i = -1;
        return i;
    }

    /**     
     * {@inheritDoc}                            
     */
    public void setIndex(int index) {
        iterator.setIndex(index);
    }

    /**     
     * {@inheritDoc}                            
     */
    public int getText(char[] fillIn, int offset) {
        int length = getLength();
        int currentIndex = getIndex();

        // The whole range must fit after offset: a 5-character text needs fillIn.length of at
        // least offset + 5, and the exception message is that length.
        if(offset <0 || offset + length > fillIn.length){
            throw new IndexOutOfBoundsException(Integer.toString(length));
        } 

        char ch = iterator.first();

        while(ch != CharacterIterator.DONE){
            fillIn[offset++] = ch;
            ch = iterator.next();
        }

        // Copying moves the shared iterator, so its position is restored before returning.
        setIndex(currentIndex);
        return length;
     }
     

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
    	CharacterIteratorWrapper wrapper;
		try {
			// The inner iterator is cloned too, so the copy and the original move independently; a
			// failed clone returns null.
			wrapper = (CharacterIteratorWrapper) super.clone();
			wrapper.iterator = (CharacterIterator) this.iterator.clone();
		} catch (CloneNotSupportedException e) {
			wrapper = null;
		}
        return wrapper;
    }

    /**
     * a CharacterIterator object
     */
    private CharacterIterator iterator;
}
