package app.lowercase.data

/**
 * The result of a family creation: the new family's id and its invite code.
 */
data class CreatedFamily(val fid: String, val inviteCode: String)
