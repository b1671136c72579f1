/*
 * Unit tests of the model-backed features, run through a Router fed by FakeGateway with no Android
 * runtime. The calendar context fixes custody from 2026-01-05 with seat A and sets today to
 * 2026-01-08, so schedule answers and swap checks can be traced by date. Each test queues replies
 * and calls one Router feature. It then checks the cleaned result, what reached the gateway and
 * the receipts written.
 */
package app.lowercase.ai

import app.lowercase.config.ConfigKey
import app.lowercase.shared.Custody
import app.lowercase.shared.CustodyPattern
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.Seat
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FeaturesTest {
    private val gateway = FakeGateway()
    private val receipts = Receipts()
    /**
     * The last argument reports the cloud as reachable, so routes depend only on config modes
     * until setOverride is called.
     */
    private val router = Router(testConfig(), gateway, receipts, { true })
    private val ctx = CalendarContext(
        Custody(CustodyPattern.ALT_WEEK, "2026-01-05", Seat.A, "17:00"), emptyList(), "2026-01-08", Seat.A,
        SeatNames("Maya", "Dan"), listOf("Ava"),
    )

    /**
     * Builds a tool call whose arguments are all JSON strings and whose id is derived from the
     * tool name.
     */
    private fun call(name: String, vararg args: Pair<String, String>) = ToolCall(name, args.associate { it.first to JsonPrimitive(it.second) }, "id-$name")

    @Test
    fun normaliseReceipt() {
        // 43.256 is rounded to two places as 43.26, and the currency is upper-cased. A blank
        // merchant becomes null, a date without zero padding is dropped, and an unknown category
        // falls back to OTHER.
        val r = normaliseReceipt(Json.parseToJsonElement(
            """{"amount":43.256,"currency":"usd","merchant":"  ","date":"2026-3-5","category":"toys"}""",
        ) as JsonObject)
        assertEquals(43.26, r!!.amount!!, 0.0)
        assertEquals(listOf("USD", null, null, ExpenseCategory.OTHER), listOf(r.currency, r.merchant, r.date, r.category))
        // A negative amount is not kept. The safe call covers both a null result and a result with
        // a null amount.
        assertNull(normaliseReceipt(Json.parseToJsonElement("""{"amount":-1}""") as JsonObject)?.amount)
    }

    @Test
    fun calendarToolsAndTheirLoop() = runBlocking {
        val drafts = mutableListOf<ProposalDraft>()
        // The 11th ends the first week counted from 2026-01-05 and the 12th starts the next, so
        // the two days go to different parents.
        val days = runCalendarTool(call("getSchedule", "from" to "2026-01-11", "to" to "2026-01-12"), ctx, drafts)
        assertEquals("""{"days":[{"date":"2026-01-11","with":"Maya"},{"date":"2026-01-12","with":"Dan"}]}""", days.toString())
        // A swap must give away a day that belongs to the asking seat. 2026-01-12 does not, so the
        // tool returns an error object and adds no draft.
        assertEquals("""{"error":"2026-01-12 is not Maya's day"}""",
            runCalendarTool(call("proposeSwap", "give" to "2026-01-12", "take" to "2026-01-13"), ctx, drafts).toString())
        assertEquals(0, drafts.size)

        // There are three scripted turns. The first answers send with a swap call, and the second
        // answers respond with an event call. The third has no calls, which ends the loop and
        // makes its trimmed text the answer.
        gateway.toolReplies += ToolReply("", listOf(call("proposeSwap", "give" to "2026-01-09", "take" to "2026-01-13", "note" to "dentist")))
        gateway.toolReplies += ToolReply("", listOf(call("addEvent", "title" to "Concert", "date" to "2026-01-20", "time" to "7pm")))
        gateway.toolReplies += ToolReply(" Both sent. ", emptyList())
        val r = router.askCalendar("Swap Friday for Tuesday and add the concert", ctx)
        assertEquals("Both sent.", r.data?.answer)
        // The event draft keeps only the title and date; the "7pm" time argument does not appear
        // in it.
        assertEquals(listOf(
            ProposalDraft(ProposalType.SWAP, mapOf("give" to "2026-01-09", "take" to "2026-01-13", "note" to "dentist")),
            ProposalDraft(ProposalType.EVENT, mapOf("title" to "Concert", "date" to "2026-01-20")),
        ), r.data?.proposals)
        // The first tool result sent back reports the swap as proposed and waiting on the other
        // parent.
        assertEquals("""{"proposed":true,"waitingFor":"Dan"}""", gateway.toolResults[0][0].response.toString())

        // Calendar is only_in_cloud in testConfig, so forced offline it never reaches the gateway,
        // whose tool queue is now empty. It returns a note pointing to the swap form instead.
        router.setOverride(RouteOverride.OFFLINE)
        assertEquals("offline: use the swap form", router.askCalendar("x", ctx).note)
        // There are two receipts: one for the tool-loop call and one for the refused offline call.
        assertEquals(2, receipts.list().size)
    }

    @Test
    fun replyChatInTheCloudThenOnTheDevice() = runBlocking {
        val lines = listOf(ThreadLine(Seat.B, "Where is the jacket?"), ThreadLine(Seat.A, "At school"))
        val chat = router.startReplyChat(lines, Seat.A, SeatNames("Maya", "Dan"))
        gateway.reply(" Say it's at school. ")
        val first = chat.send("What do I say?")
        assertEquals("Say it's at school.", first.data)
        assertEquals("the last 20 messages of the thread and your question", first.leftDevice)
        // The system prompt ends with the thread, one line per message, each prefixed by the
        // display name for its author's seat.
        assertEquals(true, gateway.chats[0].system.endsWith("Dan: Where is the jacket?\nMaya: At school"))
        gateway.reply("Keep it short.")
        chat.send("And then?")
        // The second chat request carries the first exchange as history: the user turn, then the
        // trimmed model answer.
        assertEquals(listOf(ChatTurn(true, "What do I say?"), ChatTurn(false, "Say it's at school.")), gateway.chats[1].history)

        // Offline with an available device model, the chat is answered through a single generate
        // call. Its prompt ends with the question, and the result is labelled with
        // ON_DEVICE_MODEL_LABEL.
        router.setOverride(RouteOverride.OFFLINE)
        gateway.device = DeviceStatus.AVAILABLE
        gateway.reply("Offline answer", Source.ON_DEVICE)
        val offline = chat.send("Anything else?")
        assertEquals(Source.ON_DEVICE, offline.source)
        assertEquals(ON_DEVICE_MODEL_LABEL, offline.model)
        assertEquals(true, gateway.requests[0].prompt.endsWith("Question: Anything else?"))

        // An on-device-only mode keeps the thread off the cloud even with the cloud reachable.
        val deviceOnly = Router(testConfig(ConfigKey.MODE_REPLY to "only_on_device"), gateway, receipts, { true })
        gateway.reply("Local answer", Source.ON_DEVICE)
        assertEquals("Local answer", deviceOnly.startReplyChat(lines, Seat.A, SeatNames("Maya", "Dan")).send("Q").data)
        // chats is still two, so the device-only router answered through generate rather than
        // chat.
        assertEquals(2, gateway.chats.size)
    }

    @Test
    fun danReplyIsCleanedAndAwayOffline() = runBlocking {
        val thread = listOf(ThreadLine(Seat.A, "Can you take Friday?"))
        // The reply loses its leading speaker label and surrounding quotes.
        gateway.reply("Dan: \"Sure, Friday works.\"")
        assertEquals("Sure, Friday works.", router.danReply(thread).data)
        // The prompt is the thread with author names, then a blank line, then the instruction.
        assertEquals("Maya: Can you take Friday?\n\nWrite Dan's next message.", gateway.requests[0].prompt)
        // A hostile draft is not passed on; a fixed mild reply takes its place.
        gateway.reply("You'll regret this")
        assertEquals("Fine. Let me check and get back to you.", router.danReply(thread).data)
        // Offline, the bot sends nothing: data is null and the note says it is away.
        router.setOverride(RouteOverride.OFFLINE)
        val away = router.danReply(thread)
        assertNull(away.data)
        assertEquals("offline: Dan is away", away.note)
        // Receipts are listed newest first, so index 1 is the second cloud call, which used the
        // lite model from testConfig.
        assertEquals(ConfigKey.MODEL_LITE.let { "gemini-lite" }, receipts.list()[1].model)
    }
}
