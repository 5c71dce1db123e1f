/*
 * Holds a uid and label pair and builds, from a slice of a comment list, the distinct users that
 * can be mentioned. Single entries and lists round-trip through Bundles, with a list stored as
 * nested Bundles keyed "AtUser" plus a zero-based index. Both comment scans share one rule set:
 * skip duplicates by uid, leave out exceptid, and put an entry whose label equals the literal in
 * the check at the front.
 */
package com.drataro.domain;

import android.os.Bundle;

import com.drataro.components.MyLog;

import java.util.LinkedList;
import java.util.List;

public class AtUser {
	private int uid;
	private String label;
	public AtUser()
	{
	}
	public AtUser(int uid, String label)
	{
		this.uid=uid;
		this.label=label;
	}
	  /**
	   * Missing keys read back as 0 and null.
	   */
	  public AtUser(Bundle sb) {
	    	uid=sb.getInt("uid");
	    	label=sb.getString("label");
	    }
	    
	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	 public Bundle getSaveBundle()
	    {
		 Bundle mBundle=new Bundle();
			mBundle.putInt("uid", uid);
			mBundle.putString("label", label);
	    	return mBundle;
	    }
	 /**
	  * A null list gives a null Bundle, not an empty one.
	  */
	 public static Bundle getListSaveBundle(List<AtUser> atUsers)
	 {
		 Bundle mBundle= null;
		 if(atUsers==null)
		 {
		 }else
		 {
			  mBundle= new Bundle();
		 for(int i=0;i<atUsers.size();i++)
		 {
			 Bundle b=atUsers.get(i).getSaveBundle();
			 mBundle.putBundle("AtUser"+i, b );
		 }
		 }
		 return mBundle;
	 }
	 /**
	  * The entry count is taken from b.size(), so the Bundle must hold only the keys AtUser0 to
	  * AtUserN-1 with none skipped; a null Bundle gives an empty list.
	  */
	 public static final LinkedList<AtUser> getListBySavedBundle(Bundle b)
	 {
		 LinkedList<AtUser>AtUsers=null;
		 if(b==null)
			{
				AtUsers=new LinkedList<AtUser>();
			}else
			{
				AtUsers=new LinkedList<AtUser>();
				for(int i=0;i<b.size();i++)
				{
					AtUsers.add(new AtUser(b.getBundle("AtUser"+i)));
				}
			}
			return AtUsers;
	 }
	
	 /**
	  * Collects distinct commenters from comments[start, end). Returns null when start >= end.
	  * exceptid's own comments are skipped (but see the label check below).
	  */
	 public static final LinkedList<AtUser> getAtUsersByComments(List<PublicMessageComment> comments ,int exceptid,int start,int end){
		 LinkedList<AtUser> atUsers = null;
		 if(start>=end){
			 return atUsers;
		 }
		 atUsers=new LinkedList<AtUser>();
		 MyLog.e("AtUser", "getAtUsersByComments");
		 // Example with exceptid 5 and uids 5, 7, 9, 7, 5 with ordinary labels: the leading 5 is
		 // skipped and 7 seeds the list. Then 9 is added, 7 matches, and 5 is dropped, giving 7,
		 // 9.
		 while(start<end&&comments.get(start).getUid()==exceptid){
			 start++;
		 }
		 if(start<end)
		 {
			 AtUser atUser=new AtUser(comments.get(start).getUid(),comments.get(start).getLabel());
			 atUsers.add(atUser);
			 for(int i=start+1;i<end;i++){
			 	PublicMessageComment userI=comments.get(i);
			 	MyLog.e("AtUser", "getAtUsersByComments i="+i);
			 	// An entry is new only if the scan reaches the last element without a uid match.
			 	// Adding lengthens the list, so the next pass compares against the new entry,
			 	// matches, and exits.
			 	for(int j=0;j<atUsers.size();j++){
			 		MyLog.e("AtUser", "getAtUsersByComments i="+i+" j="+j);
				 	if(userI.getUid()==atUsers.get(j).getUid()){
				 		break;
				 	}
				 	if(j==atUsers.size()-1){
				 		AtUser atUserN=new AtUser(userI.getUid(),userI.getLabel());
				 		// This label test comes before the exceptid test, so such a comment is put
				 		// first even when its uid is exceptid.
				 		if(userI.getLabel().equals("楼主")){
				 			atUsers.addFirst(atUserN);
				 			break;
				 		}
					 	if(userI.getUid()==exceptid){
					 		break;
					 	}
				 		atUsers.add(atUserN);
				 	}
			 	}
		 	}
		 }
		 return atUsers;
	 }
	 
	 /**
	  * A null list is replaced only locally, so the caller sees nothing; pass a non-null list. If
	  * the list is empty, exceptid's own comments at start are skipped.
	  */
	 public static final void appendAtUsersByComments(LinkedList<AtUser>atUsers,
			 List<PublicMessageComment> comments ,int exceptid,int start,int end){
		 if(start>=end){
			 return;
		 }
		 
		 MyLog.e("AtUser", "appendAtUsersByComments");
		 if(atUsers==null||atUsers.size()<1)
		 {
			 if(atUsers==null){
				 atUsers=new LinkedList<AtUser>();
			 }
			 while(start<end&&comments.get(start).getUid()==exceptid){
				 start++;
			 }
			 if(start<end)
			 {
				 AtUser atUser=new AtUser(comments.get(start).getUid(),comments.get(start).getLabel());
				 atUsers.add(atUser);
				 start++;
			 }
		 }
			 // With a non-empty list every comment from start is checked against the existing
			 // entries, so earlier results are kept and only new uids are added.
			 for(int i=start;i<end;i++){
			 	PublicMessageComment userI=comments.get(i);
			 	MyLog.e("AtUser", "appendAtUsersByComments i="+i);
			 	for(int j=0;j<atUsers.size();j++){
				 	MyLog.e("AtUser", "appendAtUsersByComments i="+i+" j="+j);
			 		if(userI.getUid()==atUsers.get(j).getUid()){
				 		break;
				 	}
				 	if(j==atUsers.size()-1){
				 		AtUser atUserN=new AtUser(userI.getUid(),userI.getLabel());
				 		if(userI.getLabel().equals("楼主")){
				 			atUsers.addFirst(atUserN);
				 			break;
				 		}
					 	if(userI.getUid()==exceptid){
					 		break;
					 	}
				 		atUsers.add(atUserN);
				 	}
			 	}
		 }
	 }
	 
	 @Override
	 public String toString(){
		 // Requires a non-null label.
		 return "label="+label.trim()+" uid="+uid;
	 }
}
