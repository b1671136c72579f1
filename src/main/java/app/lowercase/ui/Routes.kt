/*
 * Names the navigation destinations; the seat route takes an optional code query argument.
 */
package app.lowercase.ui

/** Navigation route names. */
object Routes {
    /** The seat screen, with an optional code argument. */
    const val SEAT = "seat?code={code}"
    const val HOOD = "hood"
    /** The live family record. */
    const val APP = "app"
}
