/*
 * Reads the GeorgianFormulaTable.txt asset into rows of doubles, one row per text line, using
 * StreamTokenizer with line ends marked significant. The Context comes from Injector, so the
 * component must exist before loadTable runs. Tokens that are not numbers match no branch and are
 * dropped.
 */
package ee.almemex.calc.volume

import ee.almemex.inject.Injector
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StreamTokenizer

internal class GeorgianTableLoader {

    fun loadTable(): List<List<Double>> {
        val context = Injector.component().context()
        val table = ArrayList<MutableList<Double>>()
        val assetInputStream = context.assets.open("GeorgianFormulaTable.txt")
        val inputReader = InputStreamReader(assetInputStream)
        val reader = BufferedReader(inputReader)
        val streamTokenizer = StreamTokenizer(reader)
        streamTokenizer.eolIsSignificant(true)
        // Seeds the first row, so numbers before the first line end have a row to land in.
        table.add(mutableListOf())
        try {
            while (true) {
                streamTokenizer.nextToken()
                when (streamTokenizer.ttype) {
                    StreamTokenizer.TT_NUMBER -> table.last().add(streamTokenizer.nval)
                    // Every line end opens a new row, so a trailing newline leaves an empty last
                    // row.
                    StreamTokenizer.TT_EOL -> table.add(mutableListOf())
                    StreamTokenizer.TT_EOF -> break
                }
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and asset stream, even
            // when tokenizing throws.
            reader.close()
        }
        return table
    }
}
