/*
 * Keeps comment notifications in one file on external storage and converts between the per-comment
 * ComResultNotify list and per-nid ResultNotify counts. Both setNotifyCache overloads write the
 * same file, <external storage>/<package>/cache/preference/ named by the MD5 of "comnotify", and
 * getNotifyCache reads it back with Gson. countComNotify groups the entries by nid, and
 * deCountComNotify expands the counts back to one entry per comment.
 */
package com.drataro.cache;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.drataro.components.MyLog;
import com.drataro.result.ComResultNotify;
import com.drataro.result.ResultNotify;
import com.drataro.utils.MD5;
import com.drataro.utils.StreamTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedList;

/**
 * 公屏评论通知缓存，文件中保存的是ComResultNotify集合的json串
 *  */
public class ComNotifyCacheHandler {
	
	/**
	 * Writes the string as given in UTF-8 and replaces earlier content; getNotifyCache expects it
	 * to be the JSON of a LinkedList of ComResultNotify.
	 */
	public static void setNotifyCache(Context context,String comNotify){
		
		//使用固定名字
		File cacheDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
				+context.getPackageName()+"/cache"+"/preference");
		//确保缓存目录存在
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}else if(cacheDir.isFile()){
			cacheDir.delete();
			cacheDir.mkdirs();
		}
		
		try {
			File notifyFile=new File(cacheDir,MD5.getMD5("comnotify"));
			notifyFile.createNewFile();
			FileOutputStream fos=new FileOutputStream(notifyFile);
			fos.write(comNotify.getBytes("utf-8"));
			
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void setNotifyCache(Context context,LinkedList<ComResultNotify> notifyList){
		
		//使用固定名字
		File cacheDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
				+context.getPackageName()+"/cache"+"/preference");
		//确保缓存目录存在
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}else if(cacheDir.isFile()){
			cacheDir.delete();
			cacheDir.mkdirs();
		}
		
		try {
			File notifyFile=new File(cacheDir,MD5.getMD5("comnotify"));
			FileOutputStream fos=new FileOutputStream(notifyFile);
			// A null or empty list writes an empty file, which getNotifyCache reads back as null
			// because Gson returns null for empty input.
			if(notifyList!=null&&notifyList.size()>0){
				Gson gson=new Gson();
				String notify=gson.toJson(notifyList);
				fos.write(notify.getBytes());
			}else{
				fos.write("".getBytes());
			}

			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 *  接口方法getNotifyCache(context)在本地没有文件时返回null，之后的显示逻辑就要处理null
	 *   */
	public static LinkedList<ComResultNotify> getNotifyCache(Context context){
		File cacheDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
				+context.getPackageName()+"/cache"+"/preference");

		LinkedList<ComResultNotify> notifyList=null;
		// Returns null when the directory or the file is missing, when the content is empty or not
		// valid JSON, or when reading fails, so callers must handle null.
		if(!cacheDir.exists()){
			return notifyList;
		}else{
			try{	
				File notifyFile=new File(cacheDir,MD5.getMD5("comnotify"));
				FileInputStream fis=new FileInputStream(notifyFile);
				byte[] b=StreamTool.read(fis);
				String notify=new String(b,0,b.length);
				
				MyLog.e("ComNotifyCacheHandler", notify);		
				//反序列化集合时要自行定义Type
				Gson gson=new Gson();
				// The TypeToken keeps the element type, so Gson builds ComResultNotify objects
				// instead of generic maps.
				Type type = new TypeToken<LinkedList<ComResultNotify>>() {}.getType();		
				notifyList=gson.fromJson(notify, type);
							
			}catch(FileNotFoundException fne){
				MyLog.e("ComNotifyCacheHandler", "FileNotFoundException");
			}catch(JsonSyntaxException jse){
				MyLog.e("ComNotifyCacheHandler", "JsonSyntaxException");
			} catch (IOException e) {
				MyLog.e("ComNotifyCacheHandler", "IOException");
			}
			
			return notifyList;
		}
	}
	
	
	/**
	 * <li>描述：由公屏comNotify具体内容，按nid整合，生成ResultNotify的简略内容
	 * <li>描述：参数为null或为空时返回null
	 * @param comNotifyList
	 * @return
	 */
	public static LinkedList<ResultNotify> countComNotify(LinkedList<ComResultNotify> comNotifyList){

		if(comNotifyList==null||comNotifyList.size()<1){
			return null;
		}
		MyLog.e("comNotifyCacheHandler", "comListsize = "+comNotifyList.size());
		
		LinkedList<ResultNotify> resultNotifies=new LinkedList<ResultNotify>();
		
		// The first entry seeds the result list, so the scan below always has at least one group
		// to compare against.
		ResultNotify  resultNotify0=new ResultNotify();
		resultNotify0.code=1;
		resultNotify0.comment=1;
		resultNotify0.zan=0;
		resultNotify0.nid=comNotifyList.get(0).nid;
		resultNotify0.atedid=comNotifyList.get(0).atedid;
		resultNotify0.aterid=comNotifyList.get(0).aterid;
		resultNotifies.add(resultNotify0);
		
		ComResultNotify comNotify;
		// Example: nids [5,7,5]. At i=1, nid 7 misses group 5 at the last index and is appended.
		// At i=2, nid 5 matches group 0, whose comment count becomes 2. The result is {5:2, 7:1}.
		for(int i=1;i<comNotifyList.size();i++){
			comNotify=comNotifyList.get(i);	
			for(int j=0;j<resultNotifies.size();j++){
				
				ResultNotify resultNotify=resultNotifies.get(j);
				
				//如果已有这个nid的评论统计，就+＋，否则new一个
				if((comNotify.nid==resultNotify.nid)){
					
					resultNotify.comment++;
					resultNotifies.set(j, resultNotify);
					break;
					
				}else{
					
					// Reaching the last group without a match means a new nid, so a group with
					// comment 1 is appended using this entry's atedid and aterid. The break is
					// needed because otherwise the loop would visit the new group and count the
					// entry twice.
					if(j==resultNotifies.size()-1){
						
						ResultNotify  resultNotify1=new ResultNotify();
						resultNotify1.code=1;
						resultNotify1.comment=1;
						resultNotify1.zan=0;
						resultNotify1.nid=comNotify.nid;
						resultNotify1.atedid=comNotify.atedid;
						resultNotify1.aterid=comNotify.aterid;
						
						resultNotifies.add(resultNotify1);
						break;
					}
					
				}
			}

		}
		MyLog.e("comNotifyCacheHandler", "resultNotifies = "+resultNotifies.size());
		// Groups appear in order of each nid's first occurrence; code is 1 and zan is 0 for every
		// group.
		return resultNotifies;
	}
	
	/**
	 * 将ResultNotify按评论数展开为ComResultNotify，参数为null时返回null
	 *  */
	public static LinkedList<ComResultNotify> deCountComNotify(LinkedList<ResultNotify> notifyList){
		LinkedList<ComResultNotify> comNotifyList=null;
		// A null list gives null; an empty list gives an empty list.
		if(notifyList==null) return comNotifyList; 
		
		comNotifyList=new LinkedList<ComResultNotify>();
		for(int i=0;i<notifyList.size();i++){
			
			ResultNotify notify=notifyList.get(i);
			// Each group yields comment entries. For example, {nid 5, comment 2} becomes two
			// ComResultNotify entries with code 1 and nid 5, and a count of 0 yields none.
			for(int j=0;j<notify.comment;j++){
				
				ComResultNotify ComNotify=new ComResultNotify(1,notify.nid,notify.aterid,notify.atedid);
				comNotifyList.add(ComNotify);
			}

		}

		return comNotifyList;
	}

}
