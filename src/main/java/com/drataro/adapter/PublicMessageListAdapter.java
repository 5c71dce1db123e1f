/*
 * Binds a list of PublicMessage objects to list rows and handles each row's like and comment
 * buttons. getView inflates a row once, keeps its views in a DataWrapper tag, then fills text,
 * counts, head icon, time and unread badges from the message at that position. A like click sends
 * a NEWS_LIKE request with this adapter as listener and records the message, position and button
 * in fields. onNetworkResult later reads those fields to raise the like count, refresh the button
 * and store the message through PublicMessageListDBService. Comment clicks go to the activity or
 * the fragment, whichever setter was called last.
 */
package com.drataro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.R;
import com.drataro.activities.Fragment1;
import com.drataro.activities.MainActivity;
import com.drataro.activities.MyActivity;
import com.drataro.activities.PublicMessageCommentActivity;
import com.drataro.components.MyLog;
import com.drataro.domain.PublicMessage;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.result.ResultNotify;
import com.drataro.service.PublicMessageListDBService;
import com.drataro.utils.TimeUtil;

import java.util.List;

@SuppressLint("HandlerLeak")
public class PublicMessageListAdapter extends BaseAdapter implements NetworkUtil.NetworkResultListener{
	/**
	 * tempMessage, tempPos and tempButton are written by the like click and read by onLike and
	 * onNetworkResult; they always refer to the most recently clicked row.
	 */
	private PublicMessage tempMessage;//点赞，点赞成功后会把数量+1
	private int tempPos;
	private Button tempButton;
	private LayoutInflater layoutInflater;
	private Context context;
	private List<PublicMessage> list;//存放的数据
	/**
	 * True after setActivity and false after setFragment or by default; it picks which of activity
	 * and fragment receives comment clicks, so the matching setter must be called before any
	 * comment click.
	 */
	private boolean activitySwitch;
	private Fragment1 fragment;
	private MyActivity activity;
	
	/**
	 * 
	 * @param context listView 所在布局
	 * @param list 
	 */
	public PublicMessageListAdapter(Context context,List<PublicMessage> list){
		this.context=context;
		// The list is stored as given, not copied, so the adapter and the caller share it and
		// getCount and getView read it live.
		this.list=list;
		this.layoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id changes whenever items are inserted or removed
		// before it.
		return position;
	}
	
	
	/**
	 * 
	 * 每一个item都会调用getView（），所以此处是核心，尽量执行小块代码
	 * 
	 *  */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView contentView;
		final Button goodButton;//点赞 button
		Button commentButton;//评论
		ImageView headImage;//头像
		TextView timeView;//时间
		TextView unread_comment;
		TextView unread_like;

		ImageView unreadDot;
		
		// A null convertView means there is no row to reuse, so the row is inflated and each view
		// is looked up once. Otherwise the tag set on an earlier call is the DataWrapper, and the
		// lookups are skipped.
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.publicmessage_list_item,null);
			
			contentView=(TextView) convertView.findViewById(R.id.publicmessage_list_itemContent);
			goodButton=(Button) convertView.findViewById(R.id.publicmessage_list_itemGood);
			commentButton=(Button) convertView.findViewById(R.id.publicmessage_list_itemComment);
			headImage=(ImageView) convertView.findViewById(R.id.publicmessage_list_headimage);
			timeView=(TextView) convertView.findViewById(R.id.publicmessage_list_itemtime);
			unreadDot=(ImageView)convertView.findViewById(R.id.unread_dot);
			unread_comment=(TextView)convertView.findViewById(R.id.comment_unread_count_dot);
			unread_like=(TextView)convertView.findViewById(R.id.like_unread_count_dot);
			
			/*创建一个item实例数据包装类实例，为了优化listview，防止重复调用 findViewById() 刷新化*/
			DataWrapper dataWrapper=new DataWrapper(contentView,goodButton,commentButton,headImage,timeView,unreadDot,unread_like,unread_comment);
			convertView.setTag(dataWrapper);//保存数据包装类实例在convertView中
		}else{	
			//在转型为一个实例对象
			DataWrapper dataWrapper=(DataWrapper) convertView.getTag();
			contentView=dataWrapper.contentView;
			goodButton=dataWrapper.goodButton;
			commentButton=dataWrapper.commentButton;
			headImage=dataWrapper.headImage;
			timeView=dataWrapper.timeView;
			unreadDot=dataWrapper.unreadDot;
			unread_comment=dataWrapper.unread_comment;
			unread_like=dataWrapper.unread_like;
		}
		
		final PublicMessage message=list.get(position);//获取当前item所对应的数据
		contentView.setText(message.getContent());
		goodButton.setText(message.getNum_good()+"");
		commentButton.setText(message.getNum_comment()+"");
		// Sex 1 gives the boy head, 0 gives the girl head, and any other value gives the default
		// logo.
		if(message.getSex()==1){
			headImage.setImageResource(R.drawable.icon_boyhead);
		}else if(message.getSex()==0){
			headImage.setImageResource(R.drawable.icon_girlhead);
		}else{
			headImage.setImageResource(R.drawable.logo_dog_small);
		}
		timeView.setText(TimeUtil.formatDisplayTime(message.getIntime()));
		
		
		/*点赞*/
		goodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final Button temp_Button=(Button) v;
				
				
				final PublicMessage temp_Message=list.get(position);//把参数message ，正确传进去，因为getview还有id这个参数界面会错位
				// Request code NEWS_LIKE is what onNetworkResult switches on to handle the reply.
				NetworkUtil nuav=new NetworkUtil(context,NetworkUtil.NEWS_LIKE);//点赞
				nuav.setNetworkResultListener(PublicMessageListAdapter.this);
				nuav.addParamsItem("id", MainActivity.id+"");//账号
				nuav.addParamsItem("nid", temp_Message.getId()+"");//公众留言的id
				nuav.addParamsItem("type",3+"");//赞的类型
				nuav.addParamsItem("sex", MainActivity.user.getGender()+"");
				
				
				/*自己赞自己*/
				if(temp_Message.getUid()==MainActivity.id){
					nuav.addParamsItem("self", "1");
				}else{
					nuav.addParamsItem("self", "0");
				}
					
				
				nuav.sendMessage();
			
				// onNetworkResult receives only the stats code and the reply text, so it finds the
				// row to update through these fields.
				tempMessage=temp_Message;
				tempPos=position;
				tempButton=temp_Button;
				
			}
		});
		commentButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * 监听评论事件，
			 * 
			 *  */
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(context.getApplicationContext(),PublicMessageCommentActivity.class);
				
				//在非activity的context中打开activity需要设置这个flag
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// Navigation is handed to the activity or the fragment according to
				// activitySwitch, passing along the position together with the message.
				PublicMessage temp_message=list.get(position);
				//根据调用者是activity还是Fragment跳转到评论
				if(activitySwitch){
					activity.toComment(position, temp_message);
				}else{
					fragment.toComment(position, temp_message);
				}
				
			}
		});
		
		
		// A badge is shown only for a count above zero; otherwise, and when notify is off, it is
		// hidden.
		if(message.isShowNotify()){
			
			ResultNotify notify=message.getNotify();
			if(notify.comment>0){
				unread_comment.setVisibility(View.VISIBLE);
				unread_comment.setText(notify.comment+"");
			}else{
				unread_comment.setVisibility(View.INVISIBLE);
			}
			if(notify.zan>0){
				unread_like.setVisibility(View.VISIBLE);
				unread_like.setText(notify.zan+"");
			}else{
				unread_like.setVisibility(View.INVISIBLE);
			}
		}else{
			unread_comment.setVisibility(View.INVISIBLE);
			unread_like.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * 对某一个点赞数量刷新
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	public void freshItemView(int position,View convertView,ViewGroup parent){
		
		// Inflates a fresh row instead of using the passed convertView, fills the content with the
		// message id appended and the like and comment counts, then logs the message.
		convertView=layoutInflater.inflate(R.layout.publicmessage_list_item,null);
		TextView contentView=(TextView) convertView.findViewById(R.id.publicmessage_list_itemContent);
		Button goodButton=(Button) convertView.findViewById(R.id.publicmessage_list_itemGood);
		Button commentButton=(Button) convertView.findViewById(R.id.publicmessage_list_itemComment);
		PublicMessage message=list.get(position);
		contentView.setText(message.getContent()+"   id="+message.getId());
		goodButton.setText(message.getNum_good()+"");
		commentButton.setText(message.getNum_comment()+"");
		MyLog.i("freshItemView", message.toString());
	}

	/** 
	 * <li>描述：处理点赞结果
	 * @param result
	 */
	public void onLike(Result result){
		// Code 1 adds one to the like count (for example 4 becomes 5), writes the message back at
		// tempPos, refreshes the remembered button and stores the message. Code -1 means it was
		// already liked. Any other code only shows a failure toast.
		if(result.getCode()==1){//把数量+1
			Toast.makeText(context, "赞成功", Toast.LENGTH_SHORT).show();
			tempMessage.setNum_good(tempMessage.getNum_good()+1);
			list.set(tempPos, tempMessage);
			tempButton.setText(tempMessage.getNum_good()+"");
			
			//更新本地数据库
			PublicMessageListDBService pDbService=new PublicMessageListDBService(context);
			pDbService.updatePublicMessage(tempMessage);
			
		}else if(result.getCode()==-1){
			Toast.makeText(context, "你只可以赞一次", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, "失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	

	/**
	 * 用数据化处理此布局中的所有指针
	 * @name DataWrapper
	 * @description 数据包装类，为了优化listview
	 */
	 private final class DataWrapper{
			/**
			 * Holds one inflated row's views and is stored as that row's tag, so a reused row
			 * needs no findViewById calls.
			 */
			public TextView contentView;
			public Button   goodButton;
			public	Button   commentButton;
			public ImageView headImage;
			public TextView timeView;
			public ImageView unreadDot;
			public TextView unread_like;
			public	TextView unread_comment;
			
			public DataWrapper(TextView contentView ,Button goodButton,	Button   commentButton,ImageView headImage ,TextView timeView,ImageView unreadDot,TextView unread_like,TextView unread_comment){
				this.contentView=contentView;
				this.goodButton=goodButton;
				this.commentButton=commentButton;
				this.headImage=headImage;
				this.timeView=timeView;
				this.unreadDot=unreadDot;
				this.unread_comment=unread_comment;
				this.unread_like=unread_like;
			}
			
			
		}

	@Override
	public void onNetworkResult(int stats, Object result) {
		// The result is cast to String, the raw reply that parseByGson turns into a Result.
		String json=(String)result;
		switch(stats){
		// Case NEWS_LIKE matches the request code given to NetworkUtil in the like click handler.
		case NetworkUtil.NEWS_LIKE://点赞结果
			Result  res=NetworkUtil.parseByGson(json, Result.class);
			// Handled the same way as onLike but without list.set. tempMessage is the list's own
			// element, so the raised count also appears when the row is next bound.
			if(res.getCode()==1){
				Toast.makeText(context, "赞成功", Toast.LENGTH_SHORT).show();
				tempMessage.setNum_good(tempMessage.getNum_good()+1);
				tempButton.setText(tempMessage.getNum_good()+"");
			}else if(res.getCode()==-1){
				Toast.makeText(context, "已经赞过", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}//end stats
		
		//每一种情况都需要更新本地数据库的
		PublicMessageListDBService pDbService=new PublicMessageListDBService(context);
		// Runs after the switch for any stats value and any reply code, so tempMessage is stored
		// even when the like failed.
		pDbService.updatePublicMessage(tempMessage);
	}
	
	
	public void setFragment(Fragment1 fragment){
		this.activitySwitch=false;
		this.fragment=fragment;
	}
	
	public void setActivity(MyActivity activity){
		this.activitySwitch=true;
		this.activity=activity;
	}


}
