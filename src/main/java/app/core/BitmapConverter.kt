/*
 * Decodes encoded image bytes into a Bitmap that is scaled down by a power-of-two sample size,
 * either directly or through an RxJava Observable that runs on the io scheduler. decodeBitmap
 * reads only the image bounds first, passes them to calculateInSampleSize, and then decodes for
 * real with that sample size. decodeBitmapAsync wraps this with fixed bounds and turns a null
 * result into an error.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.log.Logger2
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object BitmapConverter {

    /**
     * The Observable is cold, so each subscription decodes again on an io thread. It emits either
     * one Bitmap followed by completion, or a single error.
     */
    fun decodeBitmapAsync(byteArray: ByteArray) = Observable.create<Bitmap> { emitter ->
        decodeToEmitter(byteArray, emitter)
    }.subscribeOn(Schedulers.io())

    private fun decodeToEmitter(byteArray: ByteArray, emitter: ObservableEmitter<Bitmap>) {
        // Here 720 is the width bound and 1080 the height bound. A null result covers both bytes
        // that cannot be decoded and errors that decodeBitmap catches and logs.
        val bitmap: Bitmap? = decodeBitmap(byteArray,720, 1080)
        if (bitmap != null) {
            emitter.onNext(bitmap)
            emitter.onComplete()
        } else {
            emitter.onError(Throwable("convert bitmap is null"))
        }
    }

    fun decodeBitmap(bitmapArray: ByteArray, reqWidth: Int?, reqHeight: Int?): Bitmap? {
        try {
            val options = BitmapFactory.Options().apply {
                // In bounds-only mode decodeByteArray fills outWidth and outHeight but allocates
                // no pixels, so the size is known before memory is spent.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size, options)

            // When a bound is null it falls back to the image's own size, which keeps the sample
            // size at 1.
            options.inSampleSize = calculateInSampleSize(options, reqWidth ?: options.outWidth, reqHeight ?: options.outHeight)
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size, options)
        } catch (e: OutOfMemoryError) {
            Logger2.log(BitmapConverter::class.java.name, "to Bitmap OOM=${e.message}")
        } catch (e: Exception) {
            Logger2.log(BitmapConverter::class.java.name, "to Bitmap Exception=${e.message}")
        }
        return null
    }


    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // The factor doubles while both halves, divided by it, still meet the bounds. Example:
            // a 4000×3000 image with reqWidth 720 and reqHeight 1080 gives halves 2000 and 1500.
            // At 1, 1500 ≥ 1080 and 2000 ≥ 720, so it becomes 2. At 2, 750 < 1080, so the loop
            // stops and the result is 2.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }




}
