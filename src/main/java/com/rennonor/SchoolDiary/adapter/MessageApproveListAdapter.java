/*
 * Feeds a ListView with wall messages that are awaiting approval, building one
 * pending_approval_list_item row per entry. getView fills each row with the sender's name, a body
 * text or a short label chosen by MIME type, a recipient line, a formatted timestamp and a rounded
 * avatar drawn from the name. It also hides the approve and reject buttons on every row. Tapping a
 * row opens WallApproveListActivity for that message's thread and broadcast, passing along the
 * isApproved flag given to the constructor. The adapter reads the caller's list directly, so
 * getCount and getView reflect whatever that list holds at the time.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.Button;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v2.WallApproveListActivity;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.List;

public class MessageApproveListAdapter extends BaseAdapter
{
	/**
	 * Backing list shared with the caller; a list position indexes straight into it.
	 */
	private List<Wall> data;
	public class ViewHolder
	{
		public ImageView imgProfile1;
		public TextView txtName,txtMessage,txtTime;
		public RelativeLayout layout;
		public Button btnApprove,btnReject;
		public TextView txtRecipient;
	}
	/**
	 * Holds only the item from the most recent getView call and is overwritten for each row, so
	 * the click listener below reads data.get(position) instead.
	 */
	private Wall wall;
	private LayoutInflater infalter;
	private Context context;
	/**
	 * Passed on unchanged to WallApproveListActivity under the "tag_ids" extra when a row is
	 * tapped.
	 */
	private boolean isApproved;
	
	public MessageApproveListAdapter(List<Wall> data, Context context,
			boolean isApproved) 
	{
		this.data=data;
		this.context=context;
		this.isApproved=isApproved;
	}
	@Override
	public int getCount() 
	{
		return data.size();
	}

	@Override
	public Wall getItem(int position) 
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A new row view and holder are built on every call, and the holder is not attached to the
		// view as a tag.
		final ViewHolder holder = new ViewHolder();
		
		infalter=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		convertView = infalter.inflate(R.layout.pending_approval_list_item,parent,false);
		
		holder.imgProfile1=(ImageView) convertView.findViewById(R.id.imgProfile1);
		holder.txtName=(TextView) convertView.findViewById(R.id.txtContactName);
		holder.txtMessage=(TextView) convertView.findViewById(R.id.txtvWeetMessage);
		holder.txtTime=(TextView) convertView.findViewById(R.id.txtvWeetTime);
		holder.txtRecipient = (TextView) convertView.findViewById(R.id.txtRecipient);
		
		holder.layout =  (RelativeLayout) convertView.findViewById(R.id.layout);
		
		holder.btnApprove =  (Button) convertView.findViewById(R.id.btnApprove);
		holder.btnReject =  (Button) convertView.findViewById(R.id.btnReject);
		
			// Both buttons are hidden for every row, so a row only shows the message and opens the
			// detail screen when tapped.
			holder.btnApprove.setVisibility(View.GONE);
			holder.btnReject.setVisibility(View.GONE);
			
		wall = data.get(position);
		
		// The checks run in order. An exact text/plain match shows the body. Otherwise
		// "audio/mp3".split("/")[0] yields "audio", so any type containing "audio"
		// (case-sensitive) shows Voice. Next, any type containing "image" shows Image, and an
		// exact application/pdf match shows Attachment. Any other type leaves the layout's default
		// text.
		if(wall.getMessageType().equalsIgnoreCase("text/plain"))
		{	
			holder.txtMessage.setText(wall.getText());			
		} 
		else if(wall.getMessageType().contains("audio/mp3".split("/")[0]))
		{
			holder.txtMessage.setText("Voice");	
		}
		else if(wall.getMessageType().contains("image/jpg".split("/")[0]))
		{
			holder.txtMessage.setText("Image");	
		} 
		else if(wall.getMessageType().equalsIgnoreCase("application/pdf"))
		{			
			holder.txtMessage.setText("Attachment");
		}
		
		// A missing name part falls back to an empty string, so a sender with only the first name
		// "Asha" shows as "Asha " with a trailing space.
		String firstName = "";
		String lastName = "";
		
		if(wall.getCreatedBy().getFirstName()!=null){
			firstName = wall.getCreatedBy().getFirstName();
		}
		if(wall.getCreatedBy().getLastName()!=null){
			lastName = wall.getCreatedBy().getLastName();
		}
		
		
		
		holder.txtName.setText(firstName + " " +lastName);
		
		String name = (firstName + " " +lastName);
		
		String toName = null;
		
		// A broadcast id of 0 marks a direct message, which is labelled with the first recipient's
		// name; any other value uses the wall's tag name.
		if(wall.getBroadcastId() == 0)
		{
			if(wall.getRecipients() != null && !wall.getRecipients().isEmpty() && wall.getRecipients().get(0) != null)
			{
				toName = wall.getRecipients().get(0).getFirstName();
				
				String toLastName = wall.getRecipients().get(0).getLastName();
				
				String displayName = toName + " " +toLastName;
				
				// With first name "Ravi" and last name "Kumar", this check picks displayName and
				// the next one leaves it alone, giving "Ravi Kumar".
				if(toName == null || !(toName.equals(""))){
					toName = displayName;
				}
				
				if(toLastName != null && (toLastName.equals(""))){
					toName = toLastName;
				}
				
				
				
			}  
		}
		else
		{
			toName = wall.getTagName();
		}
		holder.txtName.setText(name);
		
		// When no recipient name is resolved, the whole recipient line is hidden rather than shown
		// as a bare prefix.
		if(toName != null){
			holder.txtRecipient.setText(context.getResources().getString(R.string.to) + " " + toName);
		}else{
			holder.txtRecipient.setVisibility(View.GONE);
		}
		
		String displayTime = DateUtils.getWallDisplayTime(AppRennonor.getAppContext(), data.get(position).getTimestamp());
		holder.txtTime.setText(displayTime);
		
		FontUtils.setFont(context,holder.txtName, FontUtils.MYRIADPRO_SEMIBOLD,0);
		FontUtils.setFont(context,holder.txtMessage, FontUtils.MYRIADPRO_REGULAR,0);
		FontUtils.setFont(context,holder.txtTime, FontUtils.MYRIADPRO_REGULAR,0);
		
		
		
		// The avatar is drawn from the short form of the displayed name plus the row position,
		// then rounded with a radius of 200.
		Bitmap bitmap = BitmapUtils.drawTextToBitmap(context,
				IOUtils.getShortName(holder.txtName.getText().toString()),position);
		holder.imgProfile1.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap,200));
		
		
		holder.layout.setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				Intent chatIntent = new Intent(context, WallApproveListActivity.class);
				// The key "tag_ids" carries the boolean isApproved here, not tag ids.
				chatIntent.putExtra("tag_ids", isApproved);
				
				// Reading from data at the captured position, not from the wall field, keeps the
				// click tied to this row's message.
				chatIntent.putExtra("threadId", data.get(position).getThreadId());
				chatIntent.putExtra("broadcastId", data.get(position).getBroadcastId());
				
				context.startActivity(chatIntent);
			}
		});
		
		return convertView;
	}
}
