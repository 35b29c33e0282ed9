/*
 * Sorts Sound objects by their localized names, using collation keys built from uppercased names
 * with punctuation and spaces removed. Sounds whose name starts with "zzzz_" always sort after all
 * other sounds. Keys are cached in a static table keyed by each sound's name-string id and shared
 * by every comparator instance until resetCompared replaces the table.
 */
package cat.ereza.apm.util;

import android.util.SparseArray;

import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.Sound;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;

public class SoundStringComparator<T> implements Comparator<T>{
	public static final String[] origin = {"¡", "¿", "'", " ", "!", "?", ",", "\"", ".", "·"};
	public static final String[] dest = {"", "", "", "", "", "", "", "", "", ""};
	
	/**
	 * Uppercases with the app locale, then deletes every entry of origin, since dest holds only
	 * empty strings; "¡Hola, amigo!" becomes "HOLAAMIGO" and accented letters stay for the
	 * collator.
	 */
	public String stripAccents(String s){
		String ret = s.toUpperCase(Sounds.getInstance().getLocale());
		for(int i = 0; i < origin.length; i++){
			ret = ret.replace(origin[i], dest[i]);
		}
		return ret;
	}

	@Override
	public int compare(T object1, T object2){
		if(!(object1 instanceof Sound) || !(object2 instanceof Sound)){
			throw new RuntimeException("Compare is not supported on objects different than Sound");
		}
		
		Sound object1s = (Sound) object1;
		Sound object2s = (Sound) object2;
		CollationKey ck1, ck2;
		
		// The collator is built once, lazily, for the default locale at that moment; canonical
		// decomposition makes composed and decomposed accented letters compare alike.
		if(collator == null){
			collator = Collator.getInstance();
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		}
		
		if(compared.indexOfKey(object1s.getNameString()) >= 0){
			ck1 = compared.get(object1s.getNameString());
		} else{
			ck1 = collator.getCollationKey(stripAccents(Sounds.getInstance().getString(object1s.getNameString())));
			compared.put(object1s.getNameString(), ck1);
		}

		if(compared.indexOfKey(object2s.getNameString()) >= 0){
			ck2 = compared.get(object2s.getNameString());
		} else{
			ck2 = collator.getCollationKey(stripAccents(Sounds.getInstance().getString(object2s.getNameString())));
			compared.put(object2s.getNameString(), ck2);
		}
		
		// Bonus sounds always go after the regular ones
		boolean o1isbonus = object1s.getName().startsWith("zzzz_"); 
		boolean o2isbonus = object2s.getName().startsWith("zzzz_");
		
		// Bonus status decides first, and collation only orders two regular sounds or two bonus
		// sounds.
		if(o1isbonus && !o2isbonus){
			return 1;
		} else if(!o1isbonus && o2isbonus){
			return -1;
		}else{
			return ck1.compareTo(ck2); 
		}
	}
	
	private static SparseArray<CollationKey> compared = new SparseArray<CollationKey>();
	private static Collator collator = null;
	
	/**
	 * Later comparisons rebuild keys from the current strings instead of reusing ones computed
	 * before the reset.
	 */
	public static void resetCompared(){
		compared = new SparseArray<CollationKey>();
	};
}
