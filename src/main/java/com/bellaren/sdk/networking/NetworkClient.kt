package com.bellaren.sdk.networking

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * A singleton class for managing a single instance of OkHttpClient.
 */
open class NetworkClient {

    /**
     * Nested singleton object that holds the instance of OkHttpClient.
     */
    companion object {
        /**
         * The singleton instance of OkHttpClient.
         */
        private var instance: OkHttpClient? = null

        /**
         * Returns the singleton instance of OkHttpClient.
         * Initializes the instance if it's not already initialized.
         * Synchronized to ensure thread safety.
         *
         * @return The singleton instance of OkHttpClient.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): OkHttpClient {
            // Built lazily on the first call. @Synchronized ensures concurrent first callers share
            // one client rather than each building its own.
            if (instance == null) {
                instance = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build()
            }

            return instance!!
        }
    }
}
