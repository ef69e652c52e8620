/*
 * Shows three inflated help pages in a ViewPager, with left and right arrow images that step
 * between pages and hide at either end. The pages list is shared by the adapter, the page-change
 * listener and the click handler. Arrow visibility is updated in two places: onPageSelected
 * handles swipes, and onClick handles arrow taps.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.garvito.planecontroller.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity implements View.OnClickListener {

    private ViewPager viewPager;
    private List<View> pages;

    private ImageView leftSlide;
    private ImageView rightSlide;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        init();
    }

    private void init() {
        findViewById(R.id.back).setOnClickListener(this);

        leftSlide = findViewById(R.id.left_slide);
        leftSlide.setOnClickListener(this);
        // The pager starts on the first page, so the left arrow starts hidden while the right
        // arrow stays visible.
        leftSlide.setVisibility(View.INVISIBLE);
        rightSlide = findViewById(R.id.right_slide);
        rightSlide.setOnClickListener(this);

        viewPager = findViewById(R.id.instructions);
        pages = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        pages.add(inflater.inflate(R.layout.guide_page, null));
        pages.add(inflater.inflate(R.layout.button_desc_page, null));
        pages.add(inflater.inflate(R.layout.panel_desc_page, null));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so plain identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages stay in the list after removal, so the same view object can be re-added
                // later when its position comes back into range.
                container.removeView(pages.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Four independent checks hide an arrow at its end and show it elsewhere. With 3
                // pages: position 0 hides left and shows right, 1 shows both, and 2 shows left and
                // hides right.
                if (position <= 0) leftSlide.setVisibility(View.INVISIBLE);
                if (position >= pages.size() - 1) rightSlide.setVisibility(View.INVISIBLE);
                if (position > 0) leftSlide.setVisibility(View.VISIBLE);
                if (position < pages.size() - 1) rightSlide.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starting on page 0 matches the left arrow hidden above.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_slide: {
                Log.d("left slide", "clicked");
                int curPage = viewPager.getCurrentItem();
                // Going back only happens when not on the first page. For example, from curPage 1
                // it moves to page 0, hides left because 0 <= 0, and shows right because 1 < 2.
                if (curPage > 0) {
                    viewPager.setCurrentItem(curPage - 1);
                    if (curPage - 1 <= 0) leftSlide.setVisibility(View.INVISIBLE);
                    if (curPage < pages.size() - 1) rightSlide.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.right_slide: {
                Log.d("right slide", "clicked");
                int curPage = viewPager.getCurrentItem();
                // From curPage 1 it moves to page 2, hides right because 2 >= 2, and shows left.
                // From curPage 0 this check skips the left arrow, but onPageSelected also runs for
                // the page change and shows it.
                if (curPage < pages.size() - 1) {
                    viewPager.setCurrentItem(curPage + 1);
                    if (curPage + 1 >= pages.size() - 1) rightSlide.setVisibility(View.INVISIBLE);
                    if (curPage > 0) leftSlide.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
}
