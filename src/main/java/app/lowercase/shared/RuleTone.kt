package app.lowercase.shared

data class RuleTone(val level: ToneLevel, val spans: List<LocatedSpan>)
