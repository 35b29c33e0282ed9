// Stand-in for DragNDrop's DropListener: told when a dragged row is dropped.
package com.ericharlow.DragNDrop;

public interface DropListener {
	void onDrop(int from, int to);
}
