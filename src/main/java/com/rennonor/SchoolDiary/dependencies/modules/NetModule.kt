/*
 * Builds the app's networking stack as a Dagger module: a singleton Gson that reads Date fields
 * with a custom parser, a singleton OkHttpClient, and a singleton Retrofit that combines both with
 * the base URL passed to the constructor. Each outgoing request passes first through the header
 * interceptor and then through the URL-rewriting interceptor before it goes out. Response bodies
 * come back through the same Gson, so every Date field in a Retrofit model goes through
 * DateDeserializer.
 */
package com.rennonor.SchoolDiary.dependencies.modules

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.authorization
import com.rennonor.SchoolDiary.network.NetworkUtils
import dagger.Module
import dagger.Provides
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class NetModule(val baseUrl: String) {

    @Provides
    @Singleton
    fun provideGson(): Gson {
        return GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .create()
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(app: AppRennonor): OkHttpClient {
        // The stored authorization value is read again on every request, so a changed token takes
        // effect without rebuilding this singleton client.
        val interceptor = Interceptor { chain ->
            val request = chain.request().newBuilder().addHeader("Content-Type", "application/json").run {
                val authorization = app.applicationContext.authorization
                // When the stored value is empty, the request is sent without an Authorization
                // header at all.
                if (authorization.isNotEmpty()) {
                    return@run this.addHeader("Authorization", authorization)
                }
                return@run this
            }.addHeader("api-version", "20").build()
            chain.proceed(request)
        }
        val okHttpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().url(NetworkUtils.toServerUrl(chain.request().url().toString())).build()) }
        with(okHttpClientBuilder) {
            //set timeout values
            connectTimeout(120, TimeUnit.SECONDS)
            readTimeout(5, TimeUnit.MINUTES)
            writeTimeout(5, TimeUnit.MINUTES)
        }
        return okHttpClientBuilder.build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
        // Retrofit requires the base URL to end in a slash, otherwise build() throws
        // IllegalArgumentException.
        return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .build()
    }

    /**
     * Turns a JSON string into a Date by trying each pattern in DATE_FORMATS in turn and returning
     * the first successful parse.
     */
    private class DateDeserializer : JsonDeserializer<Date> {
        /**
         * The order matters. A value with fractional seconds matches the first pattern. A value
         * without them fails the first pattern where it expects the dot, and then matches the
         * second.
         */
        val DATE_FORMATS = arrayOf("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'", "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'")

        @Throws(JsonParseException::class)
        override fun deserialize(jsonElement: JsonElement, typeOF: Type?, context: JsonDeserializationContext?): Date {
            for (format in DATE_FORMATS) {
                try {
                    // A new SimpleDateFormat is built for each attempt because instances are not
                    // thread-safe and this deserializer lives in a singleton Gson. The quoted 'Z'
                    // is a literal, so the time zone is set to UTC explicitly.
                    return SimpleDateFormat(format).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(jsonElement.asString)
                } catch (e: ParseException) {
                    // try the next supported format
                }
            }
            // When no pattern matches, Gson passes this exception on to whoever is deserializing,
            // such as a Retrofit call.
            throw JsonParseException("Unparseable date: \"" + jsonElement.asString
                    + "\". Supported formats: " + Arrays.toString(DATE_FORMATS))
        }
    }
}
