/*
 * Sends one HTTP request through HttpURLConnection and turns the reply into an HttpResponse,
 * mapping each failure to a NetworkException subtype. connect opens the connection, replaces its
 * TLS setup when the config flag is on, then runs setRequest, send and createResponse in that
 * order. That order matters: the method, timeouts and headers must be set before connect(), and
 * the body must be written before the response code is read. The config is loaded once, when the
 * object is first used, and all calls share it.
 */
package com.galratix.android.lib.auth.api

import android.os.Build
import com.galratix.android.lib.auth.api.constant.HttpHeader
import com.galratix.android.lib.auth.api.constant.HttpStatus
import com.galratix.android.lib.auth.service.ConfigService
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * HTTP通信を行うクラス.
 */
object HttpConnection {
    // SDKの動作を制御する設定
    private val config = ConfigService.getConfig()

    /**
     * HTTPリクエストを行う.
     *
     * @throws NetworkException リクエストに失敗した場合
     * @param request HTTPリクエスト
     * @return HTTPレスポンス
     */
    @Throws(NetworkException::class)
    fun connect(request: HttpRequest): HttpResponse {
        // HttpURLConnectionの確立
        val connection =
            try {
                // The cast assumes the URL yields an HttpURLConnection. An IOException while
                // opening is reported as an illegal url parameter.
                request.url.openConnection() as HttpURLConnection
            } catch (ex: IOException) {
                throw NetworkException.IllegalParameterException("url", request.url, ex)
            }

        try {
            // SSL設定
            if (config.isIgnoreSSL && connection is HttpsURLConnection) {
                setSslIgnore(connection)
            }
            // リクエストの事前設定
            setRequest(connection, request)
            // リクエストの送信
            send(connection, request)
            // レスポンスの生成
            return createResponse(connection, request)

        } finally {
            // Runs on success and on every exception thrown after opening. Disconnecting here is
            // possible because createResponse has already copied the whole body into a string.
            connection.disconnect()
        }
    }

    @Throws(NetworkException::class)
    private fun setSslIgnore(connection: HttpsURLConnection) {
        try {
            // ホスト名検証はプラットフォーム標準に従う
            connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            // Initialising with null key and trust managers makes the context use the platform
            // defaults. Its socket factory then replaces the connection's own.
            val sslContext = SSLContext.getInstance(PROTOCOL_TLS).apply {
                // 証明書検証はプラットフォーム標準のトラストマネージャーで行う
                init(null, null, SecureRandom())
            }
            connection.sslSocketFactory = sslContext.socketFactory
        } catch (ex: NoSuchAlgorithmException) {
            // Both checked exceptions, from getInstance and from init, are wrapped as
            // UnknownException.
            throw NetworkException.UnknownException(ex)
        } catch (ex: KeyManagementException) {
            throw NetworkException.UnknownException(ex)
        }
    }

    private fun setRequest(connection: HttpURLConnection, request: HttpRequest) {
        // リクエストメソッドの設定
        try {
            // The enum name is upper-cased, e.g. get becomes GET. A method name HttpURLConnection
            // does not accept makes the setter throw ProtocolException.
            connection.requestMethod = request.method.name.toUpperCase()
        } catch (ex: ProtocolException) {
            throw NetworkException.IllegalParameterException("method", request.method.name, ex)
        }
        // 基本設定
        connection.connectTimeout = config.connectionTimeoutMills
        connection.readTimeout = config.readTimeoutMills
        // Caching is off, so each call goes to the server.
        connection.useCaches = false

        // ヘッダー設定
        if (request.header.isNotEmpty()) {
            request.header.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
        }

        // API 14〜18 では接続を使い回さない
        if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19) {
            // This is set after the caller's headers, so on these API levels it overrides any
            // Connection header the request supplied.
            connection.setRequestProperty(HttpHeader.Connection.code, CONNECTION_CLOSE)
        }
        // send and createResponse check the same method flags before writing a body or reading
        // one.
        connection.doOutput = request.method.doOutput
        connection.doInput = request.method.doInput
    }

    private fun send(connection: HttpURLConnection, request: HttpRequest) {
        // HTTP接続開始
        try {
            // SocketTimeoutException is a subclass of IOException, so its catch must come first.
            // Otherwise a timeout would be reported as a generic connect failure.
            connection.connect()
        } catch (ex: SocketTimeoutException) {
            throw NetworkException.ConnectionTimeoutException(ex)
        } catch (ex: IOException) {
            throw NetworkException.FailedConnectException(ex)
        }

        // The body is encoded even when it will not be sent. An empty string gives zero bytes, so
        // nothing is written.
        val bodyBuf = request.body.toByteArray(Charsets.UTF_8)
        // BODY設定
        if (request.method.doOutput && bodyBuf.isNotEmpty()) {
            try {
                // use closes the output stream after writing, including when the write fails.
                connection.outputStream.use {
                    it.write(bodyBuf)
                    it.flush()
                }
            } catch (ex: IOException) {
                throw NetworkException.FailedSendException(ex)
            }
        }
    }

    /**
     * レスポンス生成.
     * @param connection HTTPコネクション
     * @param request HTTPリクエスト
     * @return HTTPレスポンス
     */
    private fun createResponse(connection: HttpURLConnection, request: HttpRequest): HttpResponse {
        // Stays null when the method reads no input, when the status matches none of the three
        // HttpStatus checks, or when the body is empty.
        var bodyBuf: ByteArray? = null
        try {
            // レスポンスステータス処理
            val statusCode = connection.responseCode

            // BODYの取得
            if (request.method.doInput) {
                // All three status classes use the same fallback: if inputStream throws
                // FileNotFoundException, the error stream is read instead, and it may itself be
                // null.
                var stream: InputStream? = null
                // 取得できない場合はエラーストリームから読む
                if (HttpStatus.isSuccess(statusCode)) {
                    stream = try {
                        connection.inputStream
                    } catch (ex: FileNotFoundException) {
                        connection.errorStream
                    }
                } else if (HttpStatus.isServerError(statusCode)) {
                    stream = try {
                        connection.inputStream
                    } catch (ex: FileNotFoundException) {
                        connection.errorStream
                    }
                } else if (HttpStatus.isClientError(statusCode)) {
                    stream = try {
                        connection.inputStream
                    } catch (ex: FileNotFoundException) {
                        connection.errorStream
                    }
                }

                if (stream != null) {
                    bodyBuf = stream.use {
                        val contentLength = connection.contentLength
                        // The initial capacity is the declared Content-Length, or 1024 bytes when
                        // that is unknown (-1). The buffer grows as needed either way.
                        var bos = ByteArrayOutputStream(
                            if (contentLength == -1) {
                                0x400
                            } else {
                                contentLength
                            }
                        )
                        // Reads in chunks of at most 256 bytes. For example, a 600-byte body needs
                        // at least three reads, such as 256, 256 and 88, before -1 ends the loop.
                        val buf = ByteArray(0x100)
                        var readBytes = 0
                        while (true) {
                            readBytes = it.read(buf)
                            if (readBytes == -1) {
                                break
                            }

                            bos.write(buf, 0, readBytes)
                        }
                        // An empty body yields null rather than an empty array, so the response
                        // body is null too.
                        return@use if (bos.size() > 0) {
                            bos.toByteArray()
                        } else {
                            null
                        }
                    }
                }
            }
            // ヘッダー取得
            val header = connection.headerFields
            // The body is decoded as UTF-8 whatever charset the response declares.
            return HttpResponse(request, statusCode, connection.responseMessage, header, bodyBuf?.let { it.toString(Charsets.UTF_8) })
        } catch (ex: SocketTimeoutException) {
            // A read timeout while getting the status or body is reported separately. Every other
            // I/O error here becomes NotFoundResponse.
            throw NetworkException.ReadTimeoutException(ex)
        } catch (ex: IOException) {
            throw NetworkException.NotFoundResponse(ex)
        }
    }

    /**
     * Protocol name passed to SSLContext.getInstance.
     */
    const private val PROTOCOL_TLS = "TLS"
    const private val CONNECTION_CLOSE = "close"
}
