package com.zoho.salesiqembed.ktx

fun Int.isLessThanOrEquals(other: Int): Boolean = this <= other
