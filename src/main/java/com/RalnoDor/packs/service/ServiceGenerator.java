package com.RalnoDor.packs.service;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds services whose answers are read as JSON.
 */
public class ServiceGenerator {

    static final String BASE_URL = "https://packserver.example/";

    /**
     * When the system property "packs.server" holds an address, such as http://127.0.0.1:8090,
     * every request goes to it instead, with its path unchanged.
     */
    static OkHttpClient client() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String server = System.getProperty("packs.server");
        if (server != null) {
            HttpUrl target = HttpUrl.get(server);
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder()
                            .scheme(target.scheme()).host(target.host()).port(target.port()).build())
                    .build()));
        }
        return builder.build();
    }

    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(serviceClass);
    }
}
