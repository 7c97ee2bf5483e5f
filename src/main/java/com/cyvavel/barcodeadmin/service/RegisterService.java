/*
 * Started service that, on each start command, schedules a task to run every second on its Timer.
 * Each run registers the app's media-button receiver with AudioManager again. While a time sync is
 * still pending and the network is up, the run also reads the HTTP Date header from timeSource,
 * formats it, and hands it to a root shell's date command. A non-empty fetch clears the static
 * pending flag, so later runs skip the fetch. The task cancels itself only when the date command
 * exits with status 0, and onDestroy cancels the whole timer.
 */
package com.cyvavel.barcodeadmin.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cyvavel.barcodeadmin.receiver.MediaButtonReceiver;
import com.cyvavel.util.NetworkMonitor;
import com.priberix.bugreport.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterService extends Service {
    /**
     * Static, so it outlives service instances in the process; once cleared, no later start
     * command fetches the time again.
     */
    private static boolean timeSyncPending = true;
    public static String timeSource = "http://www.time-source.example/";
    /**
     * Eight date digits, a dot and six time digits, the form passed to the date command below.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
    private Timer timer = new Timer();
    private NetTimeTask syncTask;

    /**
     * Returns the server's Date header formatted with dateFormat, or null on any exception. If the
     * header is absent, getDate returns 0 and the epoch start in the local zone is formatted
     * instead.
     */
    public static String fetchNetworkTime() {
        String dateStr = null;
        try {
            URL url = new URL(timeSource);
            URLConnection uc = url.openConnection();// 生成连接对象
            uc.connect();// 发出连接
            long ld = uc.getDate(); // 取得网站日期时间
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ld);
            // Calendar.getInstance uses the default time zone, so the string holds local time.
            dateStr = dateFormat.format(c.getTime());
        } catch (Exception e) {// 抓取网络时间异常 按系统时间
            e.printStackTrace();
            dateStr = null;
        }

        return dateStr;
    }

    /**
     * Feeds the command and an exit to su's stdin and returns true only when the shell exits with
     * status 0. If su cannot be started, exec throws and the method returns false.
     */
    public boolean setSystemTime(String formattedTime) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            Log.d("timeSet", formattedTime);

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/bin/date -s " + formattedTime + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // The shell exits with the status of date.
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            Log.d("timeSet", "adb init fail");
            return false;
        } finally {
            if (process != null) {
                // Runs on every path so that no shell process is left behind.
                process.destroy();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        System.out.println("RegisyerService is on");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (timer != null) {
            // Cancels the previous task first, so repeated start commands never stack tasks on the
            // single timer thread.
            if (syncTask != null)
                syncTask.cancel();
            syncTask = new NetTimeTask();
            // The first run is immediate, then one every 1000 ms.
            timer.schedule(syncTask, 0, 1000);// 1s
        }

        return super.onStartCommand(intent, flags, startId);
    }

    class NetTimeTask extends TimerTask {
        @Override
        public void run() {
            // Registration repeats on every one-second run, not only once.
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),
                    MediaButtonReceiver.class.getName());
            if (audioManager != null && mediaButtonReceiver != null) {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                Log.d("RegisterService", "register media button receiver.");
            }
            if (NetworkMonitor.getInstance(RegisterService.this).isConnected() && timeSyncPending) {
                //取得网络时间
                try {
                    String timeString = fetchNetworkTime();
                    Log.d("getNetTime", "" + timeString);
                    if (!TextUtils.isEmpty(timeString)) {
                        // Cleared before the clock is set, so a failed date command is not
                        // retried. The task keeps running for the media-button registration.
                        timeSyncPending = false;
                        if (setSystemTime(timeString)) {
                            // Cancels only this TimerTask; the Timer stays usable for the next
                            // start command.
                            cancel();
                        }
                    }
                } catch (Exception e) {
                    Logger.D("e:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
