package com.brabevel.core.dataaccess.models.poi

import com.brabevel.core.R
import com.brabevel.core.map.ui.MapDrawable
import com.brabevel.core.positioning.model.Location
import com.brabevel.core.util.CppSharedPtr

class Poi(cppPtr: CppSharedPtr) : Location(cppPtr), MapDrawable {

    /**
     * Every property is read from native code on each access.
     */
    val id: String
        get() = getId0(cppPtr)

    override val identifier: String
        get() = getIdentifier0(cppPtr)

    val name: String
        get() = getName0(cppPtr)

    /**
     * Null when the native side holds no description.
     */
    val description: String?
        get() = getDescription0(cppPtr)

    /**
     * The same bundled drawable for every point of interest.
     */
    val defaultPoiImage: Int
        get() = R.drawable.ptr_poi

    private external fun getId0(cppSharedPtr: CppSharedPtr): String

    private external fun getIdentifier0(cppSharedPtr: CppSharedPtr): String

    private external fun getName0(cppSharedPtr: CppSharedPtr): String

    private external fun getDescription0(cppSharedPtr: CppSharedPtr): String?
}
