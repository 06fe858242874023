/*
 * Supplies JSON converters for request and response bodies, both backed by GsonProvider.feedGson.
 * The response converter is returned for every type and never null, so once Retrofit reaches this
 * factory, no later factory is asked about response bodies.
 */
package app.network.convert

import app.json.GsonProvider
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class ConverterFactory : Converter.Factory() {

    companion object {}

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val gson = GsonProvider.feedGson
        return JsonResponseBodyConverter<Any?>(gson, type)
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody> {
        val gson = GsonProvider.feedGson
        @Suppress("UNCHECKED_CAST")
        val adapter = gson.getAdapter(TypeToken.get(type)) as TypeAdapter<Any>
        return JsonRequestBodyConverter(gson, adapter)
    }
}
