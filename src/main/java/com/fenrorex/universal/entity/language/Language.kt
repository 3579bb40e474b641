/*
 * Pairs a recognition language code with a synthesis language and voice name.
 */
package com.fenrorex.universal.entity.language

data class Language(val recognition: Recognition, val synthesis: Synthesis) {
    data class Recognition(val language: String)

    data class Synthesis(val language: String, val voicer: String)
}
