// Stand-in for DragNDrop's RemoveListener: told when a row is dragged out of the list.
package com.ericharlow.DragNDrop;

public interface RemoveListener {
	void onRemove(int which);
}
