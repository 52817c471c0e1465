// Stand-in for gomobile's go.Seq, which the native proxy core needs; it only keeps the context.
package go

import android.content.Context

object Seq {
    @Volatile private var context: Context? = null

    fun setContext(ctx: Context) { context = ctx }
}
