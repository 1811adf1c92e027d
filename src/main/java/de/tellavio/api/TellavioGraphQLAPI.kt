/*
 * Runs Apollo GraphQL queries and mutations on the IO dispatcher and delivers each outcome on the
 * main thread. setup must run first to build apolloClient. Each execute call stores its JWT in a
 * shared field that the OkHttp interceptor reads as each request is built. It then launches a
 * coroutine that awaits the call and switches to Main to invoke the callback.
 */
package de.tellavio.api

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.coroutines.await
import com.apollographql.apollo.exception.ApolloException

import de.lorvenix.gba.GbaApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

object TellavioGraphQLAPI {

    /**
     * Uninitialised until setup runs, so any execute call before that throws.
     */
    lateinit var apolloClient: ApolloClient

    /**
     * Holds whichever token the latest execute call stored; the interceptor reads it at send time.
     */
    private var jwt: String? = null

    fun setup(application: GbaApplication) {

        // Attaches the most recently supplied JWT to every request
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer $jwt")
                        .build()
                )
            }

        this.apolloClient = ApolloClient.builder()
            .serverUrl(application.graphQLEndpointURL)
            .okHttpClient(okHttpClient.build())
            .build()
    }

    private val processContext = Dispatchers.IO
    private val resultContext = Dispatchers.Main


    fun <D : Operation.Data, T, V : Operation.Variables> executeQuery(
        jwt: String,
        query: Query<D, T, V>,
        callback: ApolloCall.Callback<T>
    ) {
        // Set before launching so the interceptor sees this token when the request is built on the
        // IO thread.
        this.jwt = jwt

        var response: Response<T>? = null
        CoroutineScope(processContext).launch {
            try {
                response = apolloClient.query(query).await()
            } catch (e: ApolloException) {

                withContext(resultContext) { callback.onFailure(e) }
                // Returning here keeps onResponse from also running after a failure.
                return@launch
            }
            withContext(resultContext) {
                // Reached only after await returned, so response has been assigned.
                callback.onResponse(response!!)
            }
        }
    }

    fun <D : Operation.Data, T, V : Operation.Variables> executeMutation(
        jwt: String,
        mutation: Mutation<D, T, V>,
        callback: ApolloCall.Callback<T>
    ) {
        // Same flow as executeQuery, but the operation goes through apolloClient.mutate.
        this.jwt = jwt
        var response: Response<T>? = null
        CoroutineScope(processContext).launch {
            try {
                response = apolloClient.mutate(mutation).await()
            } catch (e: ApolloException) {

                withContext(resultContext) { callback.onFailure(e) }
                return@launch
            }
            withContext(resultContext) {
                callback.onResponse(response!!)
            }
        }

    }

}
