/*
 * Pins the custody calendar, expense splits, the running balance and the message hash chain by
 * example. The fixture alternates weeks from Monday 2026-01-05, with Seat.A holding that first
 * week. ownerOn answers for one date, and monthGrid gives one entry per day, flagging a handoff
 * where the owner changes. Overrides reassign single dates.
 */
package app.lowercase.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LedgerTest {
    private val custody = Custody(CustodyPattern.ALT_WEEK, "2026-01-05", Seat.A, "17:00")

    @Test
    fun custodySchedule() {
        // Weeks run Monday to Sunday: the 11th is still Seat.A's, the 12th starts Seat.B's week,
        // and the week before the anchor is Seat.B's too.
        assertEquals(Seat.A, ownerOn("2026-01-11", custody))
        assertEquals(Seat.B, ownerOn("2026-01-12", custody))
        assertEquals(Seat.B, ownerOn("2026-01-04", custody))
        assertEquals(Seat.A, ownerOn("2026-01-12", custody, listOf(Override("2026-01-12", Seat.A))))
        val jan = monthGrid(2026, 1, custody)
        assertEquals(31, jan.size)
        assertEquals(listOf("2026-01-05", "2026-01-12", "2026-01-19", "2026-01-26"), jan.filter { it.handoff }.map { it.date })
        val swapped = monthGrid(2026, 1, custody, listOf(Override("2026-01-01", Seat.A)))
        // Giving January 1 to Seat.A flags both the 1st, against December 31, and the 2nd, which
        // goes back to Seat.B.
        assertEquals(listOf(true, true), swapped.take(2).map { it.handoff })
        assertEquals(31, monthGrid(2025, 12, custody).size)
        assertThrows(IllegalArgumentException::class.java) { ownerOn("2026-01-01", custody.copy(anchor = "2026-01-06")) }
        assertThrows(IllegalArgumentException::class.java) { ownerOn("2026-02-30", custody) }
        assertThrows(IllegalArgumentException::class.java) { monthGrid(2026, 13, custody) }
    }

    @Test
    fun splitsAndBalance() {
        // Half of 1001 cents is 500.5; the non-payer is expected to owe 501.
        assertEquals(SplitResult(Seat.B, 501), splitExpense(1001L, Seat.A, SplitPct(50, 50)))
        assertEquals(SplitResult(Seat.A, 400), splitExpense(1000.0, Seat.B, SplitPct(40, 60)))
        assertThrows(IllegalArgumentException::class.java) { splitExpense(10.5, Seat.A, SplitPct(50, 50)) }
        assertThrows(IllegalArgumentException::class.java) { splitExpense(-1L, Seat.A, SplitPct(50, 50)) }
        assertThrows(IllegalArgumentException::class.java) { splitExpense(100L, Seat.A, SplitPct(60, 50)) }
        val items = listOf(
            BalanceItem(Seat.A, 1000, ExpenseStatus.REQUESTED),
            BalanceItem(Seat.B, 400, ExpenseStatus.REQUESTED),
            BalanceItem(Seat.B, 9000, ExpenseStatus.PAID),
        )
        // Only REQUESTED items count: B owes 500 for A's 1000 and A owes 200 for B's 400, so B
        // owes a net 300.
        assertEquals(Balance(Seat.B, 300), balance(items, SplitPct(50, 50)))
        assertEquals(Balance(null, 0), balance(items.take(1) + BalanceItem(Seat.B, 1000, ExpenseStatus.REQUESTED), SplitPct(50, 50)))
    }

    @Test
    fun chainHashIsSha256OverThePreviousHash() {
        val canonical = canonicalMessage(Seat.A, "text", "hi", null, 1L)
        assertEquals(64, chainHash("0".repeat(64), canonical).length)
        assertEquals(chainHash("0".repeat(64), canonical), chainHash("0".repeat(64), canonicalMessage(Seat.A, "text", "hi", null, 1L)))
        // A null field and an empty string must give different canonical text.
        assertEquals(false, canonical == canonicalMessage(Seat.A, "text", "hi", "", 1L))
    }
}
