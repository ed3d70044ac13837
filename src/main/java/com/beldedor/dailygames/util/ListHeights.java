/*
 * Sets list view heights by hand from measured item heights, writing the result into each view's
 * layout params. setListViewHeight computes a full height from every row, while expandGroupHeight
 * and collapseGroupHeight adjust the current height by one group's children and must be used in
 * matched pairs.
 */
package com.beldedor.dailygames.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListHeights {

    /**
     * Each row is measured with MeasureSpec 0 (unspecified), giving its natural size. For 3 rows
     * of 100 px with a 2 px divider, the height is 300 + 2 × 2 = 304. An empty adapter gives 0.
     * The cast below throws ClassCastException if the layout params are not MarginLayoutParams.
     */
    public static void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        //总高度 = 分割线高度 * 行数 - 1 + 行高
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // ListView的实际高度

        //上下边距清空
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Measures only the first child and multiplies by the child count, so it assumes all children
     * share one height: a first child of 80 px and 4 children add 320 px. The result is added to
     * the current height, so calling it twice for one group adds twice.
     */
    public static void expandGroupHeight(ExpandableListView expandableListView, int groupPosition) {
        ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        View childView = adapter.getChildView(groupPosition, 0, true, null, expandableListView); // 返回positon选项的child的视图
        childView.measure(0, 0); // 计算子项View 的宽高
        int childCount = adapter.getChildrenCount(groupPosition);

        totalHeight += childView.getMeasuredHeight() * childCount; // 统计所有子项的总高度

        ViewGroup.LayoutParams params = expandableListView.getLayoutParams();
        params.height = params.height + totalHeight; // ListView的实际高度
        expandableListView.setLayoutParams(params);
    }

    /**
     * Subtracts the same estimate expandGroupHeight added; it undoes the expansion only if the
     * child count and first-child height have not changed since.
     */
    public static void collapseGroupHeight(ExpandableListView expandableListView, int groupPosition) {
        ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        View childView = adapter.getChildView(groupPosition, 0, true, null, expandableListView); // 返回positon选项的child的视图
        childView.measure(0, 0); // 计算子项View 的宽高
        int childCount = adapter.getChildrenCount(groupPosition);

        totalHeight += childView.getMeasuredHeight() * childCount; // 统计所有子项的总高度

        ViewGroup.LayoutParams params = expandableListView.getLayoutParams();
        params.height = params.height - totalHeight; // ListView的实际高度
        expandableListView.setLayoutParams(params);
    }
}
