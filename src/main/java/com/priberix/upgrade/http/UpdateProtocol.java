/*
 * Builds the update-check URL from subclass query parameters and the device serial number, fetches
 * the response, and turns it into a ListAppEntity; a top-level JSON array is unwrapped to its
 * first object first. query(cache) puts a file cache in front of the inherited loadServer. Each
 * cache file holds an expiry time in milliseconds on its first line and the JSON body after it.
 * Subclasses supply only getParams.
 */
package com.priberix.upgrade.http;

import com.priberix.bugreport.Logger;
import com.priberix.bugreport.SPutil;
import com.priberix.upgrade.model.JsonType;
import com.priberix.upgrade.model.ListAppEntity;
import com.priberix.upgrade.utils.FileUtils;
import com.priberix.upgrade.utils.HttpUtils;
import com.priberix.upgrade.utils.PhoneUtil;
import com.priberix.upgrade.utils.UiUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateProtocol extends BaseProtocol<ListAppEntity> {

    /**
     * Always placed right before the serial number, so every URL ends with &sn= followed by the
     * serial.
     */
    static public String sn = "&sn=";
    static public String url = "https://store.example/api/latest/";

    @Override
    public abstract String getParams();

    @Override
    public String getUrl() {
        // For example, params "&packageName=a&versionCode=3" give url +
        // "?format=json&packageName=a&versionCode=3&sn=" + serial.
        return url+"?format=json"+getParams()+sn+PhoneUtil.getSerialNumber();
    }

    @Override
    public ListAppEntity parseJson(String json) {
        String str = checkJson(json);
        // checkJson yields null for an empty or unparsable array, and gson is then skipped.
        if (str == null) return null;
        return gson.fromJson(str ,ListAppEntity.class);
    }

    @Override
    public String getKey() {
        return "Update";
    }

    /**
     * An array is reduced to the text of its first element; a parse error or an empty array leaves
     * the result null.
     */
    private String checkJson(String json){
        String str = null;
        if (JsonType.getJSONType(json) == JsonType.JSON_TYPE.JSON_TYPE_ARRAY) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null && jsonArray.length() > 0) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    str = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Objects and anything else, including null or text starting with neither brace nor
            // bracket, are passed to gson unchanged.
            str = json;
        }
        return str;
    }

    public String query() {

        // Without a connection it returns null; otherwise it fetches with no caching.
        if (!HttpUtils.isConnectAvailable(UiUtils.getContext())) {
            return null;
        } else if (HttpUtils.isConnectAvailable(UiUtils.getContext())) {
            return loadServer();
        }
        return null;
    }
    /**
     * Cache lifetime in minutes; 1 gives 60 * 1000 * 1 = 60,000 ms.
     */
    public static long CHECK_TIME = 1;
    /**
     * Preference key holding the time of the last successful fetch, in whole minutes since the
     * epoch.
     */
    public static String UPDATE_REFRESH = "update_refresh";

    public String query(String cache) {
        String json = loadLocal(cache);

        // When there is no connection the result is null, even if loadLocal found a fresh entry.
        if (!HttpUtils.isConnectAvailable(UiUtils.getContext())) {
            return null;
        } else if (json == null) {
            // 本地不存在 网络有效 才去
            if (!HttpUtils.isConnectAvailable(UiUtils.getContext())) {
                return null;
            }

            // 向服务器请求数据
            json = loadServer();
            Logger.D(getUrl());
            if (json != null) {
                // Stored as minutes, so 120,000 ms becomes 2.
                SPutil.putValue(UiUtils.getContext(), UPDATE_REFRESH, System.currentTimeMillis() / 60000);
                // Only non-null responses are written, so a failed fetch leaves no cache file
                // behind.
                saveLocal(json, cache);

            }
            return json;
        }
        // A fresh cache hit is returned without a network request.
        return json;
    }

    private String loadLocal(String cache) {
        String json = null;
        File cacheDir = FileUtils.getCacheDir();
        // The file name is the key plus the caller's suffix, so a cache of "list" reads
        // "Update_list".
        File cacheFile = new File(cacheDir, getKey() + "_" + cache);
        if (cacheFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {

                // 获取缓存时间
                String expStr = br.readLine();
                // A missing or non-numeric first line throws; the catch below then returns null.
                long exp = Long.parseLong(expStr);
                // The expiry check is inclusive, so an entry is still valid at exactly its expiry
                // millisecond.
                if (System.currentTimeMillis() <= exp) {
                    // 获取有效数据数据
                    StringWriter sw = new StringWriter();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so multi-line bodies are joined with no
                        // separator.
                        sw.write(line);
                    }
                    json = sw.toString();
                } else {
                    // 删除无效缓存
                    cacheFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    private void saveLocal(String json ,String cache) {
        try {

            File cacheDir = FileUtils.getCacheDir();
            File cacheFile = new File(cacheDir, getKey() + "_" + cache);

            FileWriter fw = new FileWriter(cacheFile);
            BufferedWriter bw = new BufferedWriter(fw);

            // 1. 时间(EXP)
            // 2. json
            long exp = System.currentTimeMillis() + (60 * 1000 * CHECK_TIME);
            bw.write(exp + "");
            bw.newLine();
            bw.write(json);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
