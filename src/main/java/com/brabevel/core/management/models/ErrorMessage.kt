package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr

class ErrorMessage(@JvmField val cppSharedPtr: CppSharedPtr)
