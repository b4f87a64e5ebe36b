/*
 * Declares the Dagger component, scoped @Singleton over AppModule and NetModule, whose single
 * member gives out the shared Retrofit.
 */
package com.rennonor.SchoolDiary.dependencies.components;

import com.rennonor.SchoolDiary.dependencies.modules.AppModule;
import com.rennonor.SchoolDiary.dependencies.modules.NetModule;

import javax.inject.Singleton;

import dagger.Component;
import retrofit2.Retrofit;

@Singleton
@Component(modules = {AppModule.class, NetModule.class})
public interface NetComponent {
    Retrofit getRetrofit();
}
