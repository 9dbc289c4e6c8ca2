/*
 * Carries the notification text, icon and tap target for the service in two encodings: a Parcel
 * for intent extras and a JSON string for SharedPreferences. The Parcel path writes and reads the
 * fields in one fixed order. The JSON path goes through a private Gson TypeAdapter, whose read
 * expects the four fields in the order its write produced them. The target activity is stored by
 * class name and resolved again with Class.forName when it is read.
 */
package com.brabevel.core.service

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.brabevel.core.nativecore.wrappers.Plog
import java.io.IOException

data class PointrServiceParams(
    val title: String,
    val description: String,
    val smallIconRes: Int,
    val targetActivity: Class<Activity>
) : Parcelable {
    override fun describeContents(): Int {
        return 0 // no file descriptors
    }

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeInt(smallIconRes)
        // Class is Serializable, so writeSerializable carries it; the private constructor reads
        // the four values back in exactly this order.
        parcel.writeSerializable(targetActivity)
    }

    /**
     * The non-null assertions fail on a Parcel that lacks one of the strings or the class, such as
     * one not written by writeToParcel.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readSerializable()!! as Class<Activity>
    )

    fun serialize(): String {
        return gson.toJson(this, PointrServiceParams::class.java)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PointrServiceParams> =
            object : Parcelable.Creator<PointrServiceParams> {
                override fun createFromParcel(parcel: Parcel): PointrServiceParams {
                    return PointrServiceParams(parcel)
                }

                override fun newArray(size: Int): Array<PointrServiceParams?> {
                    return arrayOfNulls(size)
                }
            }
        /**
         * Registering the adapter makes both serialize and deserialize go through
         * ParamsGsonAdapter rather than reflection.
         */
        private val gson = GsonBuilder().registerTypeAdapter(PointrServiceParams::class.java, ParamsGsonAdapter()).create()

        @JvmStatic
        fun deserialize(serializedParams: String): PointrServiceParams? {
            return try {
                // Only JsonParseException is caught; the adapter turns a missing activity class
                // into one.
                gson.fromJson(serializedParams, PointrServiceParams::class.java)
            } catch (e: JsonParseException) {
                Plog.e("Failed to deserialize " + PointrServiceParams::class.java.toString())
                null
            }
        }
    }

    private class ParamsGsonAdapter : TypeAdapter<PointrServiceParams?>() {
        @Throws(IOException::class)
        override fun write(out: JsonWriter, params: PointrServiceParams?) {
             out.beginObject()
                 .name("title").value(params?.title)
                 .name("description").value(params?.description)
                 .name("smallIconRes").value(params?.smallIconRes)
                 .name("targetActivity").value(params?.targetActivity?.name)
                 .endObject()
        }

        @Throws(IOException::class)
        override fun read(reader: JsonReader): PointrServiceParams? {
            // Field names are read and thrown away, so values must arrive in the order write emits
            // them: title, description, smallIconRes, targetActivity. JSON with the same keys in
            // another order is not matched by name.
            reader.beginObject()
            reader.nextName()
            val title = reader.nextString()
            reader.nextName()
            val description = reader.nextString()
            reader.nextName()
            val smallIconRes = reader.nextInt()
            reader.nextName()
            // Class.forName throws ClassNotFoundException when the stored activity name no longer
            // exists; it is passed on as a JsonParseException.
            val targetActivity = try { Class.forName(reader.nextString()) as Class<Activity> } catch (e: ClassNotFoundException) { throw JsonParseException(e) }
            val ret =
                PointrServiceParams(
                    title,
                    description,
                    smallIconRes,
                    targetActivity
                )
            // endObject throws if any further field follows targetActivity.
            reader.endObject()
            return ret
        }
    }
}
