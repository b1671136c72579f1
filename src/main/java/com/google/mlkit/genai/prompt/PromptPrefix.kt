package com.google.mlkit.genai.prompt

import java.util.Objects

/**
 * Defines a prompt prefix that can be used for prefix caching.
 *
 *
 * Prompt prefix refers to the initial segment of a larger prompt that remains constant across
 * all requests. This invariant part of the prompt typically defines core instructions,
 * guidelines, or context for the model. The variant part, which follows the prompt prefix,
 * contains the specific information that changes with each individual [GenerativeModel.generateContent] call.
 *
 *
 * Besides the text, the prefix can also request caching of the system instructions and of the
 * tools.
 */
class PromptPrefix(
    /** Returns the textual content of this prompt prefix.  */
    val textString: String
) {
    /** Controls whether the system instructions should be cached.  */
    private var cacheSystemInstruction: Boolean = false

    /** Controls whether the tools should be cached.  */
    private var cacheTools: Boolean = false

    /**
     * The flags are set after delegating to the primary constructor, which leaves both false, so
     * omitting either assignment silently disables that caching.
     */
    constructor(
        textString: String,
        cacheSystemInstruction: Boolean,
        cacheTools: Boolean
    ) : this(textString) {
        this.cacheSystemInstruction = cacheSystemInstruction
        this.cacheTools = cacheTools
    }

    /** Creates a prefix with empty text that only controls caching of instructions and tools.  */
    constructor(
        cacheSystemInstruction: Boolean,
        cacheTools: Boolean
    ) : this("", cacheSystemInstruction, cacheTools)

    fun shouldCacheSystemInstruction(): Boolean {
        return cacheSystemInstruction
    }

    fun shouldCacheTools(): Boolean {
        return cacheTools
    }

    /**
     * Destructuring yields only the text, because the caching flags have no component functions.
     */
    operator fun component1(): String {
        return textString
    }

    /** Returns a new prefix with the given text and the caching flags of this instance.  */
    fun copy(textString: String): PromptPrefix {
        // Keeps both caching flags, so copying a prefix that caches tools with new text still
        // caches tools.
        return PromptPrefix(textString, cacheSystemInstruction, cacheTools)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PromptPrefix) {
            return false
        }
        // All three fields count, so ("a", true, false) is not equal to a prefix built from "a"
        // alone.
        return textString == other.textString &&
            cacheSystemInstruction == other.cacheSystemInstruction &&
            cacheTools == other.cacheTools
    }

    /**
     * Hashes the same three fields that equals compares, so equal prefixes share a hash code.
     */
    override fun hashCode(): Int {
        return Objects.hash(textString, cacheSystemInstruction, cacheTools)
    }

    override fun toString(): String {
        // The caching flags are only shown when at least one of them is set.
        if (!cacheSystemInstruction && !cacheTools) {
            return ("PromptPrefix(textString="
                    + textString
                    + ")")
        }
        return ("PromptPrefix(textString="
                + textString
                + ", cacheSystemInstruction="
                + cacheSystemInstruction
                + ", cacheTools="
                + cacheTools
                + ")")
    }
}
