/*
 * Paints a full-view backdrop: a dark fill, then three soft radial glows. Their centres and radii
 * are fractions of the view's width and height, so the layout scales with any size.
 */
package ru.drarilio.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** Decorative layered sage / honey / moss glows on a dark background. */
class Glow(ctx: Context) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawColor(Color.parseColor("#0C1317"))
        glow(canvas, w * 0.12f, h * 0.10f, w * 0.80f, Color.parseColor("#4A5A50"))
        glow(canvas, w * 0.98f, h * 0.38f, w * 0.75f, Color.parseColor("#B8803A"))
        glow(canvas, w * 0.10f, h * 0.90f, w * 0.85f, Color.parseColor("#2E8B57"))
    }

    private fun glow(canvas: Canvas, x: Float, y: Float, r: Float, col: Int) {
        val rgb = col and 0x00FFFFFF
        // The centre keeps the rgb at alpha 0x40 and the edge has alpha 0. Each glow fades to
        // fully transparent at radius r, and CLAMP keeps everything beyond that transparent.
        paint.shader = RadialGradient(x, y, r, rgb or 0x40000000, rgb, Shader.TileMode.CLAMP)
        canvas.drawCircle(x, y, r, paint)
    }
}
