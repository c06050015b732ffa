/*
 * Draws one named outline icon as a stroked vector path, scaled to fit the view's content area.
 * The constructor picks path data by name and parses it once. Any name that matches no case falls
 * to the else branch. onDraw maps the 24x24 grid onto the area inside the padding.
 */
package br.com.bribevan.entregas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.core.graphics.PathParser

class FoxIcon(context: Context, name: String, tint: Int) : View(context) {
    /**
     * The stroke is applied after canvas.scale, so 1.8 is in grid units. A 48px content area gives
     * scale 2 and a 3.6px line.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint; style = Paint.Style.STROKE; strokeWidth = 1.8f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    // Icon paths are defined on a 24x24 grid
    private val path: Path = PathParser.createPathFromPathData(
        when (name) {
            "clipboard" -> "M8 4 L4 4 L4 22 L20 22 L20 4 L16 4 M8 2 L16 2 L16 6 L8 6 Z M8 11 L16 11 M8 16 L16 16"
            "camera" -> "M3 6 L7 6 L9 3 L15 3 L17 6 L21 6 L21 21 L3 21 Z M17 13 A5 5 0 1 1 7 13 A5 5 0 1 1 17 13"
            "filter" -> "M2 3 L22 3 L14 13 L14 22 L10 20 L10 13 Z"
            "box" -> "M12 2 L22 7 L22 17 L12 22 L2 17 L2 7 Z M2 7 L12 12 L22 7 M12 12 L12 22 M7 4.5 L17 9.5"
            "eye" -> "M1 12 C6 2 18 2 23 12 C18 22 6 22 1 12 Z M16 12 A4 4 0 1 1 8 12 A4 4 0 1 1 16 12"
            "pin" -> "M12 22 C9 18 4 14 4 9 A8 8 0 0 1 20 9 C20 14 15 18 12 22 Z M15 9 A3 3 0 1 1 9 9 A3 3 0 1 1 15 9"
            "back" -> "M15 3 L6 12 L15 21"
            "bell" -> "M4 17 L6 14 L6 9 C6 1 18 1 18 9 L18 14 L20 17 Z M9 21 L15 21"
            "lock" -> "M6 10 L6 7 C6 -1 18 -1 18 7 L18 10 M3 10 L21 10 L21 23 L3 23 Z M12 15 L12 19"
            "mail" -> "M2 4 L22 4 L22 20 L2 20 Z M2 4 L12 13 L22 4"
            "user" -> "M16 7 A4 4 0 1 1 8 7 A4 4 0 1 1 16 7 M3 22 L3 19 C3 12 21 12 21 19 L21 22 Z"
            "check" -> "M22 12 A10 10 0 1 1 2 12 A10 10 0 1 1 22 12 M7 12 L10 15 L17 8"
            "money" -> "M22 12 A10 10 0 1 1 2 12 A10 10 0 1 1 22 12 M16 7 L10 7 C6 7 6 12 10 12 L14 12 C18 12 18 17 14 17 L8 17 M12 4 L12 20"
            "trash" -> "M3 6 L21 6 M8 6 L8 2 L16 2 L16 6 M5 6 L6 22 L18 22 L19 6 M10 10 L10 18 M14 10 L14 18"
            "message" -> "M2 3 L22 3 L22 18 L13 18 L7 23 L7 18 L2 18 Z M6 8 L18 8 M6 12 L15 12"
            else -> "M9 2 L15 2 L16 6 L20 7 L22 12 L20 17 L16 18 L15 22 L9 22 L8 18 L4 17 L2 12 L4 7 L8 6 Z M16 12 A4 4 0 1 1 8 12 A4 4 0 1 1 16 12"
        }
    )!!

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // save and restore keep the translate and scale from affecting later drawing on the same
        // canvas.
        canvas.save()
        // The shift comes first, so the grid origin sits at the padded corner rather than the
        // view's corner.
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        // Each axis is scaled on its own, so a non-square area stretches the icon. For example,
        // 48x24 content gives scales of 2 and 1.
        canvas.scale((width - paddingLeft - paddingRight) / 24f, (height - paddingTop - paddingBottom) / 24f)
        canvas.drawPath(path, paint)
        canvas.restore()
    }
}
