/*
 * Stand-in for the Kotlin stdlib's shrunk ScreenFloatValueRegEx under the name kotlin/text/n_2.kt
 * reads: a is the regex of the strings that java.lang.Float.parseFloat accepts (decimal and hex
 * forms with optional exponent and type suffix, NaN and Infinity, surrounding blanks allowed).
 */
package kotlin.text

object h_2 {
    private const val DIGITS = "(\\p{Digit}+)"
    private const val HEX_DIGITS = "(\\p{XDigit}+)"
    private const val EXP = "[eE][+-]?$DIGITS"
    private const val HEX = "(0[xX]$HEX_DIGITS(\\.)?)|(0[xX]$HEX_DIGITS?(\\.)$HEX_DIGITS)"
    private const val NUMBER = "($DIGITS(\\.)?($DIGITS?)($EXP)?)|(\\.($DIGITS)($EXP)?)|(($HEX)[pP][+-]?$DIGITS)"

    @JvmField
    val a: Regex = Regex("[\\x00-\\x20]*[+-]?(NaN|Infinity|(($NUMBER)[fFdD]?))[\\x00-\\x20]*")
}
