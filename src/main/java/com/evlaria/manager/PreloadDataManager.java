/*
 * Fetches startup JSON from an HTTP API before the JavaScript side asks for it, keeps each
 * response body in memory, and reports each one to JavaScript as a preloadCallback event. A single
 * instance is shared, and fetchPreloadData enqueues one request per endpoint, so the requests run
 * concurrently and may finish in any order. Hosts come from the comma-separated "host_list" value
 * in the "rn_shared_config" preferences, or from the built-in list if it is empty. Each request
 * tries the hosts in order and moves to the next one on a transport failure or a non-2xx status.
 * getPreloadedData returns a type's cached body, which stays null until that type's request has
 * succeeded.
 */
package com.evlaria.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evlaria.ReactContextHolder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PreloadDataManager {

    public enum DataType {
        BANNER,
        HOT_WORD,
        RECOMMEND,
        REMARKS,
        HOT
    }

    @Nullable
    private Context appContext;
    /**
     * The instance is created by the first getInstance call and reused after that.
     */
    private static PreloadDataManager instance;

    // 默认主机列表，按顺序尝试
    private final String[] hostList = {"http://203.0.113.10:41121", "https://video.host-a.example",
            "https://cdn.host-b.example"};
    private final String[] testHostList = {"http://203.0.113.20:31048"};

    // 预加载的数据缓存
    private String bannerData = null;
    /**
     * Each cache holds the raw body of the latest successful response for its type. The fields are
     * written from OkHttp callback threads.
     */
    private String hotWordData = null;
    private String recommendData = null;
    private String remarkData = null;
    private String hotVideoData = null;

    /**
     * With a null context, the preferences are never read and only the built-in hosts are used.
     */
    private PreloadDataManager(@Nullable Context context) {
        appContext = context;
    }

    public static synchronized PreloadDataManager getInstance(Context context) {
        // Only the first caller's context is kept. Context arguments passed to later calls are
        // ignored.
        if (instance == null) {
            instance = new PreloadDataManager(context);
        }
        return instance;
    }

    /**
     * 获取预加载的数据
     * @param dataType 数据类型
     * @return 预加载的数据，如果未加载完成则返回null
     */
    public String getPreloadedData(DataType dataType) {
        switch (dataType) {
            case BANNER:
                return bannerData;
            case HOT_WORD:
                return hotWordData;
            case RECOMMEND:
                return recommendData;
            case REMARKS:
                return remarkData;
            case HOT:
                return hotVideoData;
            default:
                return null;
        }
    }

    /**
     * 预加载所有数据
     */
    public void fetchPreloadData() {
        // Requests are enqueued one after another, so an exception while building one, such as a
        // malformed host taken from preferences, skips the requests listed after it.
        try {
            performNetworkRequest("/index.php/appapi/getbannerv2?pos=1-1", DataType.BANNER);
            performNetworkRequest("/index.php/appapi/getHotWordList", DataType.HOT_WORD);
            performNetworkRequest("/index.php/appapi/getrecommendv2?pos=1-1", DataType.RECOMMEND);
            performNetworkRequest("/index.php/appapi/gethot?type_id=0&date_type=1", DataType.HOT);
        } catch (Exception e) {
            Log.e("evlaria", "fetchPreloadData: ", e);
        }
    }

    /**
     * 执行网络请求的方法
     *
     * @param apiPath  API的路径，用于构建完整的请求URL
     * @param dataType 枚举值，表示请求的数据类型
     */
    private void performNetworkRequest(String apiPath, DataType dataType) throws Exception {
        // Each request gets its own client with a 5-second read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // 优先使用共享配置中的主机列表
        String[] hostArray = hostList;
        if(appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences("rn_shared_config", Context.MODE_PRIVATE);
            String hosts = prefs.getString("host_list", "");
            if (!hosts.isEmpty()) {
                // The split does not trim, so a value like "a, b" keeps the leading space in the
                // second host.
                hostArray = hosts.split(",");
            }
        }
        String[] finalHosts = hostArray;
        // The first host is tried first. The callback below advances through the rest of the
        // array.
        String baseUrl = finalHosts[0];
        String url = baseUrl + apiPath;
        Request request = new Request.Builder().url(url).build();
        // 使用client对象发起一个新的网络请求
        client.newCall(request).enqueue(new Callback() {
            // 当前请求的主机索引
            int index = 0;

            // The same callback object is re-enqueued as this, so index tracks the current host
            // across retries. With 3 hosts that all fail, index goes 1, 2, 3 and then stops,
            // leaving nothing cached and sending no event.
            @Override
            public void onFailure(Call call, IOException e) {
                // 当请求失败时，尝试使用下一个主机
                index++;
                if (index < finalHosts.length) {
                    String newBaseUrl = finalHosts[index];
                    String newUrl = newBaseUrl + apiPath;
                    Request newRequest = new Request.Builder().url(newUrl).build();
                    client.newCall(newRequest).enqueue(this);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A missing body is cached and emitted as an empty string rather than null.
                    String jsonStr = response.body() != null ? response.body().string() : "";
                    // 成功获取响应时，将数据存入缓存并发送事件到JS端
                    switch (dataType) {
                        case BANNER:
                            bannerData = jsonStr;
                            break;
                        case HOT_WORD:
                            hotWordData = jsonStr;
                            break;
                        case RECOMMEND:
                            recommendData = jsonStr;
                            break;
                        case REMARKS:
                            remarkData = jsonStr;
                            break;
                        case HOT:
                            hotVideoData = jsonStr;
                            break;
                    }
                    // The event is sent after the cache is updated, so a listener that reads the
                    // cache sees the new value.
                    sendEvent("preloadCallback", dataType.name(), jsonStr);
                } else {
                    // The failed response is closed before a retry so its connection is released.
                    response.close();
                    // 当响应不成功时，如果还有其他主机可用，尝试下一个
                    if (index + 1 < finalHosts.length) {
                        index++;
                        String newBaseUrl = finalHosts[index];
                        String newUrl = newBaseUrl + apiPath;
                        Request newRequest = new Request.Builder().url(newUrl).build();
                        client.newCall(newRequest).enqueue(this);
                    }
                }
            }
        });
    }

    private ReactApplicationContext getReactContext() {
        // The holder may return null before React starts. sendEvent then drops the event, but the
        // cached data stays.
        return ReactContextHolder.getReactContext();
    }

    /**
     * 发送事件的方法
     *
     * @param eventName 事件名称 preloadCallback
     * @param dataType  数据类型
     * @param jsonStr   JSON格式的字符串
     */
    private void sendEvent(String eventName, String dataType, String jsonStr) {
        // 获取反应上下文
        ReactApplicationContext reactContext = getReactContext();
        // 如果反应上下文、数据类型或JSON字符串为空，则直接返回
        if(reactContext == null || dataType == null || jsonStr == null) return;
        // 创建一个可写的映射表
        WritableMap event = Arguments.createMap();
        // 将数据类型和JSON字符串存入映射表
        event.putString("dataType", dataType);
        // Each event carries the enum name, such as "BANNER", under dataType and the raw body
        // under jsonStr.
        event.putString("jsonStr", jsonStr);
        // 使用反应上下文的JS模块发送事件
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, event);
    }

}
