/*
 * Keeps one static list of activities that exit finishes together; the whole list can be swapped
 * by setActivityList, including for null.
 */
package com.priberix.bugreport;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityManager {
    public static List<Activity> activityList = new LinkedList<Activity>();

    public static void addActivity(Activity activity){
        activityList.add(activity);
    }

    public static void exit(){
        // Finishes each activity and ignores failures; the list itself is left unchanged.
        if (activityList != null && activityList.size() > 0) {
            for (Activity activity : activityList){
                try {
                    activity.finish();
                }catch (Exception e){

                }
            }
        }
    }

    public static void removeActivity(Activity activity){
        boolean isRemoved;
        if (activityList != null) {
            isRemoved = activityList.remove(activity);
            // List.remove drops only the first match, so the loop repeats until every duplicate is
            // gone.
            while (isRemoved) {
                isRemoved = activityList.remove(activity);
            }
        }
    }

    public static void setActivityList(List<Activity> activityList) {
        ActivityManager.activityList = activityList;
    }
}
