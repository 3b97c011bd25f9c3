/*
 * Holds a cached image's file path, expiry and ETag, and carries them through an Android Parcel.
 * writeToParcel and ParcelCreator.createFromParcel must handle the fields in the same order.
 */
package world.letsgo.booster.android.dialog

import android.os.Parcel
import android.os.Parcelable

/**
 * 图片缓存信息
 */
public data class ImageCacheInfo public constructor(
    /** 图片文件路径 */
    public val imageFilePath: String?,
    /** 过期时间 */
    public var expired: Long?,
    /** ETag */
    public var etag: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(imageFilePath)
        // A nullable Long has no direct Parcel form, so an int flag is written first: 0 marks
        // null, and 1 means a long value follows.
        if (expired == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(expired!!)
        }
        dest.writeString(etag)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImageCacheInfo> = ParcelCreator()
    }

    public class ParcelCreator : Parcelable.Creator<ImageCacheInfo> {
        override fun createFromParcel(source: Parcel): ImageCacheInfo {
            val imageFilePath = source.readString()
            // Reads the flag written by writeToParcel: 0 gives a null expiry, and any other value
            // reads the following long.
            val expired = if (source.readInt() == 0) {
                null
            } else {
                source.readLong()
            }
            val etag = source.readString()
            return ImageCacheInfo(imageFilePath, expired, etag)
        }

        override fun newArray(size: Int): Array<ImageCacheInfo?> {
            return arrayOfNulls(size)
        }

    }
}
