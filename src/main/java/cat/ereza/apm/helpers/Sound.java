/*
 * Value object for one sound. It holds a key name used for equality and links, resource ids for
 * its label, audio and search text, an optional video URL, and a mutable play count. Because it is
 * Serializable, it can travel in bundles and intent extras.
 */
package cat.ereza.apm.helpers;

import java.io.Serializable;
import java.util.Date;

/**
 * One sound of the board. Two sounds are equal when their names are equal, so a Sound built from
 * just a name finds the full one in a list.
 */
public class Sound implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int nameString;
	private int soundResource;
	private int searchText;
	/** Video URL, or null when the sound has no video. */
	private String videoResource;
	/** Play count, set by the popular list. */
	private int numPlays = 0;

	/**
	 * A name-only Sound has every resource id at 0, so it serves only for equality lookups.
	 */
	public Sound(String name) {
		this.name = name;
	}

	public Sound(String name, int nameString, int soundResource, int searchText, Date date) {
		this(name, nameString, soundResource, searchText, date, null);
	}

	public Sound(String name, int nameString, int soundResource, int searchText, Date date, String videoResource) {
		this.name = name;
		this.nameString = nameString;
		this.soundResource = soundResource;
		this.searchText = searchText;
		this.videoResource = videoResource;
	}

	public String getName() {
		return this.name;
	}

	public int getNameString() {
		return this.nameString;
	}

	public int getSoundResource() {
		return this.soundResource;
	}

	public int getSearchText() {
		return this.searchText;
	}

	public String getVideoResource() {
		return this.videoResource;
	}

	public int getNumPlays() {
		return this.numPlays;
	}

	public void setNumPlays(int numPlays) {
		this.numPlays = numPlays;
	}

	@Override
	public boolean equals(Object o) {
		// Compares names only, so two instances with different play counts are still equal. name
		// must be non-null.
		return o instanceof Sound && this.name.equals(((Sound) o).name);
	}

	@Override
	public int hashCode() {
		// Hashes the name alone, which keeps hashCode consistent with equals.
		return this.name.hashCode();
	}
}
