package photo

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * A photo landscape being edited: its landscape info, the photo and the sky mask, with the crop,
 * rotation and scale chosen for the photo. A copy made for editing keeps the landscape it was made
 * from as [source]. A landscape not saved yet has a temporary id, starting with "#". Parcelled, it
 * keeps all but the bitmaps, which are read again from their files.
 */
class PhotoData(@JvmField var info: LandscapeInfo?, @JvmField val source: PhotoData? = null) : Parcelable {
    @JvmField
    var photo: Bitmap? = null
    @JvmField
    var mask: Bitmap? = null
    /** Where the photo was taken from: a file path or a "file://" or "content://" url. */
    var photoUri: String? = null
    var crop: Rect? = null
    var rotation = 0
    var scale = 1f
    /** Set when the editor's state is saved while it still needs this landscape in memory. */
    var pseudoBackup = false
    var isDisposed = false
        private set

    constructor(info: LandscapeInfo, photo: Bitmap, mask: Bitmap) : this(info) {
        this.photo = photo
        this.mask = mask
    }

    fun getLandscapeId(): String? = info?.id

    /**
     * A null id also counts as new, since the comparison with false is true for null as well as
     * for ids starting with "#".
     */
    fun isNewPhoto(): Boolean = getLandscapeId()?.startsWith("#") != false

    fun getPhotoBitmap(): Bitmap? = photo

    fun setPhotoBitmap(bitmap: Bitmap?) {
        photo = bitmap
    }

    /** Drops the sky mask, so that the sky is looked for again. */
    fun annihilate() {
        mask = null
    }

    /** Lets go of the bitmaps. */
    fun dispose() {
        isDisposed = true
        photo = null
        mask = null
    }

    override fun describeContents() = 0

    /**
     * createFromParcel must read in exactly this order. The bitmaps and isDisposed are not
     * written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(info?.id)
        dest.writeString(info?.manifest?.serializeToString())
        dest.writeParcelable(source, flags)
        dest.writeString(photoUri)
        dest.writeParcelable(crop, flags)
        dest.writeInt(rotation)
        dest.writeFloat(scale)
        // Written as an int, where 1 reads back as true.
        dest.writeInt(if (pseudoBackup) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(parcel: Parcel): PhotoData {
            // Only the id is needed to make the info; the manifest comes from the next string when
            // there is one.
            val info = parcel.readString()?.let { LandscapeInfo(it) }
            // This throws when no JSON object comes from the text. The manifest is dropped when
            // there is no info.
            parcel.readString()?.let { text -> info?.manifest = LandscapeManifest().apply { readJson(checkNotNull(JsonUtil.parseObject(text))) } }
            // The source is parcelled the same way, so a chain of copies is written and read
            // whole.
            val source = parcel.readParcelable<PhotoData>(PhotoData::class.java.classLoader)
            return PhotoData(info, source).apply {
                photoUri = parcel.readString()
                crop = parcel.readParcelable<Rect>(Rect::class.java.classLoader)
                rotation = parcel.readInt()
                scale = parcel.readFloat()
                pseudoBackup = parcel.readInt() == 1
            }
        }

        override fun newArray(size: Int): Array<PhotoData?> = arrayOfNulls(size)
    }
}
