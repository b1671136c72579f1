/*
 * Four tabs, each with a fixed label string; ordinal follows declaration order.
 */
package app.lowercase.ui

enum class Tab(val label: String) { MESSAGES("Messages"), CALENDAR("Calendar"), EXPENSES("Expenses"), RECORD("Record") }
