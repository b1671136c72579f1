/*
 * Lets a cloud model answer a custody-calendar question through three tools, without changing the
 * schedule itself. askCalendar builds a system prompt from a configured template plus the
 * children, handoff time and this month's first owner. It then opens a tool chat and passes each
 * batch of tool calls to runCalendarTool, whose JSON results go back to the model. runCalendarTool
 * only reads ctx and appends drafts to one shared proposals list, which comes back with the final
 * text. Every outcome except cancellation is passed to record before returning.
 */
package app.lowercase.ai

import app.lowercase.config.ConfigKey
import app.lowercase.config.fill
import app.lowercase.shared.Seat
import app.lowercase.shared.jsRegex
import app.lowercase.shared.jsTrim
import app.lowercase.shared.monthGrid
import app.lowercase.shared.ownerOn

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// In-cloud calendar assist: the model reads the custody schedule and drafts
// swap/event proposals through tool calls; the other parent must accept them.

private const val MAX_RANGE_DAYS = 62

/**
 * The trailing list on two tools names note, time and child, the arguments runCalendarTool treats
 * as optional.
 */
val CALENDAR_TOOLS = listOf(
    ToolDeclaration("getSchedule", "Who has the children on each day of a date range (inclusive). Dates are YYYY-MM-DD.", listOf("from", "to")),
    ToolDeclaration("proposeSwap",
        "Propose a custody trade: the user gives up `give` (a day they have the children) and takes `take` (a day the other parent has them). Creates a proposal the other parent must accept.",
        listOf("give", "take", "note"), listOf("note")),
    ToolDeclaration("addEvent",
        "Propose a calendar event, e.g. a school concert or a dentist appointment. Creates a proposal the other parent must accept.",
        listOf("title", "date", "time", "child"), listOf("time", "child")),
)

/**
 * Only the shape is checked, so 2024-13-45 passes here but fails LocalDate.parse in days, giving
 * an empty days array rather than an error.
 */
private val DATE = jsRegex("\\d{4}-\\d{2}-\\d{2}")
/**
 * Shape only: 99:99 is accepted.
 */
private val TIME = jsRegex("\\d{2}:\\d{2}")

// Enumerates the dates from..to (inclusive), empty if either date does not parse.
private fun days(from: String, to: String): List<String> {
    val start = try { LocalDate.parse(from) } catch (e: DateTimeParseException) { return emptyList() }
    val end = try { LocalDate.parse(to) } catch (e: DateTimeParseException) { return emptyList() }
    val out = mutableListOf<String>()
    // At most MAX_RANGE_DAYS days are listed.
    var d = start
    // If to is before from the list stays empty; 2024-01-01 to 2024-12-31 is cut after 62 days,
    // ending at 2024-03-02.
    while (!d.isAfter(end) && out.size < MAX_RANGE_DAYS) { out.add(d.toString()); d = d.plusDays(1) }
    return out
}

fun runCalendarTool(call: ToolCall, ctx: CalendarContext, proposals: MutableList<ProposalDraft>): JsonObject {
    // A missing argument, or one stringOrNull maps to null, becomes an empty string, so the later
    // checks reject it.
    fun str(k: String): String = stringOrNull(call.args[k])?.jsTrim() ?: ""
    fun isDate(s: String): Boolean = DATE.matcher(s).matches()

    return when (call.name) {
        "getSchedule" -> {
            val from = str("from")
            val to = str("to")
            if (!isDate(from) || !isDate(to))
                obj("error" to "dates must be YYYY-MM-DD")
            else obj("days" to JsonArray(days(from, to).map {
                // Owners come from ownerOn over the base custody and ctx.overrides together.
                obj("date" to it, "with" to ctx.names[ownerOn(it, ctx.custody, ctx.overrides)])
            }))
        }
        "proposeSwap" -> {
            val give = str("give")
            val take = str("take")
            if (!isDate(give) || !isDate(take)) obj("error" to "dates must be YYYY-MM-DD")
            else if (ownerOn(give, ctx.custody, ctx.overrides) != ctx.me)
                obj("error" to "$give is not ${ctx.names[ctx.me]}'s day")
            else if (ownerOn(take, ctx.custody, ctx.overrides) == ctx.me)
                obj("error" to "$take is already ${ctx.names[ctx.me]}'s day")
            else {
                val payload = linkedMapOf("give" to give, "take" to take)
                // An empty note is left out; a longer one is cut to 300 characters.
                if (str("note").isNotEmpty()) payload["note"] = str("note").take(300)
                proposals.add(ProposalDraft(ProposalType.SWAP, payload))
                // Tells the model which parent must accept, the seat opposite ctx.me.
                obj("proposed" to true, "waitingFor" to ctx.names[ctx.me.other])
            }
        }
        "addEvent" -> {
            val title = str("title")
            val date = str("date")
            if (title.isEmpty() || !isDate(date)) obj("error" to "title and YYYY-MM-DD date are required")
            else {
                val payload = linkedMapOf("title" to title.take(200), "date" to date)
                // A badly formed time is dropped silently rather than failing the call, unlike a
                // bad date.
                if (TIME.matcher(str("time")).matches()) payload["time"] = str("time")
                if (str("child").isNotEmpty()) payload["child"] = str("child").take(100)
                proposals.add(ProposalDraft(ProposalType.EVENT, payload))
                obj("proposed" to true)
            }
        }
        else -> obj("error" to "unknown tool ${call.name}")
    }
}

/**
 * JsonArray values are kept as they are; any value that is not a String, Boolean or JsonArray
 * becomes its toString text.
 */
private fun obj(vararg pairs: Pair<String, Any>): JsonObject =
    JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            is String -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is JsonArray -> v
            else -> JsonPrimitive(v.toString())
        }
    })

suspend fun Router.askCalendar(question: String, ctx: CalendarContext): AIResult<CalendarAnswer> {
    val feature = FeatureId.CALENDAR
    val requested = requestedMode(ConfigKey.MODE_CALENDAR)

    // With the cloud blocked, no model is called and the user is pointed to the swap form, with
    // Source.RULES and no answer.
    cloudBlocked()?.let { reason ->
        val r = AIResult<CalendarAnswer>(null, Source.RULES, 0, "none", null, "$reason: use the swap form")
        record(feature, requested, r)
        return r
    }

    val today = ctx.today
    // today must be YYYY-MM-DD: 2024-06-15 gives year 2024 and month 6.
    val month = monthGrid(
        today.substring(0, 4).toInt(), today.substring(5, 7).toInt(),
        ctx.custody, ctx.overrides,
    )
    val system = fill(
        config.cfg(ConfigKey.PROMPT_CALENDAR),
        mapOf("today" to today, "me" to ctx.names[ctx.me]),
    ) + "\nChildren: ${ctx.kidNames.joinToString(", ")}. " +
        "Handoffs at ${ctx.custody.handoffTime}. This month starts with ${ctx.names[month.firstOrNull()?.owner ?: Seat.A]}."
    val modelId = config.cfg(ConfigKey.MODEL_MAIN)
    val proposals = mutableListOf<ProposalDraft>()
    val t = now()
    try {
        val chat = gateway.toolChat(ToolChatRequest(modelId, system, CALENDAR_TOOLS, 400))
        var reply = chat.send(question)

        // At most four rounds of tool calls, each answered with the tools' results.
        var round = 0
        // After four rounds the last reply is used as is, even if it still asks for tools.
        while (round < 4 && reply.calls.isNotEmpty()) {
            // proposals grows across all rounds, so drafts from earlier rounds are kept.
            val results = reply.calls.map { ToolResult(it.name, runCalendarTool(it, ctx, proposals), it.id) }
            reply = chat.respond(results)
            round++
        }

        // toList copies the drafts so the answer no longer shares the working list.
        val answer = CalendarAnswer(proposals.toList(), reply.text.jsTrim())
        val r = AIResult(
            answer, Source.IN_CLOUD, now() - t, modelId,
            "your question and the custody days the model asked for",
        )
        record(feature, requested, r)
        return r
    } catch (e: CancellationException) {
        // Cancellation is rethrown unrecorded so coroutine cancellation is not counted as a model
        // failure.
        throw e
    } catch (e: Exception) {
        val r = AIResult<CalendarAnswer>(null, Source.IN_CLOUD, now() - t, modelId, null, shortError(e))
        record(feature, requested, r)
        return r
    }
}
