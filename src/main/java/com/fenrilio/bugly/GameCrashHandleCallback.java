/*
 * Supplies extra key/value data for a Bugly crash report when a crash starts. onCrashHandleStart
 * gathers a memory summary and the last 200 lines of a log file, stores each in one map kept
 * across calls, and returns that map. setContext must be called first, because both collectors
 * read the stored Context.
 */
package com.fenrilio.bugly;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class GameCrashHandleCallback extends CrashReport.CrashHandleCallback {
	private Context mContext = null;
	/**
	 * Insertion order keeps Runtime before YMLog; putting a key again overwrites it.
	 */
	private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	public void setContext(Context context){
		this.mContext = context;
	}

	public void addToHashMap(String key, String value){
		// Key "Runtime" becomes "[Runtime]". A null value becomes "\nnull".
		key = String.format("[%s]", key);
		value = String.format("\n%s", value);
		map.put(key, value);
	}

	@Override
	public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
		String info = getRuntimeInfo();
		addToHashMap("Runtime", info);
		info = getYMLog(200);
		addToHashMap("YMLog", info);
		return map;
	}

	private String getRuntimeInfo(){
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager)this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		// Example: 1024MB free of 4096MB total gives "25.00%".
		float freeMb = (float)memoryInfo.availMem / (1024*1024);
		float totalMb = (float)memoryInfo.totalMem / (1024*1024);
		float percent = freeMb / totalMb * 100;
		String info = String.format("内存：%.2fMB / %.2fMB (%.2f%%)", freeMb, totalMb, percent);
		info = info + "\n";
		return info;
	}

	private String getYMLog(int maxLine){
		StringBuilder sb = new StringBuilder();
		File file;
		Context context = this.mContext;
		if(context == null)
			return null;
		try {
			file = new File(context.getExternalFilesDir(null), "YMLog.log");
			Scanner scanner = new Scanner(new FileInputStream(file));
			int count = 0;
			while (scanner.hasNextLine()) {
				count++;
				scanner.nextLine();
			}
			scanner.close();
			BufferedReader br = new BufferedReader(new FileReader(file));
			int cur = 0;
			String s = null;
			int minLine = Math.max(0, count - maxLine);
			while ((s = br.readLine()) != null) {
				cur++;
				if(cur > minLine){
					sb.append(s);
					sb.append("\n");
				}
			}
			br.close();
		}
		catch (Exception e) {
			Log.v("GameCrashHandleCallback", e.toString());
			return null;
		}
		return sb.toString();
	}
}
