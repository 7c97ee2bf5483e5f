/*
 * Installs itself as the process's default uncaught-exception handler and turns crashes into
 * reports. On a crash a helper thread gathers the stack trace and device details, shows a toast
 * and posts a Report when a token exists, saving the trace to a file if the post fails; the
 * crashing thread waits, finishes activities, relaunches the first one and exits. At init it reads
 * the token from manifest metadata and, with network available, re-sends a saved crash file. The
 * fields datetime, info and log are shared across these threads and must be filled before a Report
 * is built.
 */
package com.priberix.bugreport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.priberix.bugreport.io.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("SimpleDateFormat")
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String CRASH_TIME = "crash_time";
	/**
	 * Both writeFile and existErrorFile use getGlobalPath() + application label + this suffix, so
	 * one file exists per application and a newer crash replaces it.
	 */
	private String CRASH_FILE_NAME = "_crash.log";
	
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	/**
	 * Created eagerly; init must run before other methods, because mContext and mApplication stay
	 * null until then.
	 */
	private static CrashHandler instance = new CrashHandler();	
	private Context mContext;
	private Application mApplication;
	private Intent intent;
	private String datetime;
	private String info;
	private String log;
	
	private CrashHandler(){
	}
	
	// Reads the running activities from the ActivityThread through reflection
	private static List<Activity> getActivitiesByApplication(Application application){
		// Walks the private fields mLoadedApk, mActivityThread and mActivities, then each record's
		// activity field. Any missing field or other failure returns null instead of a partial
		// list.
		List<Activity> list = new ArrayList<Activity>();
		try {
			Field loadedApkField=Application.class.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk=loadedApkField.get(application);

            Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            Object activityThread = activityThreadField.get(loadedApk);

            Field activitiesField=activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object activities = activitiesField.get(activityThread);
            if (activities instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")

                Map<Object, Object> activitiesMap = (Map<Object, Object>) activities;
                Set<Map.Entry<Object,Object>> entries = activitiesMap.entrySet();
                for (Map.Entry<Object,Object> entry : entries){
                	Object activityRecord = entry.getValue();  
                    Class<?> activityRecordClass=activityRecord.getClass();  
                    Field activityField = activityRecordClass.getDeclaredField("activity");  
                    activityField.setAccessible(true);  
                    Activity activity = (Activity)activityField.get(activityRecord);  
                    list.add(activity);
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	public static CrashHandler getInstance(){
		return instance;
	}
	
	public void init(Application application){
		mContext = application.getApplicationContext();
		mApplication = application;
		// Keeps the previous handler so a crash this class declines can still reach it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		String token = null;
		try {
			String packageName=mContext.getPackageName();
			ApplicationInfo appInfo = mContext.getPackageManager()
						  .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			String appToken;
			// Without any meta-data the bundle is null and this throws; the catch leaves token
			// null, which disables every upload.
			appToken=appInfo.metaData.getString("com.priberix.appstore.token");
			token = appToken == null ? null : "Token "+appToken;
		}catch (Exception e){
		}
		Constant.setToken(token);
		// A saved crash file is retried only here, so a file left while offline waits for a later
		// init with network.
		if (NetworkUtils.isNetworkAvailable(mContext)){
			String errorFilePath=existErrorFile();
			if (errorFilePath!=null){
				uploadErrorFile(errorFilePath);
			}
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Replaces ActivityManager's list with the reflected one, so exit reaches activities that
		// never called addActivity; on reflection failure it becomes null, which exit and the size
		// check below treat as empty.
		ActivityManager.setActivityList(getActivitiesByApplication(mApplication));
		// handleException returns false only for a null throwable; when it returns true, or no
		// previous handler exists, the restart path runs.
		if(!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}else {
			try {
				// Adds 3 seconds to the 3 already spent in handleException, giving the helper
				// thread time to show the toast and hand off the upload.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ActivityManager.exit();
			if (ActivityManager.activityList != null && ActivityManager.activityList.size()>0){
				// Relaunches the class of the first entry, whose order comes from the framework
				// map; FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an
				// activity.
				intent = new Intent(mContext, ActivityManager.activityList.get(0).getClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mContext.startActivity(intent);  
			}
			System.exit(0);
		}
	}
	
	private boolean handleException(final Throwable throwable) {
		if(throwable == null) return false;
		new Thread() {
			public void run() {
				// The helper thread needs its own Looper to show a Toast off the main thread;
				// Looper.loop at the end keeps it running until System.exit.
				Looper.prepare();
				// datetime, info and log must all be set before the Report below, which reads
				// these shared fields.
				datetime=TimeFormat.timeToGMT(TimeFormat.getTime());
		        collectDeviceInfo();
				try {
					saveCrashInfoFile(throwable);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
		        Toast.makeText(mContext, "很抱歉," + getApplicationName() + "出现异常", Toast.LENGTH_LONG).show();
				Logger.D(log+","+datetime+","+info);
				final Report report=new Report(mContext,log,datetime,info);
				// With no token the crash is neither posted nor written to a file.
				if (Constant.getToken()!=null){
					TaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								HttpClient.post(Constant.CrashEndpoint,report);
								Logger.D("已发送一个错误文件到服务器");
							} catch (HttpClient.NetworkException e) {
								Logger.E("网络错误，将稍后尝试:"+e);
								// A failed post saves the trace through writeFile so a later init
								// with network can re-send it.
								writeFile(log);
							} catch (HttpClient.BadResponseException e) {
								Logger.E("发送出错，错误码:"+e);
								writeFile(log);
							} catch (Exception e) {
								Logger.E("系统错误:"+e);
								writeFile(log);
							}
						}
					});
				}else {
					Logger.E("请先设置token");
				}
				Looper.loop();
			}
		}.start();
		// Returns after a fixed 3 seconds whether or not the report work has finished.
		SystemClock.sleep(3000);
		return true;
	}

	private void saveCrashInfoFile(Throwable ex){
		StringBuffer sb = new StringBuffer();
		try {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			// Appends each cause's own full trace after the main one.
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			printWriter.flush();
			printWriter.close();
			sb.append(writer.toString());
			log=sb.toString();
		} catch (Exception e) {
			Logger.E("an error occured while writing file..." + e);
			sb.append("an error occured while writing file...\r\n");
			log=sb.toString();
		}
	}
	
	private String writeFile(String content) {
		// Saves the crash time first, so a later re-send reports when the crash happened rather
		// than when it was uploaded.
		SPutil.putValue(mContext,CRASH_TIME,datetime);
		// The file is written only when FileUtil.hasSdcard() is true; otherwise only the time is
		// kept.
		if(FileUtil.hasSdcard()){
			String path = getGlobalPath();
		    File dir = new File(path);
		    if(!dir.exists()) {
		       dir.mkdirs();
		    	}
		    FileOutputStream fos;
		    try {
		       // append false overwrites any earlier file. The version line follows the trace with
		       // no line break, so a re-sent log ends with text such as "versionCode:12" joined to
		       // its last line.
		       fos = new FileOutputStream(path + getApplicationName() + CRASH_FILE_NAME, false);
		       fos.write(content.getBytes());
			   fos.write(("versionCode:"+ FileUtil.getVersionCode(mContext,mContext.getPackageName())).getBytes());
		       fos.flush();
		       fos.close();
		    } catch (IOException e) {
			    e.printStackTrace();
		    }
		}
		// Returns the bare file name, not the full path.
		return getApplicationName() + CRASH_FILE_NAME;
	}
	
	public void autoClear(final int days) {
		FileUtil.delete(getGlobalPath(), new FilenameFilter(){
			@Override
			public boolean accept(File dir, String fileName) {
				String fileDate = FileUtil.getFileNameWithoutExtension(fileName);				
				// Any sign of days becomes a negative offset: 7 and -7 both give -7.
				int n_days = days>=0?days*-1:days;
				String overTime = "crash-" + DateUtil.getOtherDay(n_days);

				// Plain string comparison: a file is deleted when its name without extension sorts
				// at or before "crash-" plus that earlier date, which relies on the date text
				// sorting chronologically.
				return overTime.compareTo(fileDate)>=0;
			}			
		});
	}
	
    public void collectDeviceInfo() {
		StringBuffer sb = new StringBuffer();
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
		        field.setAccessible(true);
				// field.get(null) reads static fields; a String[] value such as ["a","b"] is
				// written as "a, b" once Arrays.toString's brackets are stripped.
				if(field.get(null) instanceof String[]) {
					String str = Arrays.toString((String[]) field.get(null));
					str = str.substring(1, str.length()-1);
					sb.append(field.getName() + "=" +str + "\n");
				}else {
					// A null static value throws here; the catch appends the error text without a
					// newline and the loop moves on to the next field.
					sb.append(field.getName() + "=" +field.get(null).toString() + "\n");
				}
			} catch (Exception e) {
				Logger.E("an error occured when collect crash info" + e);
				sb.append("an error occured when collect crash info:" + e);
			}
		}
		info=sb.append("TotalMemory = " + FileUtil.getTotalMemory(mContext) + "\n")
				.append("AvailableMemory = " + FileUtil.getAvailMemory(mContext) + "\n")
				.append("OSVersion = " + android.os.Build.VERSION.SDK + "\n")
				.append("OSRelease = " + android.os.Build.VERSION.RELEASE + "\n")
				.toString();
	}
    
    public String existErrorFile() {
    	// Returns the full path when the file exists and null otherwise, including on any
    	// exception.
    	String name = getGlobalPath() + getApplicationName() + CRASH_FILE_NAME;
    	try {
			File f = new File(name);
			if (f.exists()){
				return name;
			}
    	} catch (Exception e) {}
    	return null;
    }
    
    public String getApplicationName(){
		PackageManager packageManager = null;  
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = mContext.getPackageManager();  
			applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}
    
    public String getGlobalPath(){
    	// Ends with a separator so a file name can be appended directly.
    	return mContext.getFilesDir()+File.separator+"crash"+File.separator;
    }
    
    public void uploadErrorFile(final String path){
		Logger.D(path);
		if (Constant.getToken()!=null){
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Prefers the crash time saved by writeFile and falls back to the current
					// time.
					datetime=SPutil.getValue(mContext,CRASH_TIME,null);
					if (datetime==null){
						datetime=TimeFormat.timeToGMT(TimeFormat.getTime());
					}
			        collectDeviceInfo();
			        File file = new File(path);
			        if (file.exists()){
			        	try (FileInputStream fis=new FileInputStream(file)) {
							// Reads the file in one call sized by available(); if reading fails,
							// log keeps whatever an earlier crash or upload left in it.
							byte[] buffer = new byte[fis.available()];
							fis.read(buffer);
							log=new String(buffer);
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	Logger.D(log+"\n"+datetime+"\n"+info);
			        	try {
							Report report=new Report(mContext,log,datetime,info);
							HttpClient.post(Constant.CrashEndpoint,report);
							Logger.D("已将错误文件重新发送");
							// The file is removed only after a successful post; network and
							// response errors leave it for the next attempt, and a failed delete
							// defers removal to JVM exit.
							if (!file.delete()){
								file.deleteOnExit();
							}
						} catch (HttpClient.NetworkException e) {
				        	e.printStackTrace();
				        	Logger.E("网络错误，将稍后再发送"+e);
						} catch (HttpClient.BadResponseException e) {
				        	e.printStackTrace();
				        	Logger.E("发送出错，错误码:"+e);
						}
			        }
				}
			});
		}
    }
}
