/*
 * Runs the three-page guide for new users: a MyViewFlipper that the user swipes by hand, with
 * three circle indicators that show the current page. Text for the pages is read from asset files,
 * decoded as GB2312 and rendered as HTML. onTouchEvent compares the finger's x position at release
 * with where it went down, moves the flipper one page, and updates item and the indicators to
 * match.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyViewFlipper;
import com.drataro.utils.StreamTool;

import java.io.IOException;
import java.io.InputStream;

/**
 * 新用户引导页2
 */
@SuppressLint("ValidFragment")
public class Navigation2Activity extends FragmentActivity {
	
	private MyViewFlipper flipper;
	/**
	 * X position saved on ACTION_DOWN and compared on ACTION_UP to find the swipe direction.
	 */
	private float startX;
	
	private ImageView indicator0;
	private ImageView indicator1;
	private ImageView indicator2;
	/**
	 * Index of the lit indicator (0 to 2), changed with every page move.
	 */
	private int item = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_navigation2);
		MyApplication.getInstance().addActivity(this);

		flipper = (MyViewFlipper) findViewById(R.id.navigation_flipper);
		setText(R.id.navigation_text1_line1,"navigation_text11");
		setText(R.id.navigation_text1_line3,"navigation_text12");
		setText(R.id.navigation_text2_line1,"navigation_text21");
		setText(R.id.navigation_text2_line2,"navigation_text22");

		indicator0 = (ImageView) findViewById(R.id.circleIndicator0);
		indicator1 = (ImageView) findViewById(R.id.circleIndicator1);
		indicator2 = (ImageView) findViewById(R.id.circleIndicator2);
	}
	
	/**
	 * If the asset cannot be read, the IOException is only printed and the TextView keeps its
	 * layout text.
	 */
	private void setText(int id , String file){
		try {
			InputStream inputStream = getResources().getAssets().open(file);
			String content = new String(StreamTool.read(inputStream),"GB2312");
			TextView textView = (TextView) findViewById(id);
			textView.setText(Html.fromHtml(content));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills exactly one circle for items 0 to 2; any other value leaves the indicators as they
	 * are.
	 */
	private void setIndicator(int item){
		switch(item){
			case 0 :
				indicator0.setImageResource(R.drawable.circle_full);
				indicator1.setImageResource(R.drawable.circle_ring);
				indicator2.setImageResource(R.drawable.circle_ring);
				break;
			case 1 :
				indicator0.setImageResource(R.drawable.circle_ring);
				indicator1.setImageResource(R.drawable.circle_full);
				indicator2.setImageResource(R.drawable.circle_ring);
				break;
			case 2 :
				indicator0.setImageResource(R.drawable.circle_ring);
				indicator1.setImageResource(R.drawable.circle_ring);
				indicator2.setImageResource(R.drawable.circle_full);
				break;
			default :
				;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bool = true;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			startX = event.getX();
			bool = super.onTouchEvent(event);
		} else if(event.getAction() == MotionEvent.ACTION_UP){
			if(event.getX() < startX && flipper.getDisplayedChild() != flipper.getChildCount()-1){
				flipper.setInAnimation(getApplicationContext(), R.anim.right_to_center);
				flipper.setOutAnimation(getApplicationContext(), R.anim.center_to_left);	
				flipper.showNext();
				item = (item+1)%3;
				setIndicator(item);
			} else if(event.getX() > startX && flipper.getDisplayedChild() != 0){
				flipper.setInAnimation(getApplicationContext(), R.anim.left_to_center);
				flipper.setOutAnimation(getApplicationContext(), R.anim.center_to_right);
				flipper.showPrevious();
				item = (item-1)%3;
				setIndicator(item);
			} else bool = super.onTouchEvent(event);
		} else bool = super.onTouchEvent(event);
		return bool;
	}
	
	/**
	 * Click handler from the layout; it finishes with the same slide-out transition used
	 * elsewhere.
	 */
	public void finish(View v){
		finish();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
}
