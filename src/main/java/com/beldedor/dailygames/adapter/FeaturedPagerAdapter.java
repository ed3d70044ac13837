/*
 * Serves ViewPager pages for featured categories: category type 1 gets a new-games page, and every
 * other type gets a special-topic view bound to that category. Pages that are GameGridBaseView
 * also receive a page name and the title. The adapter counts the pages alive between
 * instantiateItem and destroyItem. notifyDataSetChanged turns that count into the same number of
 * POSITION_NONE answers from getItemPosition, so the pager drops and rebuilds the pages it holds.
 * getBlendedColor tints between adjacent pages' colors.
 */
package com.beldedor.dailygames.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.dailygames.dtd.featured.FeaturedCategory;
import com.beldedor.dailygames.widget.FeaturedSpecialTopicGameView;
import com.beldedor.dailygames.widget.GameGridBaseView;
import com.casual.gameday.R;

import java.util.List;

public class FeaturedPagerAdapter extends PagerAdapter {

    /**
     * May be null, which getCount reports as zero pages.
     */
    private List<FeaturedCategory> categories;
    private int pendingInvalidations;
    private int livePages;

    public FeaturedPagerAdapter(List<FeaturedCategory> categories) {
        setCategories(categories);
    }

    /**
     * Only swaps the reference; notifyDataSetChanged has to follow for the pager to rebuild its
     * pages with the new content.
     */
    public void setCategories(List<FeaturedCategory> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).title;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FeaturedCategory category = categories.get(position);
        Context context = container.getContext();
        View page;
        String pageName;
        // Layout av is cast to FeaturedSpecialTopicGameView, so it must inflate to that type. Its
        // page name is built from the category's info value.
        switch (category.cate) {
            case 1:
                page = LayoutInflater.from(context).inflate(R.layout.ay, null);
                pageName = "HOME_NEW";
                break;
            default:
                page = LayoutInflater.from(context).inflate(R.layout.av, null);
                FeaturedSpecialTopicGameView topicView = (FeaturedSpecialTopicGameView) page;
                topicView.setCardSpecialTopic(category);
                pageName = "SPECIAL_TOPIC_" + category.info;
                break;
        }

        // A page gets setParams only if its view class is a GameGridBaseView.
        if (page instanceof GameGridBaseView) {
            ((GameGridBaseView) page).setParams(pageName, category.title);
        }

        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Paired with the decrement in destroyItem, so livePages is the number of pages the pager
        // currently holds.
        livePages++;
        return page;
    }

    private int currentPosition = -1;
    private int currentColor, red, green, blue;
    private int redDelta, greenDelta, blueDelta;

    /**
     * Blends each channel linearly toward the next page's color. For example, red 200 to 100 at
     * ratio 0.25 gives 200 + (-100 × 0.25) = 175. Deltas are cached by position and color value.
     * The last page returns its own color unblended.
     */
    public int getBlendedColor(int position, float ratioForNextPage) {
        int pageColor = Color.parseColor(categories.get(position).color);
        // first load or position changed, recalculate the delta
        if (currentPosition != position || currentColor != pageColor) {
            if (position >= getCount() - 1) {
                return pageColor;
            }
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

        // Each channel is truncated, for example 175.6 becomes 175. The result is opaque because
        // Color.rgb sets no alpha.
        return Color.rgb((int) ((float) red + (float) redDelta * ratioForNextPage),
                (int) ((float) green + (float) greenDelta * ratioForNextPage),
                (int) ((float) blue + (float) blueDelta * ratioForNextPage));
    }

    @Override
    public int getItemPosition(Object object) {
        // For the next calls, one per page instantiated before notifyDataSetChanged, this returns
        // POSITION_NONE so that ViewPager rebuilds every page.
        if (pendingInvalidations > 0) {
            pendingInvalidations--;
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The count must be set before super.notifyDataSetChanged, because that call is where
        // ViewPager asks getItemPosition about each held page. For example, with 3 pages held, the
        // next 3 answers are POSITION_NONE.
        pendingInvalidations = livePages;
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        livePages--;
    }
}
