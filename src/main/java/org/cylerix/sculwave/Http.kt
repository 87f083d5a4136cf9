/*
 * One shared HTTP/1.1 client whose connection attempts time out after 20 seconds.
 */
package org.cylerix.sculwave

import java.net.http.HttpClient
import java.time.Duration

object Http {
    val client: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(20))
        .build()
}
