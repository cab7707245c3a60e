/*
 * Checks that an image built as an anonymous l1 survives a round trip through its binder: an o1
 * over that binder must return the same drawable, Uri, 1.5, 320 and 180, and l1.a must return the
 * very same object. A transaction code the implementation does not handle must return false.
 */
package com.google.android.gms.internal.ads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcel
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L1Test {
    private val drawable = ColorDrawable(Color.RED)
    private val uri = Uri.parse("https://example.com/ad.png")

    /**
     * Fixed values let each getter be matched exactly, the double with zero tolerance.
     */
    private val image = object : l1() {
        override fun R0(): IObjectWrapper = ObjectWrapper.wrap(drawable)
        override fun j(): Uri = uri
        override fun L() = 1.5
        override fun getWidth() = 320
        override fun getHeight() = 180
    }

    private fun assertImage(m: m1) {
        assertSame(drawable, ObjectWrapper.unwrap<Drawable>(m.R0()))
        assertEquals(uri, m.j())
        assertEquals(1.5, m.L(), 0.0)
        assertEquals(320, m.width)
        assertEquals(180, m.height)
    }

    @Test
    fun imageComesBackThroughTheProxyAndTheLocalLookup() {
        assertImage(o1(image.asBinder()))
        assertSame(image, l1.a(image.asBinder()))
    }

    @Test
    fun unknownTransactionIsNotHandled() {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        // Code 6 with empty parcels must be refused rather than read.
        assertFalse(image.transact(6, data, reply, 0))
        data.recycle()
        reply.recycle()
    }
}
