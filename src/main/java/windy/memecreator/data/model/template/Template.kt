/*
 * A meme template that Gson fills from JSON and that can be passed between Android components as a
 * Parcelable. The parcel constructor must read the fields in exactly the order writeToParcel
 * writes them: two longs, two strings, then one int.
 */
package windy.memecreator.data.model.template

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Template() : Parcelable {

    /**
     * Gson builds objects through the no-argument constructor, so any field missing from the JSON
     * keeps the default written here.
     */
    @SerializedName("generatorID")
    var generatorID : Long = 1

    @SerializedName("imageID")
    var imageID : Long = 1

    @SerializedName("displayName")
    var displayName : String = "hello"

    @SerializedName("imageUrl")
    var imageUrl : String = "https://memegenerator.net/img/images/72813385.jpg"

    @SerializedName("box_count")
    var box_count : Int = 2

    /**
     * Changing the order or type of any read here without changing writeToParcel to match would
     * misread every later field.
     */
    constructor(parcel: Parcel) : this() {
        generatorID = parcel.readLong()
        imageID = parcel.readLong()
        // readString may be typed nullable, but writeToParcel never writes null for these two.
        displayName = parcel.readString()!!
        imageUrl = parcel.readString()!!
        box_count = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(generatorID)
        parcel.writeLong(imageID)
        parcel.writeString(displayName)
        parcel.writeString(imageUrl)
        parcel.writeInt(box_count)
    }

    override fun describeContents(): Int {
        // Zero means the parcel carries no file descriptors.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Template> {
        override fun createFromParcel(parcel: Parcel): Template {
            return Template(parcel)
        }

        override fun newArray(size: Int): Array<Template?> {
            // The slots stay null until the Parcelable machinery fills each one with
            // createFromParcel.
            return arrayOfNulls(size)
        }
    }


}
