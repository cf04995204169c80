/*
 * Draws an animated four-legged stick figure on an Android Canvas from a React Native metrics map.
 * tryCreate reads the nested metrics for the selected rein and fills any missing angle ranges from
 * defaults through the two checkMetrics overloads. It then turns each animated value into a
 * GaitFormula whose period comes from strideSeconds. The renderer keeps these sixteen formulas and
 * two Paints as fixed state. draw evaluates every formula at one time in seconds, maps the values
 * to segment directions in a 225 by 160 viewport scaled to fit the canvas, and paints lines and
 * joint circles.
 */
package com.eldario.app.ml.horses.movies

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.eldario.app.ml.math.deg2rad
import com.facebook.react.bridge.ReadableMap
import kotlin.math.cos
import kotlin.math.sin

// Falls back to default extension/flexion angles for the gait when either value is missing.
private fun checkMetrics(gait: HorseMovieGait, bodyPart: CheckMetricsBodyPart, extensionValue: Double?,
                         flexionValue: Double?): Pair<Double, Double>
{
    // Extension and flexion are used only as a pair. If either is null, both come from the
    // defaults below, so a single supplied value is dropped.
    if (extensionValue != null && flexionValue != null) {
        return Pair(extensionValue, flexionValue)
    }
    // Defaults are keyed by body part and then by gait. first is the extension, later passed as a
    // formula's peak; second is the flexion, passed as its trough. For example, elbow-knee at walk
    // with no metrics yields (45.0, -29.0).
    return if (bodyPart == CheckMetricsBodyPart.ELBOW_KNEE) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(45.0, -29.0)
            HorseMovieGait.TROT -> return Pair(68.0, -7.0)
            HorseMovieGait.CANTER -> return Pair(87.0, 9.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.STIFLE_HOCK) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(7.0, -45.0)
            HorseMovieGait.TROT -> return Pair(22.0, -32.0)
            HorseMovieGait.CANTER -> return Pair(15.0, -40.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.KNEE_FETLOCK) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(20.0, -47.0)
            HorseMovieGait.TROT -> return Pair(25.0, -61.0)
            HorseMovieGait.CANTER -> return Pair(31.0, -45.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.HOCK_FETLOCK) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(33.0, -27.0)
            HorseMovieGait.TROT -> return Pair(41.0, -23.0)
            HorseMovieGait.CANTER -> return Pair(49.0, -17.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.KNEE_FETLOCK_INSIDE) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(20.0, -47.0)
            HorseMovieGait.TROT -> return Pair(25.0, -61.0)
            HorseMovieGait.CANTER -> return Pair(14.0, -55.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.HOCK_FETLOCK_INSIDE) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(33.0, -27.0)
            HorseMovieGait.TROT -> return Pair(41.0, -23.0)
            HorseMovieGait.CANTER -> return Pair(27.0, -29.0)
        }
    }
    else {
        // NECK, HEAD and WITHERS_CROUP reach this throw; those parts go through the three-value
        // overload instead.
        throw IllegalArgumentException("Invalid bodyPart")
    }
}

// Falls back to a range of one degree around the average (or a default average) when any value is missing.
private fun checkMetrics(bodyPart: CheckMetricsBodyPart,
                         extensionValue: Double?, flexionValue: Double?,
                         avgValue: Double?): Triple<Double, Double, Double>
{
    // All three values must be present to be used as given; otherwise any extension and flexion
    // the caller supplied are discarded.
    if (extensionValue != null && flexionValue != null && avgValue != null) {
        return Triple(extensionValue, flexionValue, avgValue)
    }

    return if (bodyPart == CheckMetricsBodyPart.NECK) {
        // With only an average of 12 this yields (13.0, 11.0, 12.0). With no average the neck
        // falls back to (11.0, 9.0, 10.0), centred on 10.
        avgValue?.let { Triple(it + 1, it - 1, it) } ?: Triple(11.0, 9.0, 10.0)
    }
    else if (bodyPart == CheckMetricsBodyPart.HEAD) {
        // Head and withers-croup share the same default, a range of -1 to 1 around 0.
        avgValue?.let { Triple(it + 1, it - 1, it) } ?: Triple(1.0, -1.0, 0.0)
    }
    else if (bodyPart == CheckMetricsBodyPart.WITHERS_CROUP) {
        avgValue?.let { Triple(it + 1, it - 1, it) } ?: Triple(1.0, -1.0, 0.0)
    }
    else {
        // Every leg body part throws here; legs use the gait-aware overload.
        throw IllegalArgumentException("Invalid bodyPart")
    }
}

/**
 * Checks hasKey first, so an absent key yields null and the callers can apply their own fallbacks.
 */
fun ReadableMap.getDoubleOrNull(key: String): Double?
{
    return if (this.hasKey(key)) this.getDouble(key)
    else null
}

/**
 * Holds one GaitFormula per animated value. With the constructor private, instances come only from
 * tryCreate. Fields ending in Inside drive the legs drawn first; the others drive the legs drawn
 * last.
 */
class HorseFigureRenderer private constructor(
    linesColor: String,
    private val elbowKneeFunction: GaitFormula,
    private val kneeFetlockFunction: GaitFormula,
    private val stifleHockFunction: GaitFormula,
    private val hockFetlockFunction: GaitFormula,
    private val fetlockHoofFunction: GaitFormula,
    private val fetlockHoofHindFunction: GaitFormula,
    private val elbowKneeInsideFunction: GaitFormula,
    private val kneeFetlockInsideFunction: GaitFormula,
    private val stifleHockInsideFunction: GaitFormula,
    private val hockFetlockInsideFunction: GaitFormula,
    private val fetlockHoofInsideFunction: GaitFormula,
    private val fetlockHoofHindInsideFunction: GaitFormula,
    private val verticalDisplacement: GaitFormula,
    private val neckFunction: GaitFormula,
    private val headFunction: GaitFormula,
    private val withersCroupFunction: GaitFormula,
) {

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and because
     * this initializer runs during construction, that exception escapes from tryCreate.
     * strokeWidth 2 is in viewport units and grows with the canvas scale applied in draw.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(linesColor)
        strokeWidth = 2f
        style = Paint.Style.STROKE
    }
    /**
     * Filled white joint dots, drawn with a radius of 2 viewport units on top of the lines.
     */
    private val jointCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    companion object {
        /**
         * Every coordinate in draw is hard-coded in this 225 by 160 unit space, which draw scales
         * uniformly to the canvas.
         */
        private const val VIEWPORT_WIDTH = 225f
        private const val VIEWPORT_HEIGHT = 160f

        /**
         * Returns null rather than throwing when the metrics, the gait, the rein name, the map for
         * that rein or strideSeconds is missing. The value stored under "rein" is itself the key
         * of the per-rein map read next.
         */
        fun tryCreate(
            visualMetrics: ReadableMap?,
            movieGait: HorseMovieGait?,
            linesColor: String,
        ): HorseFigureRenderer? {
            if (visualMetrics == null || movieGait == null) return null
            val rein = visualMetrics.getString("rein") ?: return null
            val horseVisualMetrics = visualMetrics.getMap(rein) ?: return null
            // Period in seconds of most formulas below. Vertical displacement, neck, head and
            // withers-croup at walk, and vertical displacement at trot, use half of it and so
            // cycle twice per stride.
            val strideSec = horseVisualMetrics.getDoubleOrNull("strideSeconds") ?: return null
            // Leg pairs come back as (extension, flexion). The inside elbow-knee and stifle-hock
            // formulas have no metrics of their own and reuse these pairs.
            val elbowKnee = checkMetrics(
                gait = movieGait,
                bodyPart = CheckMetricsBodyPart.ELBOW_KNEE,
                extensionValue = horseVisualMetrics.getDoubleOrNull("elbowKneeExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("elbowKneeFlexion")
            )
            val kneeFetlock = checkMetrics(
                gait = movieGait,
                bodyPart = CheckMetricsBodyPart.KNEE_FETLOCK,
                extensionValue = horseVisualMetrics.getDoubleOrNull("kneeFetlockExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("kneeFetlockFlexion")
            )
            val stifleHock = checkMetrics(
                gait = movieGait,
                bodyPart = CheckMetricsBodyPart.STIFLE_HOCK,
                extensionValue = horseVisualMetrics.getDoubleOrNull("stifleHockExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("stifleHockFlexion")
            )
            val hockFetlock = checkMetrics(
                gait = movieGait,
                bodyPart = CheckMetricsBodyPart.HOCK_FETLOCK,
                extensionValue = horseVisualMetrics.getDoubleOrNull("hockFetlockExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("hockFetlockFlexion")
            )
            // The inside knee-fetlock and hock-fetlock values are read for every gait, but only
            // the CANTER formulas below use them; walk and trot inside legs reuse the outside
            // values.
            val kneeFetlockInside = checkMetrics(
                gait = movieGait,
                bodyPart = CheckMetricsBodyPart.KNEE_FETLOCK_INSIDE,
                extensionValue = horseVisualMetrics.getDoubleOrNull("kneeFetlockInsideExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("kneeFetlockInsideFlexion")
            )
            val hockFetlockInside = checkMetrics(
                gait = movieGait,
                bodyPart = CheckMetricsBodyPart.HOCK_FETLOCK_INSIDE,
                extensionValue = horseVisualMetrics.getDoubleOrNull("hockFetlockInsideExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("hockFetlockInsideFlexion")
            )
            // Body parts come back as (extension, flexion, average); the average is used only by
            // the constant trot formulas.
            val neck = checkMetrics(
                bodyPart = CheckMetricsBodyPart.NECK,
                extensionValue = horseVisualMetrics.getDoubleOrNull("neckExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("neckFlexion"),
                avgValue = horseVisualMetrics.getDoubleOrNull("neckAvg")
            )
            val head = checkMetrics(
                bodyPart = CheckMetricsBodyPart.HEAD,
                extensionValue = horseVisualMetrics.getDoubleOrNull("headExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("headFlexion"),
                avgValue = horseVisualMetrics.getDoubleOrNull("headAvg")
            )
            val withersCroup = checkMetrics(
                bodyPart = CheckMetricsBodyPart.WITHERS_CROUP,
                extensionValue = horseVisualMetrics.getDoubleOrNull("withersCroupExtension"),
                flexionValue = horseVisualMetrics.getDoubleOrNull("withersCroupFlexion"),
                avgValue = horseVisualMetrics.getDoubleOrNull("withersCroupAvg")
            )

            // construct formulas
            val elbowKneeFun = when (movieGait) {
                // Every when below covers all three gaits without an else, so adding a gait
                // constant fails to compile until each formula handles it. Elbow-knee uses a low
                // shoulder at every gait; walk's width of 1.2 skews more than the 1.9 of trot and
                // canter.
                HorseMovieGait.WALK -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = elbowKnee.first,
                    trough = elbowKnee.second,
                    offsetPhase = 0.0,
                    shoulderWidth = 1.2
                )

                HorseMovieGait.TROT -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = elbowKnee.first,
                    trough = elbowKnee.second,
                    offsetPhase = 0.0,
                    shoulderWidth = 1.9
                )

                HorseMovieGait.CANTER -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = elbowKnee.first,
                    trough = elbowKnee.second,
                    offsetPhase = 0.0,
                    shoulderWidth = 1.9
                )
            }
            // Every gait shifts this curve by -PI / 3 against elbow-knee, a sixth of a stride;
            // only trot skews it with a high shoulder.
            val kneeFetlockFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.midShoulder(
                    phaseBase = strideSec,
                    peak = kneeFetlock.first,
                    trough = kneeFetlock.second,
                    offsetPhase = -Math.PI / 3.0,
                    shoulderWidth = 1.5
                )

                HorseMovieGait.TROT -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = kneeFetlock.first,
                    trough = kneeFetlock.second,
                    offsetPhase = -Math.PI / 3.0,
                    shoulderWidth = 1.9
                )

                HorseMovieGait.CANTER -> GaitFormula.midShoulder(
                    phaseBase = strideSec,
                    peak = kneeFetlock.first,
                    trough = kneeFetlock.second,
                    offsetPhase = -Math.PI / 3.0,
                    shoulderWidth = 1.5
                )
            }
            // The hind upper angle is offset by PI / 4, PI / 2 and PI / 6 at walk, trot and
            // canter: an eighth, a quarter and a twelfth of a stride.
            val stifleHockFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = stifleHock.first,
                    trough = stifleHock.second,
                    offsetPhase = Math.PI / 4.0,
                    shoulderWidth = 1.3
                )

                HorseMovieGait.TROT -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = stifleHock.first,
                    trough = stifleHock.second,
                    offsetPhase = Math.PI / 2.0,
                    shoulderWidth = 1.2
                )

                HorseMovieGait.CANTER -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = stifleHock.first,
                    trough = stifleHock.second,
                    offsetPhase = Math.PI / 6.0,
                    shoulderWidth = 1.3
                )
            }
            // Only trot changes the offset, to 2 * PI / 3, a third of a stride; walk and canter
            // use PI / 3.
            val hockFetlockFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = hockFetlock.first,
                    trough = hockFetlock.second,
                    offsetPhase = Math.PI / 3.0,
                    shoulderWidth = 1.8
                )

                HorseMovieGait.TROT -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = hockFetlock.first,
                    trough = hockFetlock.second,
                    offsetPhase = 2 * Math.PI / 3.0,
                    shoulderWidth = 1.8
                )

                HorseMovieGait.CANTER -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = hockFetlock.first,
                    trough = hockFetlock.second,
                    offsetPhase = Math.PI / 3.0,
                    shoulderWidth = 1.8
                )
            }
            // The lowest front segment uses fixed ranges rather than metrics. Walk and canter use
            // the rectified abs curve, which goes from trough to peak and back once per stride;
            // trot uses a plain sine.
            val fetlockHoofFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 63.0,
                    trough = -56.0,
                    offsetPhase = 0.0,
                )

                HorseMovieGait.TROT -> GaitFormula.sym(
                    phaseBase = strideSec,
                    peak = 50.0,
                    trough = -56.0,
                    offsetPhase = -Math.PI / 2.0,
                )

                HorseMovieGait.CANTER -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 68.0,
                    trough = -70.0,
                    offsetPhase = 0.0,
                )
            }
            // The lowest hind segment also uses fixed ranges; at walk, 2 * PI / 16 equals PI / 8.
            val fetlockHoofHindFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = 68.0,
                    trough = -46.0,
                    offsetPhase = 2 * Math.PI / 16.0,
                    shoulderWidth = 1.85
                )

                HorseMovieGait.TROT -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 55.0,
                    trough = -54.0,
                    offsetPhase = -Math.PI / 2.0,
                )

                HorseMovieGait.CANTER -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 71.0,
                    trough = -58.0,
                    offsetPhase = Math.PI / 6.0,
                )
            }
            // At walk and trot every inside leg formula repeats its outside counterpart half a
            // stride apart; here that is PI against 0. At canter this one instead lowers the range
            // by 35 and 15 and shifts a quarter stride; the canter defaults (87, 9) give peak 52
            // and trough -6.
            val elbowKneeInsideFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = elbowKnee.first,
                    trough = elbowKnee.second,
                    offsetPhase = Math.PI,
                    shoulderWidth = 1.2
                )

                HorseMovieGait.TROT -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = elbowKnee.first,
                    trough = elbowKnee.second,
                    offsetPhase = Math.PI,
                    shoulderWidth = 1.9
                )

                HorseMovieGait.CANTER -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = elbowKnee.first - 35,
                    trough = elbowKnee.second - 15,
                    offsetPhase = Math.PI / 2.0,
                    shoulderWidth = 1.9
                )
            }
            // At canter the inside knee-fetlock switches to its own metrics, a PI / 6 offset and
            // width 1.7.
            val kneeFetlockInsideFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.midShoulder(
                    phaseBase = strideSec,
                    peak = kneeFetlock.first,
                    trough = kneeFetlock.second,
                    offsetPhase = 2 * Math.PI / 3.0,
                    shoulderWidth = 1.5
                )

                HorseMovieGait.TROT -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = kneeFetlock.first,
                    trough = kneeFetlock.second,
                    offsetPhase = 2 * Math.PI / 3.0,
                    shoulderWidth = 1.9
                )

                HorseMovieGait.CANTER -> GaitFormula.midShoulder(
                    phaseBase = strideSec,
                    peak = kneeFetlockInside.first,
                    trough = kneeFetlockInside.second,
                    offsetPhase = Math.PI / 6.0,
                    shoulderWidth = 1.7
                )
            }
            // Canter lowers the inside range by 15 at the peak and 13 at the trough; the canter
            // defaults (15, -40) give 0 and -53.
            val stifleHockInsideFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = stifleHock.first,
                    trough = stifleHock.second,
                    offsetPhase = 5 * Math.PI / 4.0,
                    shoulderWidth = 1.3
                )

                HorseMovieGait.TROT -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = stifleHock.first,
                    trough = stifleHock.second,
                    offsetPhase = 3 * Math.PI / 2.0,
                    shoulderWidth = 1.2
                )

                HorseMovieGait.CANTER -> GaitFormula.lowShoulder(
                    phaseBase = strideSec,
                    peak = stifleHock.first - 15,
                    trough = stifleHock.second - 13,
                    offsetPhase = Math.PI / 2.0,
                    shoulderWidth = 1.3
                )
            }
            // Canter uses the inside metrics with offset PI, which is 2 * PI / 3 past the outside
            // canter offset: a third of a stride.
            val hockFetlockInsideFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = hockFetlock.first,
                    trough = hockFetlock.second,
                    offsetPhase = 4 * Math.PI / 3.0,
                    shoulderWidth = 1.8
                )

                HorseMovieGait.TROT -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = hockFetlock.first,
                    trough = hockFetlock.second,
                    offsetPhase = 5 * Math.PI / 3.0,
                    shoulderWidth = 1.8
                )

                HorseMovieGait.CANTER -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = hockFetlockInside.first,
                    trough = hockFetlockInside.second,
                    offsetPhase = Math.PI,
                    shoulderWidth = 2.0
                )
            }
            // abs already halves its argument, so PI / 2 at walk is half a stride from the outside
            // walk curve. PI / 2 against -PI / 2 does the same for the trot sine.
            val fetlockHoofInsideFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 63.0,
                    trough = -56.0,
                    offsetPhase = Math.PI / 2.0,
                )

                HorseMovieGait.TROT -> GaitFormula.sym(
                    phaseBase = strideSec,
                    peak = 50.0,
                    trough = -56.0,
                    offsetPhase = Math.PI / 2.0,
                )

                HorseMovieGait.CANTER -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 68.0,
                    trough = -70.0,
                    offsetPhase = Math.PI / 4.0,
                )
            }
            // 9 * PI / 8 is PI past the outside walk offset of PI / 8, which puts the two half a
            // stride apart.
            val fetlockHoofHindInsideFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.highShoulder(
                    phaseBase = strideSec,
                    peak = 68.0,
                    trough = -46.0,
                    offsetPhase = 9 * Math.PI / 8.0,
                    shoulderWidth = 1.85
                )

                HorseMovieGait.TROT -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 55.0,
                    trough = -54.0,
                    offsetPhase = 0.0,
                )

                HorseMovieGait.CANTER -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = 71.0,
                    trough = -58.0,
                    offsetPhase = 5 * Math.PI / 9.0,
                )
            }
            // Drives draw's upward shift of the whole figure; walk and trot bob twice per stride,
            // canter once. Trot spans -3.5 to 5.5, a midpoint of 1 and an amplitude of 4.5.
            val verticalDisplacement = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.sym(
                    phaseBase = strideSec / 2,
                    peak = 1.0,
                    trough = -0.5,
                    offsetPhase = 5 * Math.PI / 8.0
                )

                HorseMovieGait.TROT -> GaitFormula.sym(
                    phaseBase = strideSec / 2,
                    peak = 5.5,
                    trough = -3.5,
                    offsetPhase = 5 * Math.PI / 8.0
                )

                HorseMovieGait.CANTER -> GaitFormula.sym(
                    phaseBase = strideSec,
                    peak = 2.5,
                    trough = -2.5,
                    offsetPhase = 5 * Math.PI / 8.0
                )
            }
            // At trot the neck holds still at its average; with no neck metrics that is 10.0.
            val neckFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.sym(
                    phaseBase = strideSec / 2,
                    peak = neck.first,
                    trough = neck.second,
                    offsetPhase = -Math.PI / 2.0
                )

                HorseMovieGait.TROT -> GaitFormula.constant(
                    value = neck.third
                )

                HorseMovieGait.CANTER -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = neck.first,
                    trough = neck.second,
                    offsetPhase = Math.PI / 2.0
                )
            }
            // At walk the period is half a stride, so the head dips to its trough twice per
            // stride.
            val headFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.abs(
                    phaseBase = strideSec / 2,
                    peak = head.first,
                    trough = head.second,
                    offsetPhase = 0.0
                )

                HorseMovieGait.TROT -> GaitFormula.constant(
                    value = head.third
                )

                HorseMovieGait.CANTER -> GaitFormula.abs(
                    phaseBase = strideSec,
                    peak = head.first,
                    trough = head.second,
                    offsetPhase = -Math.PI / 2.0
                )
            }
            // The back line swings only at walk (twice per stride) and canter (once) and stays at
            // its average at trot; with no metrics that average is 0.0.
            val withersCroupFun = when (movieGait) {
                HorseMovieGait.WALK -> GaitFormula.sym(
                    phaseBase = strideSec / 2,
                    peak = withersCroup.first,
                    trough = withersCroup.second,
                    offsetPhase = -Math.PI / 2.0
                )

                HorseMovieGait.TROT -> GaitFormula.constant(
                    value = withersCroup.third
                )

                HorseMovieGait.CANTER -> GaitFormula.sym(
                    phaseBase = strideSec,
                    peak = withersCroup.first,
                    trough = withersCroup.second,
                    offsetPhase = 9 * Math.PI / 8.0
                )
            }
            // Arguments are positional and all of one type, so this order must match the
            // constructor's parameter list exactly; a swap still compiles but animates the wrong
            // segment.
            return HorseFigureRenderer(
                linesColor,
                elbowKneeFun,
                kneeFetlockFun,
                stifleHockFun,
                hockFetlockFun,
                fetlockHoofFun,
                fetlockHoofHindFun,
                elbowKneeInsideFun,
                kneeFetlockInsideFun,
                stifleHockInsideFun,
                hockFetlockInsideFun,
                fetlockHoofInsideFun,
                fetlockHoofHindInsideFun,
                verticalDisplacement,
                neckFun,
                headFun,
                withersCroupFun
            )
        }

    }

    /**
     * Paints the whole figure for one moment. time is in seconds and is fed unchanged to every
     * formula.
     */
    fun draw(canvas: Canvas, time: Double) {
        // Uniform fit: on a 450 by 480 canvas the ratios are 2 and 3, so scale is 2. The 450 by
        // 320 drawing is then centred with offsetX 0 and offsetY (480 - 320) / 2 = 80.
        val scale = minOf(
            canvas.width / VIEWPORT_WIDTH,
            canvas.height / VIEWPORT_HEIGHT
        )
        val offsetX = (canvas.width - VIEWPORT_WIDTH * scale) / 2f
        val offsetY = (canvas.height - VIEWPORT_HEIGHT * scale) / 2f

        // Restoring in finally undoes the transforms even if a draw call throws, leaving the
        // canvas state as the caller had it.
        canvas.save()
        try {
            with(canvas) {
                translate(offsetX, offsetY)
                scale(scale, scale)
                // Applied after scaling, so the shift is in viewport units; a positive
                // displacement moves the figure up, since y grows downward on a Canvas.
                translate(0f, -verticalDisplacement.getValue(time))

                // Each leg: two segments along the upper angle, then the lower segment and the hoof
                val leftFrontElbow = (-deg2rad(elbowKneeInsideFunction.getValue(time))).toDouble()
                // For an angle a, a segment of length L runs (L sin a, L cos a) from its start: a
                // = 0 points straight down, and a negative a points toward smaller x. Each angle
                // is absolute, not added to the angle of the segment above it.
                val leftFrontElbowSin = sin(leftFrontElbow).toFloat()
                val leftFrontElbowCos = cos(leftFrontElbow).toFloat()
                val leftFrontKnee = (-deg2rad(kneeFetlockInsideFunction.getValue(time))).toDouble()
                val leftFrontFetlock = (-deg2rad(fetlockHoofInsideFunction.getValue(time))).toDouble()
                // Elbow and knee lie on one ray from the front pivot (85, 87), at 15 and 30 units.
                // With a = -PI / 6 the elbow is at about (77.5, 100.0) and the knee at (70, 113).
                // The stretch from the pivot to the elbow gets no line.
                val leftFrontElbowX = 85 + 15 * leftFrontElbowSin
                val leftFrontElbowY = 87 + 15 * leftFrontElbowCos
                val leftFrontKneeX = 85 + 30 * leftFrontElbowSin
                val leftFrontKneeY = 87 + 30 * leftFrontElbowCos
                // The next segment is 20 units long and the hoof segment 8, each along its own
                // angle.
                val leftFrontFetlockX = leftFrontKneeX + 20 * sin(leftFrontKnee).toFloat()
                val leftFrontFetlockY = leftFrontKneeY + 20 * cos(leftFrontKnee).toFloat()
                val leftFrontHoofX = leftFrontFetlockX + 8 * sin(leftFrontFetlock).toFloat()
                val leftFrontHoofY = leftFrontFetlockY + 8 * cos(leftFrontFetlock).toFloat()

                // The Inside legs are painted first, so the body and the other legs painted later
                // overlap them.
                drawLine(leftFrontElbowX, leftFrontElbowY, leftFrontKneeX, leftFrontKneeY, linePaint)
                drawLine(leftFrontKneeX, leftFrontKneeY, leftFrontFetlockX, leftFrontFetlockY, linePaint)
                drawLine(leftFrontFetlockX, leftFrontFetlockY, leftFrontHoofX, leftFrontHoofY, linePaint)

                // Circles come after the lines so the joints sit on top of the segment ends.
                drawCircle(leftFrontElbowX, leftFrontElbowY, 2f, jointCirclePaint)
                drawCircle(leftFrontKneeX, leftFrontKneeY, 2f, jointCirclePaint)
                drawCircle(leftFrontFetlockX, leftFrontFetlockY, 2f, jointCirclePaint)
                drawCircle(leftFrontHoofX, leftFrontHoofY, 2f, jointCirclePaint)

                val leftBackStifle = (-deg2rad(stifleHockInsideFunction.getValue(time))).toDouble()
                val leftBackStifleSin = sin(leftBackStifle).toFloat()
                val leftBackStifleCos = cos(leftBackStifle).toFloat()
                val leftBackHock = (-deg2rad(hockFetlockInsideFunction.getValue(time))).toDouble()
                val leftBackFetlock = (-deg2rad(fetlockHoofHindInsideFunction.getValue(time))).toDouble()
                // Hind legs use the same geometry from the pivot (161, 87), 76 units toward larger
                // x than the front pivot.
                val leftBackStifleX = 161 + 15 * leftBackStifleSin
                val leftBackStifleY = 87 + 15 * leftBackStifleCos
                val leftBackHockX = 161 + 30 * leftBackStifleSin
                val leftBackHockY = 87 + 30 * leftBackStifleCos
                val leftBackFetlockX = leftBackHockX + 20 * sin(leftBackHock).toFloat()
                val leftBackFetlockY = leftBackHockY + 20 * cos(leftBackHock).toFloat()
                val leftBackHoofX = leftBackFetlockX + 8 * sin(leftBackFetlock).toFloat()
                val leftBackHoofY = leftBackFetlockY + 8 * cos(leftBackFetlock).toFloat()

                drawLine(leftBackStifleX, leftBackStifleY, leftBackHockX, leftBackHockY, linePaint)
                drawLine(leftBackHockX, leftBackHockY, leftBackFetlockX, leftBackFetlockY, linePaint)
                drawLine(leftBackFetlockX, leftBackFetlockY, leftBackHoofX, leftBackHoofY, linePaint)

                drawCircle(leftBackStifleX, leftBackStifleY, 2f, jointCirclePaint)
                drawCircle(leftBackHockX, leftBackHockY, 2f, jointCirclePaint)
                drawCircle(leftBackFetlockX, leftBackFetlockY, 2f, jointCirclePaint)
                drawCircle(leftBackHoofX, leftBackHoofY, 2f, jointCirclePaint)

                val withersCroupAngle = (-deg2rad(withersCroupFunction.getValue(time))).toDouble()
                val neckPhase = (-deg2rad(neckFunction.getValue(time))).toDouble()
                val neckSin = sin(neckPhase).toFloat()
                val neckCos = cos(neckPhase).toFloat()
                val headPhase = (-deg2rad(headFunction.getValue(time))).toDouble()
                val headSin = sin(headPhase).toFloat()
                val headCos = cos(headPhase).toFloat()
                // The croup end lies 60 units from the hinge at (98, 36) along (cos a, sin a), so
                // angle 0 points toward larger x. The withers point uses the neck angle instead
                // and lies 66 units toward smaller x at angle 0.
                val croupX = 98 + 60 * cos(withersCroupAngle).toFloat()
                val croupY = 36 + 60 * sin(withersCroupAngle).toFloat()
                val withersX = 98 - 66 * neckCos
                val withersY = 36 + 66 * neckSin
                // The head joint sits 70 units out along the neck direction plus 15 along the head
                // angle, and the nose 26 units further. With both angles 0, the head is at (28,
                // 51) and the nose at (28, 77).
                val headX = 98 - 70 * neckCos + 15 * headSin
                val headY = 36 + 70 * neckSin + 15 * headCos
                val noseX = headX + 26 * headSin
                val noseY = headY + 26 * headCos

                // Only the two back lines and the head-to-nose line are drawn; no line joins the
                // withers point to the head joint.
                drawLine(withersX, withersY, 98f, 36f, linePaint)
                drawLine(croupX, croupY, 98f, 36f, linePaint)
                drawLine(headX, headY, noseX, noseY, linePaint)

                drawCircle(withersX, withersY, 2f, jointCirclePaint)
                // The hinge shared by both back lines gets a circle too.
                drawCircle(98f, 36f, 2f, jointCirclePaint)
                drawCircle(croupX, croupY, 2f, jointCirclePaint)
                drawCircle(headX, headY, 2f, jointCirclePaint)
                drawCircle(noseX, noseY, 2f, jointCirclePaint)

                // The formulas without Inside drive these last two legs, which are therefore
                // painted over everything else; the geometry matches the inside legs.
                val rightFrontElbow = (-deg2rad(elbowKneeFunction.getValue(time))).toDouble()
                val rightFrontElbowSin = sin(rightFrontElbow).toFloat()
                val rightFrontElbowCos = cos(rightFrontElbow).toFloat()
                val rightFrontKnee = (-deg2rad(kneeFetlockFunction.getValue(time))).toDouble()
                val rightFrontFetlock = (-deg2rad(fetlockHoofFunction.getValue(time))).toDouble()
                val rightFrontElbowX = 85 + 15 * rightFrontElbowSin
                val rightFrontElbowY = 87 + 15 * rightFrontElbowCos
                val rightFrontKneeX = 85 + 30 * rightFrontElbowSin
                val rightFrontKneeY = 87 + 30 * rightFrontElbowCos
                val rightFrontFetlockX = rightFrontKneeX + 20 * sin(rightFrontKnee).toFloat()
                val rightFrontFetlockY = rightFrontKneeY + 20 * cos(rightFrontKnee).toFloat()
                val rightFrontHoofX = rightFrontFetlockX + 8 * sin(rightFrontFetlock).toFloat()
                val rightFrontHoofY = rightFrontFetlockY + 8 * cos(rightFrontFetlock).toFloat()

                drawLine(rightFrontElbowX, rightFrontElbowY, rightFrontKneeX, rightFrontKneeY, linePaint)
                drawLine(rightFrontKneeX, rightFrontKneeY, rightFrontFetlockX, rightFrontFetlockY, linePaint)
                drawLine(rightFrontFetlockX, rightFrontFetlockY, rightFrontHoofX, rightFrontHoofY, linePaint)

                drawCircle(rightFrontElbowX, rightFrontElbowY, 2f, jointCirclePaint)
                drawCircle(rightFrontKneeX, rightFrontKneeY, 2f, jointCirclePaint)
                drawCircle(rightFrontFetlockX, rightFrontFetlockY, 2f, jointCirclePaint)
                drawCircle(rightFrontHoofX, rightFrontHoofY, 2f, jointCirclePaint)

                val rightBackStifle = (-deg2rad(stifleHockFunction.getValue(time))).toDouble()
                val rightBackStifleSin = sin(rightBackStifle).toFloat()
                val rightBackStifleCos = cos(rightBackStifle).toFloat()
                val rightBackHock = (-deg2rad(hockFetlockFunction.getValue(time))).toDouble()
                val rightBackFetlock = (-deg2rad(fetlockHoofHindFunction.getValue(time))).toDouble()
                val rightBackStifleX = 161 + 15 * rightBackStifleSin
                val rightBackStifleY = 87 + 15 * rightBackStifleCos
                val rightBackHockX = 161 + 30 * rightBackStifleSin
                val rightBackHockY = 87 + 30 * rightBackStifleCos
                val rightBackFetlockX = rightBackHockX + 20 * sin(rightBackHock).toFloat()
                val rightBackFetlockY = rightBackHockY + 20 * cos(rightBackHock).toFloat()
                val rightBackHoofX = rightBackFetlockX + 8 * sin(rightBackFetlock).toFloat()
                val rightBackHoofY = rightBackFetlockY + 8 * cos(rightBackFetlock).toFloat()

                drawLine(rightBackStifleX, rightBackStifleY, rightBackHockX, rightBackHockY, linePaint)
                drawLine(rightBackHockX, rightBackHockY, rightBackFetlockX, rightBackFetlockY, linePaint)
                drawLine(rightBackFetlockX, rightBackFetlockY, rightBackHoofX, rightBackHoofY, linePaint)

                drawCircle(rightBackStifleX, rightBackStifleY, 2f, jointCirclePaint)
                drawCircle(rightBackHockX, rightBackHockY, 2f, jointCirclePaint)
                drawCircle(rightBackFetlockX, rightBackFetlockY, 2f, jointCirclePaint)
                drawCircle(rightBackHoofX, rightBackHoofY, 2f, jointCirclePaint)
            }
        } finally {
            canvas.restore()
        }
    }

}
