package ee.almemex.dialogs

/** Value object holding the two report tables' data rows. */
internal class ReportRows(
    val mainRows: List<RangedEntry>,
    val cullRows: List<LabelledValue>
)
