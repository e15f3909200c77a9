// Stand-in for the Android support library's LinearLayoutManager: reads and sets the scroll
// position of the ListView-based RecyclerView it is attached to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list == null) {
            return -1;
        }
        int height = list.getHeight();
        int count = list.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= height) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        RecyclerView list = recyclerView;
        if (list != null) {
            list.setSelection(position);
        }
    }
}
