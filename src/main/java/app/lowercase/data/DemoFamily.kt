package app.lowercase.data

/**
 * The result of opening a demo family: its id and the seat code to use.
 */
data class DemoFamily(val fid: String, val seatCode: String)
