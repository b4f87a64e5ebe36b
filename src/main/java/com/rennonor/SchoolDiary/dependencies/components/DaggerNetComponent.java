/*
 * Supplies NetComponent's one Retrofit. It is built eagerly in the constructor from NetModule's
 * Gson and an OkHttp client made with AppModule's app value. Every getRetrofit call then returns
 * that same object.
 */
package com.rennonor.SchoolDiary.dependencies.components;

import com.rennonor.SchoolDiary.dependencies.modules.AppModule;
import com.rennonor.SchoolDiary.dependencies.modules.NetModule;

import retrofit2.Retrofit;

/**
 * Written by hand in place of the class Dagger's annotation processor generates (the build runs no
 * annotation processing); it calls the modules as the generated code would.
 */
public final class DaggerNetComponent implements NetComponent {
    private final Retrofit retrofit;

    private DaggerNetComponent(Builder builder) {
        // Both modules must be set before build(), or the call on the missing one throws
        // NullPointerException here.
        retrofit = builder.netModule.provideRetrofit(builder.netModule.provideGson(),
                builder.netModule.provideOkHttpClient(builder.appModule.provideAppModule()));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Retrofit getRetrofit() {
        return retrofit;
    }

    public static final class Builder {
        private AppModule appModule;
        private NetModule netModule;

        public Builder appModule(AppModule appModule) {
            this.appModule = appModule;
            return this;
        }

        public Builder netModule(NetModule netModule) {
            this.netModule = netModule;
            return this;
        }

        public NetComponent build() {
            return new DaggerNetComponent(this);
        }
    }
}
