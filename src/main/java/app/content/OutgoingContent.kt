/*
 * Defines five kinds of HTTP body: a byte array, a writer to a channel, a readable channel, an
 * empty body, and a wrapper around another body. The base class supplies a null contentType, a
 * null length and empty headers, which subclasses override. DelegatingContent forwards all three
 * to its delegate, and isEmpty follows delegate chains until it finds an EmptyContent.
 */
package app.content

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

/**
 * 表示可作为HTTP消息主体发出的内容
 */
sealed class OutgoingContent {

    /**
     * Null means not known; TextContent overrides both contentType and length.
     */
    open val contentType: ContentType? get() = null
    open val headers: Headers get() = Headers.Empty
    open val length: Long? get() = null

    /**
     * 以字节数组形式提供的HTTP消息主体
     */
    public abstract class ByteArrayContent : OutgoingContent() {
        /**
         * 表示HTTP消息主体的实际字节数据
         */
        abstract fun bytes(): ByteArray
    }

    /**
     * 表示一个HTTP消息主体，作为一个将字节写入[ByteWriteChannel]的挂起函数
     */
    abstract class WriteChannelContent : OutgoingContent() {
        abstract suspend fun writeTo(channel: ByteWriteChannel)
    }

    /**
     * 表示一个HTTP消息主体，作为一个[ByteReadChannel]
     */
    abstract class ReadChannelContent : OutgoingContent() {
        abstract fun readFrom(): ByteReadChannel
    }

    /**
     * 表示一个空的HTTP消息主体
     */
    abstract class EmptyContent : OutgoingContent()

    /**
     * 表示委托给另一个发送内容对象的HTTP消息主体
     */
    abstract class DelegatingContent protected constructor(private val delegate: OutgoingContent) : OutgoingContent() {
        override val length: Long? get() = delegate.length

        override val contentType: ContentType? get() = delegate.contentType

        override val headers: Headers get() = delegate.headers

        fun delegate(): OutgoingContent = delegate
    }
}

/**
 * A wrapper around a wrapper around an EmptyContent is still empty, and a chain that ends in any
 * other kind gives false.
 */
internal fun OutgoingContent.isEmpty(): Boolean  {
    return when (this) {
        is OutgoingContent.EmptyContent -> true
        is OutgoingContent.DelegatingContent -> delegate().isEmpty()
        else -> false
    }
}
