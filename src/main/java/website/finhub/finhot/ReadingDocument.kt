/*
 * Splits an article body into reading blocks. The Chinese body is parsed with Jsoup, or the
 * original if there is none, and relative URLs resolve against base; walk then cuts each top-level
 * node into HTML runs and standalone images. Ids are "body-" plus the list size at insertion, so
 * they run body-0, body-1 in order. A summary-only item gets no blocks.
 */
package website.finhub.finhot

import kotlinx.serialization.encodeToString
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class ReadingDocument(item: ArticleDetail, base: String) {
    val fingerprint = fingerprint(wireJson.encodeToString(item))
    val blocks: List<ReadingBlock>

    init {
        val result = mutableListOf<ReadingBlock>()
        if (item.readingMode != "summary-only") {
            val blockTags = setOf("p", "h1", "h2", "h3", "h4", "h5", "h6", "li", "blockquote", "pre", "table", "div", "figure", "ul", "ol", "section", "article")
            val document = Jsoup.parse(item.body?.zh ?: item.body?.original ?: "", base).body()
            document.childNodes().forEach { walk(blockTags, result, it) }
            if (result.isEmpty() && document.text().isNotBlank()) {
                result.add(ReadingBlock("body-0", document.html()))
            }
        }
        blocks = result
    }

    private fun walk(blockTags: Set<String>, result: MutableList<ReadingBlock>, node: Node) {
        when (node) {
            is TextNode -> appendHtml(result, node.outerHtml())
            is Element -> {
                if (node.tagName() == "img") {
                    // Relative src resolves against base, and an image whose URL is not http or
                    // https is dropped.
                    node.absUrl("src").takeIf { it.startsWith("https://") || it.startsWith("http://") }
                        ?.let { result.add(ReadingBlock("body-${result.size}", imageURL = it)) }
                    return
                }
                // A block element with no image inside stays whole; one holding an image is split
                // instead, so each image becomes its own block.
                if (node.tagName() in blockTags && node.select("img").isEmpty()) {
                    appendHtml(result, node.outerHtml())
                    return
                }
                // Inline children collect in buffer, and each block or image child first flushes
                // the run before it, which keeps document order: <p>a<img>b</p> gives "a", the
                // image, then "b", without the p wrapper.
                val buffer = StringBuilder()
                fun flush() {
                    val html = buffer.toString()
                    appendHtml(result, html)
                    buffer.clear()
                }
                node.childNodes().forEach { child ->
                    if (
                        child is Element &&
                        (child.tagName() in blockTags || child.tagName() == "img" || child.select("img").isNotEmpty())
                    ) {
                        flush()
                        walk(blockTags, result, child)
                    } else {
                        buffer.append(child.outerHtml())
                    }
                }
                flush()
            }
        }
    }

    private fun appendHtml(result: MutableList<ReadingBlock>, html: String) {
        // Runs with no visible text, such as whitespace or a lone br, are dropped, so ids stay
        // consecutive.
        if (Jsoup.parseBodyFragment(html).text().isNotBlank()) {
            result.add(ReadingBlock("body-${result.size}", html = html))
        }
    }
}

/** One reading block: a run of HTML, or one image. */
data class ReadingBlock(val id: String, val html: String? = null, val imageURL: String? = null)
