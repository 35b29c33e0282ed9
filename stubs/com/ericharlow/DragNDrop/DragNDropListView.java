// Stand-in for DragNDrop's DragNDropListView: a ListView whose rows are dragged by their left handle.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A press in the left 48dp of a row drags it; released inside the list it is dropped on the row
 * under the finger, released beyond any edge of the list it is removed.
 */
public class DragNDropListView extends ListView {

	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;
	private int from = INVALID_POSITION;
	private View dragView;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		this.dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		this.removeListener = l;
	}

	public void setDragListener(DragListener l) {
		this.dragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION && x < 48 * getResources().getDisplayMetrics().density) {
				this.from = pos;
				this.dragView = getChildAt(pos - getFirstVisiblePosition());
				getParent().requestDisallowInterceptTouchEvent(true);
				// No floating copy of the row is drawn here, whereas the DragNDrop list moves a
				// bitmap of the dragged row under the finger itself. Any drag image is left to the
				// DragListener.
				if (this.dragListener != null) this.dragListener.onStartDrag(this.dragView);
				return true;
			}
		} else if (this.from != INVALID_POSITION) {
			if (action == MotionEvent.ACTION_MOVE) {
				if (this.dragListener != null) this.dragListener.onDrag(x, y, this);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				int from = this.from;
				this.from = INVALID_POSITION;
				if (this.dragListener != null) this.dragListener.onStopDrag(this.dragView);
				this.dragView = null;
				if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
					if (this.removeListener != null) this.removeListener.onRemove(from);
				} else if (this.dropListener != null) {
					this.dropListener.onDrop(from, rowAt(y));
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** The visible row at height y, or the first or last one when y is above or below them. */
	private int rowAt(int y) {
		int n = getChildCount();
		for (int i = 0; i < n - 1; i++) {
			if (y < getChildAt(i).getBottom()) return getFirstVisiblePosition() + i;
		}
		return getFirstVisiblePosition() + n - 1;
	}
}
