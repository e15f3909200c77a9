// Stand-in for the Android support library's RecyclerView: a framework ListView whose Adapter
// creates and binds ViewHolders, so it can be inflated as <android.support.v7.widget.RecyclerView>.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Gives the position as the id, whereas the library's Adapter gives NO_ID (-1) unless a
         * subclass overrides getItemId.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuse the holder kept in a recycled row's tag, else create one.
            VH holder = (convertView != null) ? holderOf(convertView) : null;
            if (holder == null) {
                // The view type comes from BaseAdapter, which reports one view type unless
                // getViewTypeCount is overridden, whereas the library's RecyclerView accepts any
                // int view type.
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }

        @SuppressWarnings("unchecked")
        private VH holderOf(View view) {
            Object tag = view.getTag();
            return (tag instanceof ViewHolder) ? (VH) tag : null;
        }
    }

    public abstract static class LayoutManager {
        // The list this manager is attached to, set by setLayoutManager.
        RecyclerView recyclerView;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == layoutManager) {
            return;
        }
        if (layout != null && layout.recyclerView != null) {
            throw new IllegalArgumentException("LayoutManager is already attached to a RecyclerView");
        }
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // A ListView sizes itself; the flag is only kept.
        this.hasFixedSize = hasFixedSize;
    }
}
