package app.lowercase.shared

/**
 * Who owes whom for custody expenses, exact to the cent.
 */

private const val MAX_SAFE_INTEGER: Long = 9007199254740991L

/** a split is whole percents for seat a and seat b summing to exactly 100. */
private fun assertSplit(split: SplitPct) {
    require(
        split.a in 0..100 && split.b in 0..100 && split.a + split.b == 100,
    ) { "split must be whole percents summing to 100: ${split.a}/${split.b}" }
}

/** One expense against a split. Rounds the owed share half-up to a whole cent. */
fun splitExpense(amountCents: Long, paidBy: Seat, split: SplitPct): SplitResult {
    // The top bound is 2^53 - 1; times at most 100 it still fits in a Long.
    require(amountCents in 0..MAX_SAFE_INTEGER) { "amount must be whole, non-negative cents: $amountCents" }
    assertSplit(split)
    val owedBy = paidBy.other
    // Half-up rounding, e.g. 1001 cents at 50%: (50050 + 50) / 100 = 501.
    val owedCents = (amountCents * split.get(owedBy) + 50) / 100
    return SplitResult(owedBy, owedCents)
}

/**
 * amountCents as a Double. It must be finite and whole; a value carrying a
 * fraction is not whole cents and is refused rather than floored.
 */
fun splitExpense(amountCents: Double, paidBy: Seat, split: SplitPct): SplitResult {
    // NaN and infinities fail the bound, and 1.5 fails the floor test. A negative whole value
    // passes here and is refused by the Long overload.
    require(kotlin.math.abs(amountCents) <= Double.MAX_VALUE && amountCents == kotlin.math.floor(amountCents)) {
        "amount must be whole, non-negative cents: $amountCents"
    }
    return splitExpense(amountCents.toLong(), paidBy, split)
}

/** Only REQUESTED expenses count toward the running balance. */
fun balance(expenses: List<BalanceItem>, split: SplitPct): Balance {
    assertSplit(split)
    var bOwesA = 0L
    for (e in expenses) {
        if (e.status != ExpenseStatus.REQUESTED) continue
        val r = splitExpense(e.amountCents, e.paidBy, split)
        // A positive total means B owes A; shares A owes are subtracted.
        bOwesA += if (r.owedBy == Seat.B) r.owedCents else -r.owedCents
    }
    // A zero balance has no debtor.
    if (bOwesA == 0L) return Balance(null, 0L)
    return if (bOwesA > 0) Balance(Seat.B, bOwesA) else Balance(Seat.A, -bOwesA)
}
