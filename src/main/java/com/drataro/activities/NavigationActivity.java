/*
 * Shows a first-run guide of four swipeable pages in a ViewFlipper, with each page's text loaded
 * from HTML assets and a row of four dot indicators underneath. onCreate fills the page texts and
 * caches the indicator views. onTouchEvent turns a horizontal drag between finger-down and
 * finger-up into showNext or showPrevious, and keeps item in step with the displayed page so
 * setIndicator can fill the matching dot. startDrataro, bound as a click handler, opens
 * LoginActivity, records in preferences that the first run is done, and closes this screen.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.service.PreferencesService;
import com.drataro.utils.StreamTool;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ValidFragment")
public class NavigationActivity extends FragmentActivity {
    
    /**
     * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to decide the
     * swipe direction.
     */
    private float startX;
    private ViewFlipper flipper;
    private ImageView indicator0,indicator1,indicator2,indicator3;
    /**
     * Index of the shown page, 0 to 3, mirroring the flipper's displayed child so setIndicator
     * fills the right dot; it starts at 0 because the flipper opens on its first child.
     */
    private int item = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        MyApplication.getInstance().addActivity(this);
        flipper = (ViewFlipper) findViewById(R.id.navigation_flipper);
        setText(R.id.navigation_text1_line1,"navigation_text11");
        setText(R.id.navigation_text1_line3,"navigation_text12");
        setText(R.id.navigation_text2_line1,"navigation_text21");
        setText(R.id.navigation_text2_line2,"navigation_text22");
        indicator0 = (ImageView) findViewById(R.id.circleIndicator0);
        indicator1 = (ImageView) findViewById(R.id.circleIndicator1);
        indicator2 = (ImageView) findViewById(R.id.circleIndicator2);
        indicator3 = (ImageView) findViewById(R.id.circleIndicator3);
    }
    
    /**
     * Reads an asset file as bytes, decodes them as GB2312 text and renders the result as HTML
     * into the TextView with the given id. An IOException, for instance a missing asset, is only
     * printed, and that view keeps its layout text.
     */
    private void setText(int id,String file){
        try {
            InputStream inputStream = getResources().getAssets().open(file);
            String content = new String(StreamTool.read(inputStream),"GB2312");
            TextView textView = (TextView)findViewById(id);
            textView.setText(Html.fromHtml(content));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills exactly one of the four dots and shows the other three as rings; an item outside 0 to
     * 3 matches no case and leaves the dots unchanged.
     */
    private void setIndicator(int item){
        switch(item){
        case 0:
            this.indicator0.setImageResource(R.drawable.circle_full);
            this.indicator1.setImageResource(R.drawable.circle_ring);
            this.indicator2.setImageResource(R.drawable.circle_ring);
            this.indicator3.setImageResource(R.drawable.circle_ring);
            break;
        case 1:
            this.indicator0.setImageResource(R.drawable.circle_ring);
            this.indicator1.setImageResource(R.drawable.circle_full);
            this.indicator2.setImageResource(R.drawable.circle_ring);
            this.indicator3.setImageResource(R.drawable.circle_ring);
            break;
        case 2:
            this.indicator0.setImageResource(R.drawable.circle_ring);
            this.indicator1.setImageResource(R.drawable.circle_ring);
            this.indicator2.setImageResource(R.drawable.circle_full);
            this.indicator3.setImageResource(R.drawable.circle_ring);
            break;
        case 3:
            this.indicator0.setImageResource(R.drawable.circle_ring);
            this.indicator1.setImageResource(R.drawable.circle_ring);
            this.indicator2.setImageResource(R.drawable.circle_ring);
            this.indicator3.setImageResource(R.drawable.circle_full);
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down and up events are used, and moves in between are ignored, so a swipe is
        // judged by its two end points alone.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The finger ended left of where it started, so the guide moves forward unless the
            // last child is already shown. Example: on page 1 of 4, a drag from x=300 to x=100
            // shows page 2 and item becomes 2.
            if (event.getX() < startX && flipper.getDisplayedChild()!=flipper.getChildCount()-1) {
                // 退场动画
                flipper.setInAnimation(getApplicationContext(), R.anim.right_to_center);
                flipper.setOutAnimation(getApplicationContext(), R.anim.center_to_left);
                flipper.showNext();
                // The last-child guard above already stops item from passing 3 while it tracks the
                // flipper.
                item = (item + 1) % 4;
                setIndicator(item);
                return true;
            } else if (event.getX() > startX && flipper.getDisplayedChild()!=0) {
                // 进场动画
                flipper.setInAnimation(getApplicationContext(), R.anim.left_to_center);
                flipper.setOutAnimation(getApplicationContext(), R.anim.center_to_right);
                flipper.showPrevious();
                // The guard getDisplayedChild()!=0 lets this run only when the shown page is at
                // least 1, so item, kept in step with it, stays non-negative.
                item = (item - 1) % 4;
                setIndicator(item);
                return true;
            }
        }
        // Taps with equal start and end X, and swipes past either end, fall through to the
        // superclass handler.
        return super.onTouchEvent(event);
    }
    
    /**
     * The login screen is started first and the first-run flag is written. The slide transition is
     * then set, and this activity finishes so Back does not return to the guide.
     */
    public void startDrataro(View v){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        PreferencesService preferencesService = new PreferencesService(getApplicationContext());
        preferencesService.setFirstTime();
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
        finish();
    }
}
