/*
 * Describes one program: its type, interval, day-time settings, content list and start and end
 * dates kept as strings, with hasTemplate false unless set.
 */
package me.selvenia.nsignage.model.data

data class Program(
    val type: String,
    val interval: String,
    val settings: ProgramSettings,
    val program_id: Int,
    val program_name: String,
    val programContents: List<ProgramContent>,
    val program_end_date: String,
    val program_start_date: String,
    val hasTemplate: Boolean = false
)
