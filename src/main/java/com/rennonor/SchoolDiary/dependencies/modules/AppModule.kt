package com.rennonor.SchoolDiary.dependencies.modules

import com.rennonor.SchoolDiary.AppRennonor

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

/**
 * The only AppRennonor binding here is the instance given when the module is created.
 */
@Module
class AppModule(var appRennonor: AppRennonor) {

    @Provides
    @Singleton
    fun provideAppModule(): AppRennonor {
        return appRennonor
    }
}
