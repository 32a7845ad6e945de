/*
 * Draws PNG images in memory with java.awt: a captcha with noise dots, jittered code characters
 * and three lines; a document page with a header band, "PAGE n/m" and grey text bars; and a
 * coloured picture showing its number. Each drawer fills a BufferedImage, writes text in a 5×7
 * bitmap font (each '#' becomes a scale×scale square; unknown characters are left blank), then
 * encodes the image through png. Captcha and page seed Random from the code's hash and
 * materialId*1000+page, so the same inputs give the same image.
 */
package ru.jallario.stubs.server

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random

/**
 * Stands in for the club's image endpoints: the login captcha, the pages of a PDF course material
 * and the pictures of the site's showcase lots. Real PNGs drawn with java.awt in memory; text is a
 * built-in 5×7 pixel font (digits and a few capitals), so no system font is needed.
 */
object Images {
    /** A 180×64 captcha showing [code] (digits) over noise. */
    fun captcha(code: String): ByteArray {
        val rnd = Random(code.hashCode())
        val img = BufferedImage(180, 64, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0xF2, 0xEE, 0xE6)
        g.fillRect(0, 0, img.width, img.height)
        repeat(260) {
            g.color = Color(rnd.nextInt(150, 230), rnd.nextInt(150, 230), rnd.nextInt(150, 230))
            g.fillRect(rnd.nextInt(img.width), rnd.nextInt(img.height), 2, 2)
        }
        code.forEachIndexed { i, c ->
            g.color = Color(rnd.nextInt(20, 90), rnd.nextInt(20, 90), rnd.nextInt(60, 140))
            text(g, c.toString(), 14 + i * 32 + rnd.nextInt(-3, 4), 12 + rnd.nextInt(-5, 6), 5)
        }
        g.stroke = BasicStroke(2f)
        repeat(3) {
            g.color = Color(rnd.nextInt(80, 160), rnd.nextInt(80, 160), rnd.nextInt(80, 160))
            g.drawLine(0, rnd.nextInt(img.height), img.width, rnd.nextInt(img.height))
        }
        g.dispose()
        return png(img)
    }

    /** A 600×800 page [page] of [pages]: header band, "PAGE n/m" and grey text lines. */
    fun page(materialId: Long, page: Int, pages: Int): ByteArray {
        val rnd = Random(materialId * 1000 + page)
        val img = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.color = Color(0x1F, 0x3A, 0x5F)
        g.fillRect(0, 0, img.width, 90)
        g.color = Color.WHITE
        text(g, "PAGE $page/$pages", 40, 26, 5)
        g.color = Color(0xB8, 0xBE, 0xC6)
        var y = 140
        while (y < 740) {
            val paragraphEnd = rnd.nextInt(5) == 0
            val width = if (paragraphEnd) rnd.nextInt(120, 360) else rnd.nextInt(440, 520)
            g.fillRect(40, y, width, 10)
            y += if (paragraphEnd) 44 else 24
        }
        g.color = Color(0x6B, 0x72, 0x80)
        text(g, "$page", 290, 760, 3)
        g.dispose()
        return png(img)
    }

    /** A 480×270 picture for a showcase item: a colour field with its number. */
    fun picture(n: Int): ByteArray {
        val img = BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hues = listOf(Color(0x2E, 0x6F, 0x9E), Color(0x8A, 0x5A, 0x2B), Color(0x3F, 0x7D, 0x4E), Color(0x7A, 0x3E, 0x6E))
        g.color = hues[Math.floorMod(n, hues.size)]
        g.fillRect(0, 0, img.width, img.height)
        g.color = Color(255, 255, 255, 60)
        g.fillOval(300, -60, 260, 260)
        g.color = Color.WHITE
        text(g, "$n", 40, 180, 8)
        g.dispose()
        return png(img)
    }

    private fun png(img: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    /** Draws [s] in the pixel font at ([x], [y]), each font pixel [scale]×[scale]. */
    private fun text(g: java.awt.Graphics2D, s: String, x: Int, y: Int, scale: Int) {
        var cx = x
        for (c in s) {
            val rows = FONT[c] ?: FONT.getValue(' ')
            rows.forEachIndexed { ry, row ->
                row.forEachIndexed { rx, bit -> if (bit == '#') g.fillRect(cx + rx * scale, y + ry * scale, scale, scale) }
            }
            cx += 6 * scale
        }
    }

    private val FONT: Map<Char, List<String>> = mapOf(
        '0' to listOf(".###.", "#...#", "#..##", "#.#.#", "##..#", "#...#", ".###."),
        '1' to listOf("..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."),
        '2' to listOf(".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"),
        '3' to listOf("####.", "....#", "....#", ".###.", "....#", "....#", "####."),
        '4' to listOf("...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."),
        '5' to listOf("#####", "#....", "####.", "....#", "....#", "#...#", ".###."),
        '6' to listOf("..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###."),
        '7' to listOf("#####", "....#", "...#.", "..#..", ".#...", ".#...", ".#..."),
        '8' to listOf(".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."),
        '9' to listOf(".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##.."),
        'P' to listOf("####.", "#...#", "#...#", "####.", "#....", "#....", "#...."),
        'A' to listOf(".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"),
        'G' to listOf(".###.", "#...#", "#....", "#.###", "#...#", "#...#", ".###."),
        'E' to listOf("#####", "#....", "#....", "####.", "#....", "#....", "#####"),
        '/' to listOf("....#", "...#.", "...#.", "..#..", ".#...", ".#...", "#...."),
        ' ' to listOf(".....", ".....", ".....", ".....", ".....", ".....", "....."),
    )
}
