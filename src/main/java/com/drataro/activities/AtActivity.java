/*
 * Picker for a user to mention. It rebuilds the AtUser list from the "atUsers" bundle extra, shows
 * each label trimmed, and returns the chosen user's saved bundle as the "atUser" extra with
 * RESULT_OK. The title button and Back both return RESULT_CANCELED with an empty Intent.
 */
package com.drataro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.AtUser;

import java.util.List;

public class AtActivity extends Activity{
	
	private final String TAG="AtActivity";
	
	private List<AtUser> data;
	private ListView listView;
	private ListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_at);
		initialComponents();
		setListeners();
		// data is filled before the adapter is created, because getCount reads it; the click
		// listener set earlier reads it only when a row is clicked.
		data=AtUser.getListBySavedBundle(this.getIntent().getBundleExtra("atUsers"));
		adapter=new ListAdapter();
		listView.setAdapter(adapter);
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					MyLog.w(TAG, "position="+position);
					Intent intent=new Intent();
					AtUser atUser=data.get(position);
					// A null entry skips the log but then throws at getSaveBundle. The catch below
					// turns that, and an out-of-range position, into a click that does nothing.
					if(atUser!=null)
						MyLog.w(TAG, atUser.toString());
					Bundle bundle=atUser.getSaveBundle();
					// With no bundle, the activity stays open and no result is set.
					if(bundle!=null){
						intent.putExtra("atUser", bundle);
						setResult(RESULT_OK,intent);
						finish();
					}
				}catch(IndexOutOfBoundsException|NullPointerException e){
					
				}
			}
		});
	}

	private void initialComponents() {
		listView=(ListView)findViewById(R.id.comment_at);
	}

	private class ListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Each row is inflated once and then reused; the Holder kept in the tag saves a
			// findViewById call on every bind.
			if(convertView==null){
				convertView=((LayoutInflater)AtActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.at_list_item, null);
				holder=new Holder();
				holder.textView=(TextView)convertView.findViewById(R.id.at_list_itemname);
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			AtUser atUser=data.get(position);
			holder.textView.setText(atUser.getLabel().trim());
			return convertView;
		}

		private class Holder{
			TextView textView;
		}
		
	}
	
	public void titleButton(View view){
		// Inside this method, this local Intent hides the data list field.
		Intent data=new Intent();
		setResult(RESULT_CANCELED, data);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// titleButton never uses its View, so null is passed.
			titleButton(null);
			break;
		}
		return false;
	}
	
}
