// Stand-in for the captcha view library the login screen uses, which no registry reached here
// serves: makes a random code and draws it, with noise dots when asked.
package captcha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.security.SecureRandom

class CaptchaImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val random = SecureRandom()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotNeeded = false
    private var length = 6
    private var type = 0
    private var code = ""

    init {
        regenerate()
    }

    fun setIsDotNeeded(needed: Boolean) {
        dotNeeded = needed
        invalidate()
    }

    fun setCaptchaLength(captchaLength: Int) {
        length = captchaLength
        regenerate()
    }

    /** 0: digits; 1: capital letters and digits; any other: capital letters. */
    fun setCaptchaType(captchaType: Int) {
        type = captchaType
        regenerate()
    }

    /** A Typeface style (bold, italic) taken from the value's last two bits. */
    fun setTextStyle(style: Int) {
        paint.typeface = Typeface.defaultFromStyle(style and 3)
        invalidate()
    }

    fun regenerate() {
        val chars = when (type) {
            0 -> "0123456789"
            1 -> "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            else -> "ABCDEFGHJKLMNPQRSTUVWXYZ"
        }
        code = (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
        invalidate()
    }

    fun getCaptchaCode() = code

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.LTGRAY)
        paint.color = Color.DKGRAY
        if (dotNeeded && width > 0 && height > 0) {
            repeat(60) { canvas.drawCircle(random.nextInt(width).toFloat(), random.nextInt(height).toFloat(), 2f, paint) }
        }
        paint.color = Color.BLACK
        paint.textSize = height * 0.6f
        val step = width / (length + 1f)
        code.forEachIndexed { i, c ->
            canvas.drawText(c.toString(), step * (i + 0.5f), height * 0.7f + random.nextInt(7) - 3, paint)
        }
    }
}
