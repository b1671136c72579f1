package app.lowercase.shared

/** Category of an extracted fact. */
enum class FactKind(val id: String) {
    /**
     * Each id is the lowercase constant name; renaming a constant leaves its id unchanged.
     */
    WEEKDAY("weekday"), DATE("date"), TIME("time"), MONEY("money"), NAME("name"), PLACE("place")
}
