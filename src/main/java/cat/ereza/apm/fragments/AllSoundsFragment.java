/*
 * Adds no behavior; everything comes from SoundsFragment.
 */
package cat.ereza.apm.fragments;

public class AllSoundsFragment extends SoundsFragment {
	
	public AllSoundsFragment() {
		super();
	}

}
