/*
 * Menu of about-related screens. The rows come from the abouthuanian_list_strings array, and a
 * click maps the row position to an activity. It registers with MyApplication so exit or reset can
 * finish it, and it closes with the same back animation as the other title-bar screens.
 */
package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drataro.MyApplication;
import com.drataro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutDrataroListActivity extends Activity{
	
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abouthuanianlist);
		MyApplication.getInstance().addActivity(this);
		// initialComponent must run before setListeners and initialList, because both use
		// listView.
		initialComponent();
		setListeners();
		initialList();
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent=new Intent();
				// Row order must match the string array: 0 opens ToMatesActivity, 1
				// AboutDrataroActivity, 2 Navigation2Activity, 3 UpdateLoadingActivity. A position
				// above 3 starts nothing but still reaches the transition call.
				switch(position){
				case 0:
					intent.setClass(AboutDrataroListActivity.this, ToMatesActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(AboutDrataroListActivity.this, AboutDrataroActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(AboutDrataroListActivity.this, Navigation2Activity.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(AboutDrataroListActivity.this, UpdateLoadingActivity.class);
					intent.putExtra("loadingtext", "检查更新中");
					startActivity(intent);
					// Returning here skips the slide-in transition, so the update check opens with
					// the default one.
					return;
				}
				overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
			}
		});
	}

	private void initialComponent() {
		listView=(ListView)findViewById(R.id.abouthuanian_list);
		ImageView imageView=(ImageView)findViewById(R.id.otherTitleMenubutton);
		imageView.setVisibility(View.INVISIBLE);
		TextView titletextView=(TextView)findViewById(R.id.otherTitleText);
		titletextView.setText(this.getResources().getString(R.string.about));
	}
	
	private void initialList(){
		List<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
		String[] titles=this.getResources().getStringArray(R.array.abouthuanian_list_strings);
		for(int i=0;i<titles.length;i++){
			HashMap<String,Object> hashMap=new HashMap<String,Object>();
			// The adapter below binds the "title" key to each item's text view.
			hashMap.put("title", titles[i]);
			data.add(hashMap);
		}
		SimpleAdapter adapter=new SimpleAdapter(this,data,R.layout.abouthuanian_list_item,new String[]{"title"},new int[]{R.id.abouthuanian_item_text});
		listView.setAdapter(adapter);
	}

	public void titleButton(View view){
		finish();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			break;
		}
		// Returns false for every key, so the key is reported as not handled.
		return false;
	}
	
}
