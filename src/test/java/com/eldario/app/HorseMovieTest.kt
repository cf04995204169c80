package com.eldario.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.eldario.app.example.ReactNativeHost
import com.eldario.app.ml.horses.movies.CheckMetricsBodyPart
import com.eldario.app.ml.horses.movies.GaitFormula
import com.eldario.app.ml.horses.movies.HorseMovieGait
import com.eldario.app.ml.horses.movies.HorseMovieView
import com.eldario.app.ml.horses.movies.HorseMovieViewManager
import com.facebook.react.bridge.JavaOnlyMap
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HorseMovieTest {
    private val host = ReactNativeHost(RuntimeEnvironment.getApplication())
    private val manager = host.viewManagers.getValue("HorseMovie") as HorseMovieViewManager
    private val metrics = JavaOnlyMap.of("rein", "left", "left", JavaOnlyMap.of("strideSeconds", 0.8, "elbowKneeExtension", 40.0, "elbowKneeFlexion", -30.0))

    private fun mount(vararg props: Pair<String, Any?>): HorseMovieView {
        val view = host.createView(manager)
        for ((name, value) in props) host.setProp(manager, view, name, value)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.layout(0, 0, 450, 320)
        return view
    }

    private fun picture(view: HorseMovieView) = Bitmap.createBitmap(450, 320, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    @Test
    fun horseMovieDrawsTheFigureInLinesColourAndAnimatesItUnlessPaused() {
        val view = mount("metrics" to metrics, "gait" to "trot", "linesColor" to "#FF0000")
        val first = picture(view).pixels()
        assertTrue(first.any { it == 0xFFFF0000.toInt() })
        Thread.sleep(200)
        assertFalse(first.contentEquals(picture(view).pixels()))

        host.setProp(manager, view, "isPaused", true)
        val paused = picture(view).pixels()
        Thread.sleep(200)
        assertTrue(paused.contentEquals(picture(view).pixels()))
    }

    @Test
    fun horseMovieDrawsNothingWithoutMetricsOrAKnownGait() {
        for (props in listOf(arrayOf("gait" to "walk"), arrayOf("metrics" to metrics), arrayOf("metrics" to metrics, "gait" to "gallop"),
                arrayOf("metrics" to metrics, "gait" to "walk", "gait" to null))) {
            assertTrue(picture(mount(*props)).pixels().all { it == 0 })
        }
    }

    private val checkMetrics = Class.forName("com.eldario.app.ml.horses.movies.HorseFigureRendererKt").declaredMethods
        .filter { it.name == "checkMetrics" }.onEach { it.isAccessible = true }
    private val jointCheck = checkMetrics.first { it.parameterCount == 4 && it.parameterTypes[0] == HorseMovieGait::class.java }
    private val averageCheck = checkMetrics.first { it.parameterTypes[0] == CheckMetricsBodyPart::class.java }

    @Test
    fun checkMetricsKeepsGivenValuesAndFallsBackPerGaitAndPart() {
        assertEquals(Pair(40.0, -30.0), jointCheck.invoke(null, HorseMovieGait.WALK, CheckMetricsBodyPart.ELBOW_KNEE, 40.0, -30.0))
        assertEquals(Pair(45.0, -29.0), jointCheck.invoke(null, HorseMovieGait.WALK, CheckMetricsBodyPart.ELBOW_KNEE, 40.0, null))
        assertEquals(Pair(22.0, -32.0), jointCheck.invoke(null, HorseMovieGait.TROT, CheckMetricsBodyPart.STIFLE_HOCK, null, null))
        assertEquals(Pair(31.0, -45.0), jointCheck.invoke(null, HorseMovieGait.CANTER, CheckMetricsBodyPart.KNEE_FETLOCK, null, null))
        assertEquals(Triple(13.0, 11.0, 12.0), averageCheck.invoke(null, CheckMetricsBodyPart.NECK, null, 5.0, 12.0))
        assertEquals(Triple(11.0, 9.0, 10.0), averageCheck.invoke(null, CheckMetricsBodyPart.NECK, null, null, null))
        assertEquals(Triple(1.0, -1.0, 0.0), averageCheck.invoke(null, CheckMetricsBodyPart.HEAD, null, null, null))
        for (call in listOf({ jointCheck.invoke(null, HorseMovieGait.WALK, CheckMetricsBodyPart.NECK, null, null) },
                { averageCheck.invoke(null, CheckMetricsBodyPart.ELBOW_KNEE, null, null, null) })) {
            assertTrue(assertThrows(InvocationTargetException::class.java) { call() }.cause is IllegalArgumentException)
        }
    }

    private fun GaitFormula.overOnePeriod(period: Double) = List(1000) { getValue(it * period / 1000) }

    private fun List<Float>.turningPoints() = indices.count { i ->
        val before = this[(i + size - 1) % size]
        val after = this[(i + 1) % size]
        (this[i] > before && this[i] >= after) || (this[i] < before && this[i] <= after)
    }

    @Test
    fun gaitFormulasSwingBetweenTheirBoundsOnceAPeriod() {
        for (formula in listOf(GaitFormula.sym(0.8, 45.0, -29.0, 0.3), GaitFormula.lowShoulder(0.8, 45.0, -29.0, 0.3, 1.2),
                GaitFormula.highShoulder(0.8, 45.0, -29.0, 0.3, 1.9), GaitFormula.midShoulder(0.8, 45.0, -29.0, 0.3, 1.5))) {
            val values = formula.overOnePeriod(0.8)
            assertEquals(45f, values.max(), 0.05f)
            assertEquals(-29f, values.min(), 0.05f)
            assertEquals(2, values.turningPoints())
        }
        assertTrue(GaitFormula.abs(0.8, 63.0, -56.0, 0.0).overOnePeriod(2.4).all { it in -56f..63f })
        assertEquals(12f, GaitFormula.constant(12.0).getValue(0.0))
        assertEquals(12f, GaitFormula.constant(12.0).getValue(3.7))
    }
}
