package com.eldario.app.ml.horses.movies

/**
 * rawValue is the string the manager matches against the gait prop.
 */
enum class HorseMovieGait(val rawValue: String)
{
    WALK("walk"),
    TROT("trot"),
    CANTER("canter")
}
