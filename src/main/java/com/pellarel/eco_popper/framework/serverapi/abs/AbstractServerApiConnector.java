package com.pellarel.eco_popper.framework.serverapi.abs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Base of the server calls: runs them off the main thread and speaks HTTP with the backend, the
 * weather forecast API and, through getHTTPClientSingleton, the geocoding API. Each base URL can be
 * pointed elsewhere with a Java system property.
 */
public abstract class AbstractServerApiConnector {

    private static final String TAG = "ServerApi";

    public static final String BASE_URL = System.getProperty("popper.backend.url", "https://www.backend-service.example") + "/_ah/api/";
    public static final String FORECAST_URL = System.getProperty("popper.forecast.url", "https://api.darksky.net/forecast/");

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static HttpClient httpClient;

    private Context context;

    public AbstractServerApiConnector(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs the action off the main thread; onFail (may be null) runs when it can't, e.g. with no
     * network.
     */
    public void setServerAction(final ServerAction serverAction, final Action onFail) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Log.d(TAG, "no network");
            if (onFail != null)
                onFail.execute();
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                serverAction.run();
            }
        });
    }

    public RemoteResponseString performHTTPPost(String path, ParamBuilder params) {
        return performHTTPPost(path, params, null);
    }

    /**
     * Sends the params as form fields (a null value is left out), with the user's in_app_token when one is stored, and the
     * token, when given, as a bearer token.
     */
    public RemoteResponseString performHTTPPost(String path, ParamBuilder params, String token) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.getNames().size(); i++) {
            Object value = params.getParams().get(i).getValue();
            if (value != null) {
                form.add(params.getNames().get(i), String.valueOf(value));
            }
        }
        String userId = UserManager.getInstance().getUserId();
        if (userId != null && !userId.isEmpty() && !params.getNames().contains("in_app_token")) {
            form.add("in_app_token", userId);
        }
        Request.Builder request = new Request.Builder().url(BASE_URL + path).post(form.build());
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return perform(request.build());
    }

    public RemoteResponseString performHTTPDelete(String path) {
        String url = BASE_URL + path + "?in_app_token=" + UserManager.getInstance().getUserId();
        return perform(new Request.Builder().url(url).delete().build());
    }

    public RemoteResponseString performHTTPGetForecast(String lat, String lng) {
        String url = FORECAST_URL + UserManager.getInstance().getDarkSkyKey() + "/" + lat + "," + lng;
        return perform(new Request.Builder().url(url).get().build());
    }

    private RemoteResponseString perform(Request request) {
        Log.d(TAG, request.method() + " " + request.url());
        try (Response response = client.newCall(request).execute()) {
            return new RemoteResponseString(response.isSuccessful(), response.body().string());
        } catch (IOException e) {
            Log.d(TAG, "request failed", e);
            return new RemoteResponseString(false, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    public static synchronized HttpClient getHTTPClientSingleton() {
        if (httpClient == null) {
            httpClient = HttpClients.custom().setSSLSocketFactory(TLS).build();
        }
        return httpClient;
    }

    /**
     * HTTPS for the Apache client through the platform's own TLS, host name checked: the
     * platform's older org.apache.http.conn.ssl classes come first on Android (and under
     * Robolectric), and they break httpclient's own SSLConnectionSocketFactory.
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            if (local != null) {
                socket.bind(local);
            }
            socket.connect(remote, timeout);
            return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    };
}
