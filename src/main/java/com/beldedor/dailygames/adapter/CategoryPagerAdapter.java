/*
 * Builds one ViewPager page per category: an all-games grid for the CODE_ALL category and a
 * regular game grid for every other category. Each grid is given its category's code and name.
 * Pages are added straight into the container and matched and removed by identity. getBlendedColor
 * lets a caller tint a background between two adjacent pages' colors while the pager scrolls.
 */
package com.beldedor.dailygames.adapter;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.dailygames.entity.Category;
import com.beldedor.dailygames.widget.GameAllGridView;
import com.beldedor.dailygames.widget.GameGridBaseView;
import com.beldedor.dailygames.widget.GameGridView;
import com.casual.gameday.R;

import java.util.List;

public class CategoryPagerAdapter extends PagerAdapter {

    /**
     * The list is kept by reference, not copied; getCount, the titles and the colors all read it
     * directly.
     */
    List<Category> categories;
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    public CategoryPagerAdapter(List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    public View createPage(ViewGroup container, int position) {
        Category category = categories.get(position);

        GameGridBaseView view;
        // Both grid types extend GameGridBaseView, so setParams works on either one. The layouts
        // are inflated without a parent and sized by addView.
        if (category.code.equals(Category.CODE_ALL)) {
            view = ((GameAllGridView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.b6, null));
        } else {
            view = ((GameGridView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.b8, null));
        }
        view.setParams(category.code, category.name);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).name;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Cache for getBlendedColor: the start channels and their deltas to the next page, valid while
     * currentPosition and currentColor match. The initial -1 forces the first calculation.
     */
    private int currentPosition = -1;
    private int currentColor, red, green, blue;
    private int redDelta, greenDelta, blueDelta;

    /**
     * Blends each channel between this page's color and the next. For example, blue 40 to 240 at
     * ratio 0.5 gives 140. Deltas are cached by position and color value, and the last page
     * returns its own color.
     */
    public int getBlendedColor(int position, float ratioForNextPage) {
        int pageColor = Color.parseColor(categories.get(position).color);
        // first load or position changed, recalculate the delta
        if (currentPosition != position || currentColor != pageColor) {
            // The last page has no neighbour to blend toward. Returning here leaves the cache
            // untouched.
            if (position >= getCount() - 1)
                return pageColor;
            // calculate the background color of the next page
            currentPosition = position;
            currentColor = pageColor;
            int nextPageColor = Color.parseColor(categories.get(position + 1).color);
            red = Color.red(currentColor);
            green = Color.green(currentColor);
            blue = Color.blue(currentColor);
            redDelta = Color.red(nextPageColor) - red;
            greenDelta = Color.green(nextPageColor) - green;
            blueDelta = Color.blue(nextPageColor) - blue;
        }
        // Color.rgb gives an opaque color, so any alpha in the parsed strings is dropped. Each
        // float channel is truncated; for example, 10 + 5 × 0.5 = 12.5 becomes 12.
        return Color.rgb((int) ((float) red + (float) redDelta * ratioForNextPage),
                (int) ((float) green + (float) greenDelta * ratioForNextPage),
                (int) ((float) blue + (float) blueDelta * ratioForNextPage));
    }


}
