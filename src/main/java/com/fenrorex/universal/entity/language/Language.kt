package com.fenrorex.universal.entity.language

/**
 * A language as each engine names it: [recognition] for the recognizer, [synthesis] for the voice.
 */
data class Language(val recognition: Recognition, val synthesis: Synthesis) {
    data class Recognition(val language: String)

    data class Synthesis(val language: String, val voicer: String)
}
