/*
 * A switch-style checkable button drawn by hand. The rounded track changes colour at once on a
 * state change, while the white knob slides as progress animates toward 0 or 1.
 */
package br.com.bribevan.entregas

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.CompoundButton

class FoxToggle(context: Context) : CompoundButton(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0f

    init {
        // Removes the default check drawable so that only the shapes drawn in onDraw show.
        buttonDrawable = null
        isClickable = true
        contentDescription = "Salvar minha senha"
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        // Starting from the current progress lets a toggle made mid-animation head back from where
        // the knob is.
        ValueAnimator.ofFloat(progress, if (checked) 1f else 0f).apply {
            duration = 160
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        val knob = height * .85f
        val pad = (height - knob) / 2f
        pen.color = if (isChecked) Color.rgb(255, 87, 12) else Color.rgb(196, 200, 210)
        canvas.drawRoundRect(0f, pad, width.toFloat(), pad + knob, knob / 2, knob / 2, pen)
        pen.color = Color.WHITE
        // The knob centre runs from knob/2 at progress 0 to width - knob/2 at 1. For example, a
        // height of 40 gives a knob of 34, a pad of 3 and a radius of 14.
        canvas.drawCircle(knob / 2 + (width - knob) * progress, height / 2f, knob / 2 - 3, pen)
    }
}
