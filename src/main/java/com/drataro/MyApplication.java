/*
 * Keeps a lazily created registry of open activities and services so the app can close them
 * together. exit stops the two message services through callStop, finishes every registered
 * activity and ends the process. reset stops the services added through addService and finishes
 * the activities, but leaves the process running.
 */
package com.drataro;

import android.app.Activity;
import android.app.Application;
import android.app.Service;

import com.drataro.service.ChatMessageService;
import com.drataro.service.SystemMessageService;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
	
	private static MyApplication instance;
	
	private List<Activity> activities;
	private List<Service> services;
	
	private SystemMessageService sysService;
	private ChatMessageService chatService;
	
	private MyApplication(){
		activities=new LinkedList<Activity>();
		services=new LinkedList<Service>();
	}
	
	/**
	 * Built here with the private constructor rather than taken from the framework, so every
	 * caller shares this one object.
	 */
	public static MyApplication getInstance(){
		if(instance==null){
			instance=new MyApplication();
		}
		return instance;
	}
	
	public void addActivity(Activity a){
		activities.add(a);
	}
	
	public void addService(Service s){
		services.add(s);
	}
	
	public void exit(){
		if(sysService!=null){
			sysService.callStop();
		}
		if(chatService!=null){
			chatService.callStop();
		}
		for(Activity a:activities){
			a.finish();
		}
		System.exit(0);
	}
	
	public void reset(){
		for(Service s:services){
			s.stopSelf();
		}
		for(Activity a:activities){
			a.finish();
		}
	}

	public ChatMessageService getChatService() {
		return chatService;
	}

	public void setChatService(ChatMessageService chatService) {
		this.chatService = chatService;
	}

	public SystemMessageService getSysService() {
		return sysService;
	}

	public void setSysService(SystemMessageService sysService) {
		this.sysService = sysService;
	}

}
