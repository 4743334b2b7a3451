/*
 * Runs one HTTP request on a background thread and hands the parsed JSON result back through a
 * Handler to the thread that built the object. run calls sendRequest, which opens a connection
 * (through an HTTP proxy when the network type reports 3), posts the JSON body wrapped under a
 * "content" key or issues a GET, and retries once after a second on a 408 response. The body is
 * decoded as UTF-8 and dropped if it contains "cache-control". requestFinish or requestError then
 * posts exactly one message per run, and handleMessage maps its what code onto the
 * HttpRequestCallback.
 */
package com.dalvera.jsfy.mobilehospital.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import com.dalvera.jsfy.mobilehospital.base.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestThread extends Thread implements Handler.Callback {
    /**
     * Timeouts in milliseconds, read when sendRequest configures each connection, so a change
     * affects only requests configured afterwards.
     */
    public static int READ_TIMEOUT = 30000;
    public static int CONNECTION_TIMEOUT = 30000;

    private static String TAG = "HttpThread";
    private static int MAX_LENGTH = 1024 * 40;

    /**
     * Set by cancelHttpThread; run checks it only once, before sending, so a cancel after that
     * point still ends in a callback.
     */
    private boolean boolCanceled = false;
    /**
     * Allows exactly one retry on HTTP 408; it is cleared before the recursive sendRequest, so the
     * retry cannot retry again.
     */
    private boolean boolCanRetry = true;

    // 网址
    private String httpURL = "";
    // 请求参数
    private JSONObject postData = null;
    private HttpRequestCallback httpCallback = null;
    private Context mContext = null;
    private Handler msgHandler = null;

    public HttpRequestThread(String httpurl, HttpRequestCallback callback, JSONObject post, Context context) {
        httpURL = httpurl;
        postData = post;
        httpCallback = callback;
        mContext = context;
        // Handler(this) binds to the Looper of the constructing thread, so the constructor must
        // run on a thread with a Looper, and handleMessage, hence the callback, runs there rather
        // than on this worker thread.
        msgHandler = new Handler(this);
        Log.i(TAG, "url = " + httpurl + ", post data = " + post);
    }

    public void run() {
        byte[] rspRaw = null;
        if (!boolCanceled) {
            long beginTime = System.currentTimeMillis();
            rspRaw = sendRequest();
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "cost ->" + (endTime - beginTime));
            String rsp_str = null;
            if (rspRaw != null) {
                try {
                    rsp_str = new String(rspRaw, 0, rspRaw.length, "utf-8");
                    // A body rejected by checkResponse becomes null and takes the error path
                    // below; if decoding throws instead, rspRaw keeps the raw bytes and still
                    // counts as success.
                    if (checkResponse(rsp_str)) {
                        rspRaw = rsp_str.getBytes("utf-8");
                    } else {
                        rspRaw = null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "run e:" + e.toString());
                }
            }
        }
        if (rspRaw != null) {
            requestFinish(ResultCode.NETWORK_SUCCESS, rspRaw);
        } else {
            // NETWORK_ERROR has no case of its own and reaches callbackFailed through the default
            // branch.
            requestError(ResultCode.NETWORK_ERROR, "");
        }
    }

    private byte[] sendRequest() {
        InputStream istream = null;
        // 返回的JSON数据
        String resultData = null;
        InputStreamReader reader = null;
        HttpURLConnection httpConn = openConnection(httpURL);
        if (httpConn == null) {
            return null;
        }
        // 设置连接超时
        httpConn.setConnectTimeout(CONNECTION_TIMEOUT);
        httpConn.setReadTimeout(READ_TIMEOUT);
        byte[] bytesData = null;
        try {
            OutputStream writer = null;
            if (postData != null) {
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/json");
                httpConn.setRequestProperty("accept-charset", "UTF-8");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setUseCaches(false);
                httpConn.connect();

                writer = httpConn.getOutputStream();
                // 发送请求参数 应该是JSON数据
                JSONObject reqParams = new JSONObject();
                // The server receives the caller's object nested as {"content": ...}, not the
                // object itself.
                reqParams.put("content", postData);
                String encodeParams = reqParams.toString();
                writer.write(encodeParams.getBytes());
                writer.flush();
                writer.close();

            } else {
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("Charset", "UTF-8");
                httpConn.connect();
            }

            int responseCode = httpConn.getResponseCode();
            Log.i(TAG, "http response code is " + responseCode);
            // A 408 triggers one retry after a one-second pause; the finally block below still
            // disconnects this connection after the nested call has opened and closed its own.
            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT && boolCanRetry) {
                boolCanRetry = false;
                try {
                    sleep(1000);
                } catch (Exception e) {
                }
                Log.i(TAG, "reCall sendRequest()");
                bytesData = sendRequest();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // Any status other than 200 or a first 408 leaves bytesData null, which run
                // reports as NETWORK_ERROR.
                istream = httpConn.getInputStream();
                resultData = new String();
                reader = new InputStreamReader(istream, "UTF-8");
                BufferedReader bufferReader = new BufferedReader(reader);
                String inputLine = "";
                // readLine strips line terminators, so a multi-line body is joined without
                // newlines, which removes only whitespace between JSON tokens.
                while ((inputLine = bufferReader.readLine()) != null) {
                    resultData += inputLine;
                }

                // An empty body also leaves bytesData null and so leads to the error path.
                if (!TextUtils.isEmpty(resultData)) {
                    bytesData = resultData.getBytes();
                }
            }

        } catch (Exception e) {
            // Any failure, such as a timeout or a JSON put error, is logged, and the method
            // returns whatever bytesData held, normally null.
            Log.e(TAG, e.toString());
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close inputstream " + e.toString());
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "close InputStreamReader " + e.toString());
                }
            }

            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return bytesData;
    }

    /**
     * Returns null when the string is not a valid URL or the connection cannot be opened.
     */
    public HttpURLConnection openConnection(String strURL) {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(strURL);
            connection = openConnection(url);
        } catch (Exception e) {
            return connection;
        }
        return connection;
    }

    public HttpURLConnection openConnection(URL url) {
        HttpURLConnection connection = null;
        NetworkControl.NetType netType = NetworkControl.getNetworkType(mContext);
        // Type 3 selects an HTTP proxy built from the host and port that NetworkControl reports;
        // an IOException in either branch yields null.
        if (netType != null && netType.getType() == 3) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(netType.getProxy(),
                    netType.getPort()));
            try {
                connection = (HttpURLConnection) url.openConnection(proxy);
            } catch (IOException e) {
            }
        } else {
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
            }
        }

        return connection;
    }

    private boolean checkResponse(String src) {
        boolean res = true;
        // The match is case-insensitive over the whole body, so any response text containing that
        // header name, even inside JSON data, is rejected.
        if (src.toLowerCase(Locale.ENGLISH).indexOf("cache-control") != -1) {
            res = false;
            Log.i(TAG, "the http response is wap report!");
        }
        return res;
    }

    // 取消正在进行的Http线程
    public void cancelHttpThread() {
        boolCanceled = true;
        // interrupt cuts short a pending one-second sleep before the retry; the retry then
        // proceeds at once. The flag is what keeps run from sending when cancel comes before the
        // send.
        interrupt();
    }

    void requestFinish(int messageId, byte[] data) {
        // byte[]解析成json
        String jsonString = new String(data);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            System.out.println("Something wrong...");
            // Unparseable text changes what to -1, which handleMessage sends to callbackFailed
            // through its default branch, with a null obj.
            messageId = -1;
        }
        // obtainMessage sets obj to this thread, but the next line replaces it with the parsed
        // JSON.
        Message msg = msgHandler.obtainMessage(messageId, this);
        msg.obj = jsonObj;
        msgHandler.sendMessage(msg);
    }

    void requestError(int messageId, String e) {
        Message msg = msgHandler.obtainMessage(messageId, this);
        // callbackFailed takes no argument, so the string placed in obj is never passed on.
        msg.obj = e;
        msgHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every what value except NETWORK_SUCCESS ends in callbackFailed.
        switch (msg.what) {
            case ResultCode.NETWORK_SUCCESS:
                httpCallback.callbackSucceed((JSONObject) msg.obj);
                break;
            case ResultCode.NETWORK_CONNECT_FAILED:
                httpCallback.callbackFailed();
                break;
            default:
                httpCallback.callbackFailed();
                break;
        }
        // Returning true marks the message as handled, so the Handler's own handleMessage is not
        // called.
        return true;
    }

    //接口
    public interface HttpRequestCallback {
        //成功
        void callbackSucceed(JSONObject json);
        //失败
        void callbackFailed();
    }
}
