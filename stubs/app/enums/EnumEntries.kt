/*
 * Stand-in for kotlin.enums.EnumEntries, the list of an enum's constants, under the name that
 * app.enums.EnumEntriesList implements (the stdlib interface is sealed and can't be implemented here).
 */
package app.enums

interface EnumEntries<E : Enum<E>> : List<E>
