/*
 * Parses the default strings.xml and each translated one from the source tree, then compares key
 * sets and each string's sorted list of format placeholders. A translation may therefore reorder
 * arguments but not drop, add or change one.
 */
package com.gallanex.kit.i18n

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test

/** Every language folder holds every default string, with the same format arguments. */
class TranslationsCompleteTest {
    private fun strings(folder: String): Map<String, String> {
        // The path is relative, so the test must run with the module folder as the working
        // directory.
        val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("src/main/res/$folder/strings.xml")).getElementsByTagName("string")
        return (0 until nodes.length).associate { nodes.item(it).attributes.getNamedItem("name").nodeValue to nodes.item(it).textContent }
    }

    /**
     * Matches Java format specifiers such as %1$s, %d, %.2f and %%. Sorting makes positional
     * arguments order-free.
     */
    private fun arguments(text: String) = Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]").findAll(text).map { it.value }.sorted().toList()

    @Test
    fun everyLanguageHasEveryStringWithItsArguments() {
        val english = strings("values")
        listOf("zh-rCN", "zh-rTW", "zh-rHK", "ja", "ko", "th", "in", "ms").forEach { language ->
            val translated = strings("values-$language")
            assertEquals(language, english.keys, translated.keys)
            english.forEach { (name, text) -> assertEquals("$language $name", arguments(text), arguments(translated.getValue(name))) }
            // The app name must stay untranslated in every language.
            assertEquals("Gallanex Kit", translated["app_name"])
        }
    }
}
