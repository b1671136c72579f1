package app.lowercase.shared

/** Lifecycle of a ledger item. */
enum class ExpenseStatus(val id: String) {
    REQUESTED("requested"), PAID("paid");

    /**
     * Case-sensitive lookup by id; anything else, including null, gives null.
     */
    companion object { fun of(id: String?) = entries.find { it.id == id } }
}
