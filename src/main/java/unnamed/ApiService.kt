package unnamed

import com.alsanex.mtvpn.models.MTRequestBody
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The app's HTTP calls. Every URL is absolute (the gateway list, a gateway's api and config
 * addresses), and each call runs on the caller's thread and returns the raw body text. A failed
 * call throws its I/O failure itself (declared, so the proxy does not wrap it).
 */
interface ApiService {
    @GET
    @Throws(IOException::class)
    fun fetchUrl(@Url url: String): Response<String>

    @POST
    @Throws(IOException::class)
    fun send(@Url url: String, @Body mtRequestBody: MTRequestBody): Response<String>

    @POST
    @Throws(IOException::class)
    fun post(@Url url: String, @Body data: Any): Response<String>

    companion object {
        fun create(client: OkHttpClient): ApiService = Retrofit.Builder()
            .baseUrl("https://config.example/")
            .client(client)
            .addCallAdapterFactory(BlockingCallAdapterFactory)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(ApiService::class.java)
    }
}

/** Runs the call at once and hands back its Response. */
private object BlockingCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? =
        if (getRawType(returnType) != Response::class.java) null
        else object : CallAdapter<Any, Response<Any>> {
            override fun responseType(): Type = getParameterUpperBound(0, returnType as ParameterizedType)
            override fun adapt(call: Call<Any>): Response<Any> = call.execute()
        }
}
