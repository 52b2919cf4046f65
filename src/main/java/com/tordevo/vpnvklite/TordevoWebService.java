/*
 * Declares the app's HTTP API as a Retrofit interface, with the OkHttp client, Gson, Retrofit and
 * the ready-made service proxy held as interface constants, so every caller shares one instance
 * built when the interface is first loaded. Each endpoint returns an RxJava Observable. The VK
 * methods use absolute urls that override the base url. Every request passes through
 * MyInterceptor, which adds the access token and API version to vk.com urls, logs each request and
 * response with credentials stripped, and retries a failed api.vk.com or pp.userapi.com request
 * once on a mirror host over http.
 */
package com.tordevo.vpnvklite;

import android.text.TextUtils;

import com.tordevo.vpnvklite.model.BlockedUser;
import com.tordevo.vpnvklite.model.Chat;
import com.tordevo.vpnvklite.model.CheckTokenResponse;
import com.tordevo.vpnvklite.model.Doc;
import com.tordevo.vpnvklite.model.MessagesResponse;
import com.tordevo.vpnvklite.model.OuterLinkResponse;
import com.tordevo.vpnvklite.model.OwnAdResponseBody;
import com.tordevo.vpnvklite.model.Profile;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.model.QuestionsResponse;
import com.tordevo.vpnvklite.model.ResponseArrayWrapper;
import com.tordevo.vpnvklite.model.ResponseWrapper;
import com.tordevo.vpnvklite.model.VipUser;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TordevoWebService {

    String TORDEVO_URL = "https://service.example/";

    /**
     * ProxySelector.getDefault is the static JVM method, so the client keeps whatever default is
     * installed when this interface first loads. VpnApp.onCreate installs a MyProxySelector, so
     * nothing may touch this interface before that point.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .proxySelector(VpnApp.MyProxySelector.getDefault())
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(new MyInterceptor())
            .build();

    Gson gson = new GsonBuilder().create();

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(TORDEVO_URL)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();


    TordevoWebService service = retrofit.create(TordevoWebService.class);

    @GET
    Observable<ResponseBody> loadUrl(@Url String url);

    @GET("stats/select_server.php")
    Observable<ProxyResponse> getProxy();

    @GET("https://api.vk.com/method/messages.getChat")
    Observable<ResponseWrapper<Chat>> loadChatDetails(@Query("chat_id") String chatId);

    @GET("https://api.vk.com/method/docs.getById")
    Observable<ResponseArrayWrapper<Doc>> getDoc(@Query("docs") String docString);

    @GET("https://api.vk.com/method/utils.checkLink")
    Observable<ResponseWrapper<OuterLinkResponse>> getOuterLink(@Query("url") String url);

    @GET("https://api.vk.com/method/messages.getById")
    Observable<ResponseWrapper<MessagesResponse>> getMessage(@Query("message_ids") String id);

    /**
     * The fixed fields parameter stays in the url, and user_ids is appended after it.
     */
    @GET("https://api.vk.com/method/users.get?fields=photo_100,online")
    Observable<ResponseArrayWrapper<Profile>> loadUserProfile(@Query("user_ids") long id);

    /**
     * The settings JSON is a fixed part of the url; token and device_id are appended as encoded
     * query parameters.
     */
    @GET("https://api.vk.com/method/account.registerDevice?" +
            "settings={\"msg\":\"on\",\"chat\":\"on\",\"friend\":\"on\",\"reply\":\"on\",\"wall_post\":\"on\",\"comment\":\"fr_of_fr\"}")
    Observable<ResponseBody> registerPushForDevice(@Query("token") String fcmToken, @Query("device_id") String id);

    /**
     * Because this query already carries access_token, the interceptor does not add the stored
     * token, so the caller's token wins.
     */
    @GET("https://api.vk.com/method/account.unregisterDevice")
    Observable<ResponseBody> unregisterPushForDevice(@Query("device_id") String id, @Query("access_token") String token);

    /**
     * This overload has no token parameter and relies on the interceptor to add the stored one.
     */
    @GET("https://api.vk.com/method/account.unregisterDevice")
    Observable<ResponseBody> unregisterPushForDevice(@Query("device_id") String id);

    @GET("https://api.vk.com/method/messages.send")
    Observable<ResponseWrapper<Integer>> sendMessage(@Query("peer_id") String peerId, @Query("message") String messageText,
                                                     @Query("random_id") String random, @Query("attachment") String attachment);

    /**
     * These urls on the app's own host do not contain vk.com, so the interceptor passes them
     * through unchanged apart from logging.
     */
    @GET("http://service.example/vpn_browser/questions.php")
    Observable<QuestionsResponse> getQuestions();

    @GET("http://service.example/vpn_browser/ad.php")
    Observable<OwnAdResponseBody> getOwnAd();

    @GET("http://service.example/vpn_browser/ad_click.php")
    Observable<ResponseBody> triggerAdClick();

    @GET("http://service.example/vpn_browser/banned.php")
    Observable<BlockedUser> checkUserBlocked(@Query("id") long id);

    @GET("http://service.example/vpn_browser/vip.php")
    Observable<VipUser> checkUserVip(@Query("id") long id);

    @GET("https://api.vk.com/method/secure.checkToken?client_secret=YOUR_CLIENT_SECRET")
    Observable<ResponseWrapper<CheckTokenResponse>> checkToken(@Query("token") String token);

    @GET("https://api.vk.com/method/stats.trackVisitor")
    Observable<ResponseBody> trackVisitor();

    class MyInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // This is a substring test on the whole url, so any url with vk.com anywhere in it,
            // even in its query, gets the extra parameters.
            if (request.url().toString().contains("vk.com")) {
                HttpUrl.Builder builder = request.url().newBuilder();
                try {
                    // && binds tighter than ||. A request with no query always gets access_token,
                    // even when the stored token is empty. A request with a query gets it only
                    // when the query lacks access_token and a token is stored. For example,
                    // trackVisitor gets it unconditionally, while users.get gets it only once the
                    // user has a token.
                    if (TextUtils.isEmpty(request.url().query()) ||
                            !request.url().encodedQuery().contains("access_token") &&
                                    !TextUtils.isEmpty(AuthInfo.getInstance().getToken()))
                        builder.addQueryParameter("access_token", AuthInfo.getInstance().getToken());
                } catch (Exception e) {
                    // If reading the token fails, the error is logged and the request continues
                    // without a token.
                    e.printStackTrace();
                }
                // The API version is added to every vk.com request, whether or not a token was
                // added.
                builder.addQueryParameter("v", "5.62");
                HttpUrl url = builder.build();
                request = request.newBuilder().url(url).build();
            }


            // The start time is taken before the first attempt, so a mirror retry is included in
            // the logged duration.
            long t1 = System.nanoTime();
            System.out.println(String.format("Sending request %s on %n%s",
                    loggableUrl(request.url()), request.headers()));
            Response response = null;

            try {
                // A ConnectException from either of the two mirrored hosts leaves response null,
                // which the retry below treats as a failure. Any other IOException propagates.
                response = chain.proceed(request);
            } catch (ConnectException e) {
                // Only the VK hosts below have a mirror to retry on; other hosts get the error.
                if (!request.url().host().equals("pp.userapi.com") && !request.url().host().equals("api.vk.com")) throw e;
            }

            // Retry failed VK requests through the mirror hosts over plain http
            if ((request.url().host().equals("pp.userapi.com") || request.url().host().equals("api.vk.com")) && (response == null || !response.isSuccessful())) {
                String newHost;
                if (request.url().host().equals("api.vk.com"))
                    newHost = "api.mirror.example";
                else
                    newHost = "cs.mirror.example";
                String path = request.url().host().equals("api.vk.com") ? request.url().encodedPath() : "/pp" + request.url().encodedPath();
                // The query is copied verbatim, so the token and version added above travel to the
                // mirror as well.
                HttpUrl url = request.url().newBuilder()
                        .scheme("http")
                        .encodedQuery(request.url().encodedQuery())
                        .encodedPath(path)
                        .host(newHost)
                        .build();
                request = request.newBuilder().url(url).build();
                System.out.println(String.format("Sending request %s on %n%s",
                        loggableUrl(request.url()), request.headers()));
                // The failed response must be closed to release its connection before the retry.
                // Only one retry is made: its result is returned whether or not it succeeds, and
                // its exceptions propagate.
                if (response != null) response.close();
                response = chain.proceed(request);
            }

            long t2 = System.nanoTime();
            // response.request() is the request of the final attempt, so the log shows the mirror
            // url after a retry.
            System.out.println(String.format("Received response for %s in %.1fms%n%s",
                    loggableUrl(response.request().url()), (t2 - t1) / 1e6d, response.headers()));
            return response;
        }

        // Strips credentials from the query before the url is written to the log
        private static HttpUrl loggableUrl(HttpUrl url) {
            return url.newBuilder()
                    .removeAllQueryParameters("access_token")
                    .removeAllQueryParameters("token")
                    .removeAllQueryParameters("client_secret")
                    .build();
        }
    }

}
