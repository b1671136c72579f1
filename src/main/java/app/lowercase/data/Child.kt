package app.lowercase.data

/**
 * one kid's details.
 * [name] is the child's name, [birthYear] the year they were born.
 */
data class Child(
    val name: String,
    val birthYear: Int
)
