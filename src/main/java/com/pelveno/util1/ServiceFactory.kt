package com.pelveno.util1

import android.content.Context

object ServiceFactory {
    fun createClient(context: Context, version: Int): PdfServiceClient = PdfServiceClient(context, version)
}
