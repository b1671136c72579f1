/*
 * A fixed set of cost categories, each tied to a lowercase id string.
 */
package app.lowercase.shared

/** The cost categories the ledger understands. */
enum class ExpenseCategory(val id: String) {
    MEDICAL("medical"), SCHOOL("school"), ACTIVITIES("activities"), CLOTHING("clothing"),
    FOOD("food"), CHILDCARE("childcare"), OTHER("other");

    /**
     * Gives null for a null or unknown id rather than throwing.
     */
    companion object { fun of(id: String?) = entries.find { it.id == id } }
}
