// Stand-in for DragNDrop's DragListener: told when a row drag starts, moves and stops.
package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onStartDrag(View itemView);

	void onDrag(int x, int y, ListView listView);

	void onStopDrag(View itemView);
}
