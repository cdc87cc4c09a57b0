package com.RalnoDor.packs.service;

import retrofit2.Retrofit;

/**
 * Builds services whose answers are read as raw bodies, such as downloaded files.
 */
public class SimpleServiceGenerator {

    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(ServiceGenerator.BASE_URL)
                .client(ServiceGenerator.client())
                .build()
                .create(serviceClass);
    }
}
