package com.sylazo.vpn.di

import android.content.Context
import android.content.SharedPreferences
import app.vpn.core.ApiRepository
import app.vpn.core.BaseUrlStore
import app.vpn.core.RemoteDataSource
import com.sylazo.vpn.util.NativeWrapper
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * One instance of each for the whole app: the base URL that BaseUrlStore writes must be the one
 * RemoteDataSource reads, and both read the same default preferences.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @Provides
    @Singleton
    fun provideNativeWrapper(): NativeWrapper = NativeWrapper()

    @Provides
    @Singleton
    fun provideRemoteDataSource(
        @ApplicationContext context: Context,
        preferences: SharedPreferences,
        nativeWrapper: NativeWrapper
    ): RemoteDataSource = RemoteDataSource(context, preferences, nativeWrapper)

    @Provides
    @Singleton
    fun provideApiRepository(remoteDataSource: RemoteDataSource): ApiRepository =
        ApiRepository(remoteDataSource)

    @Provides
    @Singleton
    fun provideBaseUrlStore(preferences: SharedPreferences, nativeWrapper: NativeWrapper): BaseUrlStore =
        BaseUrlStore(preferences, nativeWrapper)
}
