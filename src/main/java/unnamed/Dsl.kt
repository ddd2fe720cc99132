/*
 * Wraps a Message.Builder so Kotlin code can set bytes and build a Message through one wrapper.
 */
package unnamed

import j.a.c.h

/** Kotlin builder wrapper around [Message.Builder]. */
class Dsl private constructor(private val builder: Message.Builder) {

    companion object {
        /**
         * The constructor is private, so this is the only way to get a Dsl.
         */
        fun create(builder: Message.Builder): Dsl {
            return Dsl(builder)
        }
    }

    fun build(): Message {
        return builder.build()
    }

    fun setBytes(value: h) {
        builder.setBytes(value)
    }
}
