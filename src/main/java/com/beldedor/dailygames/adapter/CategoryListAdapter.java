/*
 * Feeds an ExpandableListView with one group header whose children are the cached categories, and
 * restyles rows to show which category is selected. The constructor registers for cache changes
 * and starts a load. loadCategories reads the categories on a background executor and swaps them
 * into the list on the main thread, and a change to the category or total-game keys repeats that
 * load. Each bound row carries an index tag under R.id.h7: -1 for the header, or the child
 * position for a category. updateSelection uses that tag to restyle only the visible rows without
 * rebinding them.
 */
package com.beldedor.dailygames.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.entity.Category;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.ViewFinder;
import com.beldedor.dailygames.util.TaskRunnable;
import com.casual.gameday.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends BaseExpandableListAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    private List<Category> categories = new ArrayList<>();
    /**
     * Child position of the selected category, where -1 means none; getChildView styles the
     * matching row as selected from this value.
     */
    private int selectedChild = -1;

    public CategoryListAdapter(Context context) {
        this.context = context;
        // Registering here makes later writes to the watched keys reload the list through
        // onSharedPreferenceChanged.
        CacheManager.registerListener(this);
        loadCategories();
    }

    /**
     * Records the new selection and restyles the visible rows in place, so no notifyDataSetChanged
     * is needed. A negative position also collapses the only group. Rows that are off screen get
     * the new style from selectedChild when getChildView binds them again.
     */
    public void updateSelection(int childPosition, ExpandableListView elv_categories) {

        if (childPosition < 0) {
            elv_categories.collapseGroup(0);
        }
        int old_index = this.selectedChild;
        this.selectedChild = childPosition;

        // find previously selected view if visible
        int childCount = elv_categories.getChildCount();
        boolean oldFound = false, newFound = false;
        // The scan stops early once both the new and the old row have been restyled. For example,
        // moving from 2 to 5 unselects the row tagged 2, then selects the row tagged 5 and breaks.
        for (int i = 0; i < childCount; i++) {
            View view = elv_categories.getChildAt(i);
            Object groupTag = view.getTag(R.id.h7);
            if (groupTag == null) {
                // A view without the tag has not been bound as a header or child yet; child rows
                // only get it when categories is non-empty.
                continue;
            }
            int index = (Integer) groupTag;
            if (index == -1) {
                // group view
                GroupViewHolder holder = (GroupViewHolder) view.getTag();
                // The header looks expanded only while the selection is a valid child index from 0
                // to size-1. A value of -1, or an index past the end of the list, gives the
                // collapsed style.
                holder.setExpanded(context, this.selectedChild >= 0 && this.selectedChild < getChildrenCount(0));
                // With no selection before or after, no child row needs restyling, so the scan
                // ends at the header.
                if (this.selectedChild == -1 && old_index == this.selectedChild) {
                    break;
                }
            } else {
                CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
                // When the new and old positions are equal, only this branch runs, so the loop
                // scans on to the last visible row.
                if (index == childPosition) {
                    holder.setSelectedStyle(context, true);
                    if (oldFound) {
                        break;
                    } else {
                        newFound = true;
                    }
                } else if (index == old_index) {
                    holder.setSelectedStyle(context, false);
                    if (newFound) {
                        break;
                    } else {
                        oldFound = true;
                    }
                }
            }
        }
    }

    /**
     * The cache is read off the main thread. The list is changed and notified only on the main
     * looper, which is where the list view reads it. If the total game data is empty when the
     * posted task runs, the current categories stay as they are.
     */
    private void loadCategories() {
        BackgroundExecutor.execute(new TaskRunnable() {
            @Override
            public void run() {
                final List<Category> list = CacheManager.getCategories();
                new Handler(Looper.getMainLooper()).post(new TaskRunnable() {
                    @Override
                    public void run() {
                        if (!CacheManager.getGameTotalData().isEmpty()) {
                            categories.clear();
                            categories.addAll(list);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getGroupCount() {
        // There is one fixed group: the expandable header, whose children are all the categories.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categories.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder and the -1 header tag are attached only when the view is inflated, and a
            // recycled header keeps both. The header's expanded style is set by updateSelection,
            // not here.
            convertView = ViewFinder.inflate(context, R.layout.ar, parent, false);
            convertView.setTag(new GroupViewHolder(convertView));
            convertView.setTag(R.id.h7, -1);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            convertView = ViewFinder.inflate(context, R.layout.aq, parent, false);
            holder = new CategoryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        // Binding, selection style and the index tag are applied only when there are categories.
        // The tag is rewritten on every bind because a recycled row may still carry another
        // position.
        if (categories != null && categories.size() > 0) {
            holder.bindCategory(categories.get(childPosition));
            holder.setSelectedStyle(context, childPosition == selectedChild);
            convertView.setTag(R.id.h7, childPosition);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to either key reruns loadCategories, which reads the categories and checks the
        // game total data; all other keys are ignored.
        if (key.equals("KEY_CATEGORY_DATA")
                || key.equals("KEY_GAME_CACHED_TOTAL_DATA")) {
            loadCategories();
        }
    }

    static class GroupViewHolder {
        public View rootView;
        public ImageView arrowIcon;
        public TextView titleView;

        public GroupViewHolder(View rootView) {
            this.rootView = rootView;
            this.arrowIcon = (ImageView) ViewFinder.find(rootView, R.id.f0);
            this.titleView = (TextView) ViewFinder.find(rootView, R.id.f1);
        }

        /**
         * Both states set the arrow icon, the background and the title color. The two title
         * colors, o and bo, are the same pair that CategoryViewHolder uses for selected and
         * unselected rows.
         */
        public void setExpanded(Context context, boolean isExpanded) {
            Resources resources = context.getResources();
            if (isExpanded) {
                arrowIcon.setImageResource(R.drawable.en);
                rootView.setBackgroundColor(resources.getColor(R.color.b6));
                titleView.setTextColor(resources.getColor(R.color.o));
            } else {
                arrowIcon.setImageResource(R.drawable.em);
                rootView.setBackgroundResource(R.drawable.ak);
                titleView.setTextColor(resources.getColor(R.color.bo));
            }
        }
    }

    static class CategoryViewHolder {

        TextView nameView;

        public CategoryViewHolder(View view) {
            nameView = (TextView) ViewFinder.find(view, R.id.ez);
        }

        public void bindCategory(Category category) {
            nameView.setText(category.name);
        }

        public void setSelectedStyle(Context context, boolean isSelected) {
            Resources resources = context.getResources();
            nameView.setTextColor(resources.getColor(isSelected ? R.color.o : R.color.bo));
        }
    }
}
